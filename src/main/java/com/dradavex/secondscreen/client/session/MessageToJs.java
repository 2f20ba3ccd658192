/*
 * Immutable pairing of a message name and its parameters; the array is stored and returned as
 * given, without copying.
 */
package com.dradavex.secondscreen.client.session;

public class MessageToJs {

    private final String mMessageName;
    private final Object[] mParams;

    public MessageToJs(String messageName, Object[] params) {
        mMessageName = messageName;
        mParams = params;
    }

    public String getMessageName() {
        return mMessageName;
    }

    public Object[] getParams() {
        return mParams;
    }

}
