package com.zenmeza.android.sdk.rtc.statemachine;

import android.os.Message;

/**
 * Base state: does nothing on enter and exit and hands every message to its parent.
 */
public class State implements IState {

    protected State() {
    }

    @Override
    public void enter() {
    }

    @Override
    public void exit() {
    }

    @Override
    public boolean processMessage(Message msg) {
        return false;
    }

    @Override
    public String getName() {
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('$') + 1);
    }

    @Override
    public String toString() {
        return getName();
    }
}
