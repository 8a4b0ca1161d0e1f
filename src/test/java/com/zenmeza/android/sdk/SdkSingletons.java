package com.zenmeza.android.sdk;

import com.zenmeza.android.sdk.manager.PTCallManager;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.network.ClientManager;
import com.zenmeza.android.sdk.network.Connections;

import java.lang.reflect.Field;

/**
 * The SDK keeps its managers in static fields, made once per process with the application of that
 * time; Robolectric makes a new application for each test in the same class loader. Tests that log
 * in call reset() first so the managers are made again with the test's application.
 */
public final class SdkSingletons {

    private SdkSingletons() {
    }

    public static void reset() {
        for (Class<?> c : new Class<?>[] {PTChatManager.class, ClientManager.class, PTCallManager.class,
                Connections.class}) {
            try {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
