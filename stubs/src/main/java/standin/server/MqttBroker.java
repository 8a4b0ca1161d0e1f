// Placeholder for the stand-in MQTT broker (written on the mqtt branch, which replaces this file): same members,
// no broker behind them yet — MQTT connections are closed, pushes dropped, history empty.
package standin.server;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class MqttBroker {
    public interface Backend {
        boolean authenticate(String user, String password);

        void published(String fromUser, String topic, String payload);
    }

    public MqttBroker(Backend backend) {
    }

    public void serve(Socket socket, InputStream in) throws IOException {
        socket.close();
    }

    public void push(String toUser, String subject, JSONObject ext) {
    }

    public List<String> history(String user) {
        return new ArrayList<>();
    }

    public void close() {
    }
}
