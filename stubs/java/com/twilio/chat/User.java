package com.twilio.chat;

/**
 * Stand-in for Twilio Programmable Chat's User (see ChatClient); the app only names its type.
 */
public class User {
    public enum UpdateReason { FRIENDLY_NAME, ATTRIBUTES, REACHABILITY_ONLINE, REACHABILITY_NOTIFIABLE }
}
