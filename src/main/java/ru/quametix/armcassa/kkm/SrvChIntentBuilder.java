/*
 * Builds explicit intents for the service with an optional command and message, and lets the
 * receiver read them back through static helpers that use the same extra keys.
 */
package ru.quametix.armcassa.kkm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Assert;

/**
 * Builds explicit intents for SrvChService in the ru.quametix.serverch package, and reads the same
 * extras back on the receiving side.
 */
public class SrvChIntentBuilder {
    private static final String KEY_COMMAND = "cmd";
    private static final String KEY_MESSAGE = "msg";

    private Context mContext;

    private String mMessage;
    /**
     * While the command is left at INVALID, build writes no command extra, so containsCommand is
     * false on the receiving side.
     */
    private int mCommandId = Command.INVALID;

    public SrvChIntentBuilder(Context context) {
        mContext = context;
    }

    public static SrvChIntentBuilder getInstance(Context context) {
        return new SrvChIntentBuilder(context);
    }

    public SrvChIntentBuilder setMessage(String message) {
        mMessage = message;
        return this;
    }

    public SrvChIntentBuilder setCommand(int cmdId) {
        mCommandId = cmdId;
        return this;
    }

    public Intent build() {
        // This is a JUnit assertion, so a null context throws AssertionError at build time; the
        // context is not otherwise used to build the intent.
        Assert.assertNotNull("Context can not be null!", mContext);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("ru.quametix.serverch", "ru.quametix.serverch.SrvChService"));
        if (mCommandId != Command.INVALID) {
            intent.putExtra(KEY_COMMAND, mCommandId);
        }

        if (mMessage != null) {
            intent.putExtra(KEY_MESSAGE, mMessage);
        }

        return intent;

    }

    public static boolean containsCommand(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            return intent.getExtras().containsKey(KEY_COMMAND);
        }
        return false;
    }

    public static boolean containsMessage(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            return intent.getExtras().containsKey(KEY_MESSAGE);
        }
        return false;
    }

    public static int getCommand(Intent intent) {
        // A null intent yields START (1), but a non-null intent without the extra yields 0, which
        // is STOP.
        int cmdId = Command.START;
        if (intent != null) {
            cmdId = intent.getIntExtra(KEY_COMMAND, 0);
        }
        return cmdId;
    }

    public static String getMessage(Intent intent) {
        // An empty string is returned only for a null intent; a non-null intent without the extra
        // gives the null that getStringExtra returns.
        String msg = "";
        if (intent != null) {
            msg = intent.getStringExtra(KEY_MESSAGE);
        }
        return msg;
    }
}
