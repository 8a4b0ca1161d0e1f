/*
 * Runs a tree of State objects on a dedicated HandlerThread, where messages, the first entry and
 * transitions are handled one at a time by that thread's handler. The tree is built with addState
 * and setInitialState before start, and start enters each state from the root down to the initial
 * one. sendMessage and transitionTo do nothing before start, because there is no handler yet.
 */
package com.zenmeza.android.sdk.rtc.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hierarchical state machine running on its own thread. A message goes to the current state and,
 * while a state returns false, on to its parent. A transition exits the states up to the common
 * ancestor and enters those down to the destination.
 */
public class StateMachine {

    private final String name;
    /**
     * Maps each child to its parent, with roots mapped to null; a parent not yet added becomes a
     * root.
     */
    private final Map<State, State> parents = new HashMap<State, State>();
    private State initialState;
    private State current;
    private HandlerThread thread;
    private Handler handler;

    protected StateMachine(String name) {
        this.name = name;
    }

    public final void addState(State state, State parent) {
        if (parent != null && !parents.containsKey(parent)) {
            addState(parent, null);
        }
        parents.put(state, parent);
    }

    public final void setInitialState(State initialState) {
        this.initialState = initialState;
    }

    public void start() {
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                dispatch(msg);
            }
        };
        // Entering runs as the first task on the new thread, so messages sent after start are
        // handled only once the initial states are entered.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (State s : pathFromRoot(initialState)) {
                    s.enter();
                }
                current = initialState;
            }
        });
    }

    /** Moves to the destination after the messages already queued; transitions run in the order asked. */
    public final void transitionTo(final IState destState) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                moveTo((State) destState);
            }
        });
    }

    protected IState getCurrentState() {
        return current;
    }

    public final Message obtainMessage() {
        return handler == null ? Message.obtain() : Message.obtain(handler);
    }

    public final void sendMessage(Message msg) {
        if (handler != null) {
            // Sends a copy, so the caller keeps its own Message.
            handler.sendMessage(Message.obtain(msg));
        }
    }

    public final String getName() {
        return name;
    }

    public final Looper getLooper() {
        return thread == null ? null : thread.getLooper();
    }

    private void dispatch(Message msg) {
        State s = current;
        // For example, with C under B under A, if C returns false and B returns true, A never sees
        // the message.
        while (s != null && !s.processMessage(msg)) {
            s = parents.get(s);
        }
        if (s == null) {
            Log.w(name, "unhandled message what=" + msg.what + " in " + current);
        }
    }

    private void moveTo(State dest) {
        // Moving to the current state does nothing, so its exit and enter are not run again.
        if (dest == null || dest == current) {
            return;
        }
        List<State> from = pathFromRoot(current);
        List<State> to = pathFromRoot(dest);
        int common = 0;
        // For example, moving from the path R, A, C to R, B gives common 1: C and then A exit, B
        // enters, and R stays entered.
        while (common < from.size() && common < to.size() && from.get(common) == to.get(common)) {
            common++;
        }
        for (int i = from.size() - 1; i >= common; i--) {
            from.get(i).exit();
        }
        current = dest;
        for (int i = common; i < to.size(); i++) {
            to.get(i).enter();
        }
    }

    private List<State> pathFromRoot(State state) {
        List<State> path = new ArrayList<State>();
        for (State s = state; s != null; s = parents.get(s)) {
            // Walks up the parents and prepends each one, so the root comes first.
            path.add(0, s);
        }
        return path;
    }
}
