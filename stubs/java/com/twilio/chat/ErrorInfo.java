package com.twilio.chat;

/**
 * Stand-in for Twilio Programmable Chat's ErrorInfo (see ChatClient): why an operation failed.
 */
public class ErrorInfo {
    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
