package com.twilio.chat;

/**
 * Stand-in for Twilio Programmable Chat's Member (see ChatClient): one identity in a channel.
 */
public class Member {
    public enum UpdateReason { LAST_CONSUMED_MESSAGE_INDEX, ATTRIBUTES }

    private final String identity;

    Member(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }
}
