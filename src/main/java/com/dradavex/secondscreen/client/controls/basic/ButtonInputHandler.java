/*
 * Turns button transitions into remote calls. The button's function name is invoked with the
 * argument "up" or "down"; a button with no function name sends nothing.
 */
package com.dradavex.secondscreen.client.controls.basic;

import com.dradavex.secondscreen.client.channel.RpcSender;

public class ButtonInputHandler implements ControlInputHandler {

    private final RpcSender mSender;

    public ButtonInputHandler(RpcSender sender) {
        mSender = sender;
    }

    @Override
    public void handleButtonUp(String functionName) {
        if(functionName != null){
            mSender.sendInvoke(functionName, "up");
        }
    }

    @Override
    public void handleButtonDown(String functionName) {
        if(functionName != null){
            mSender.sendInvoke(functionName, "down");
        }
    }

}
