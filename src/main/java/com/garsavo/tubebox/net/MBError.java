package com.garsavo.tubebox.net;

/**
 * Error handed to failure callbacks: an HTTP status, or 1 for local failures (no answer, a body
 * that cannot be read).
 */
public class MBError {
    private int mCode;
    private String mMessage;

    public MBError(int code) {
        mCode = code;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Never null: without a message set, it names the code.
     */
    public String getMessage() {
        return mMessage != null ? mMessage : "Error " + mCode;
    }
}
