package com.zenmeza.android.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zenmeza.android.sdk.network.ActionCallBack;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.net.Socket;

import standin.server.MqttBroker;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PTChatManagerTest {

    private MqttBroker broker;
    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        broker = new MqttBroker(new MqttBroker.Backend() {
            @Override
            public boolean authenticate(String user, String password) {
                return ("token-" + user).equals(password);
            }

            @Override
            public void published(String fromUser, String topic, String payload) {
            }
        });
        server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try {
                            broker.serve(s, s.getInputStream());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        System.setProperty("cyridor.server", "127.0.0.1:" + server.getLocalPort());
        Application app = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        broker.close();
        server.close();
    }

    private void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void login() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PTChatManager chat = PTChatManager.getInstance(app);
        final Object[] result = new Object[1];
        chat.login("alice", "token-alice", new ActionCallBack() {
            @Override
            public void onActionPerformed(boolean r, Object userdata) {
                result[0] = r;
            }
        });
        waitFor(() -> result[0] != null);
        assertEquals(Boolean.TRUE, result[0]);
        assertTrue(chat.isConnected());
    }
}
