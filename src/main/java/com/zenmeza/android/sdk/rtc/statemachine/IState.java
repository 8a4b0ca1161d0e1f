package com.zenmeza.android.sdk.rtc.statemachine;

import android.os.Message;

/**
 * A state of a {@link StateMachine}.
 */
public interface IState {

    /** Called when the state is entered. */
    void enter();

    /** Called when the state is left. */
    void exit();

    /**
     * Handles a message sent to the machine; returns false to hand it on to the parent state.
     */
    boolean processMessage(Message msg);

    String getName();
}
