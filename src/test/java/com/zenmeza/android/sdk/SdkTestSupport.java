package com.zenmeza.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zenmeza.android.sdk.manager.PTCallManager;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.network.ClientManager;
import com.zenmeza.android.sdk.network.Connections;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * What a test that logs in to the messages needs under Robolectric. Call prepare() before the app's
 * managers start (before the app or the first PTChatManager.getInstance).
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    public static void prepare() {
        resetManagers();
        bindMqttService();
    }

    /**
     * The SDK keeps its managers in static fields, made once per process with the application of
     * that time; Robolectric makes a new application for each test in the same class loader, so the
     * managers are made again with the test's application.
     */
    public static void resetManagers() {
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

    /**
     * Robolectric runs no bound service by itself: the Paho MqttService that MqttAndroidClient binds to
     * is made here and handed to the binding.
     */
    public static void bindMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent()));
    }

    /** Runs the main looper until the condition holds (the network works on its own threads), 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
