package com.zenmeza.android.sdk.network;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Routes client callbacks for one connection handle into that Connection's action log and into a
 * ClientManager.
 */
public class MqttCallbackHandler implements MqttCallback {

    /** {@link Context} for the application used to format and import external
     * strings**/
    private Context context;
    /** Client handle to reference the connection that this handler is attached to*/
    private String clientHandle;
    private ClientManager mClientManager;

    /**
     * Creates an <code>MqttCallbackHandler</code> object
     * @param context the application context
     * @param clientHandle referencing the connection that this handler is attached
     */
    public MqttCallbackHandler(Context context, String clientHandle, ClientManager mClientManager) {
        this.context = context;
        this.clientHandle = clientHandle;
        this.mClientManager = mClientManager;
    }

    /**
     *
     * @see MqttCallback#connectionLost(Throwable)
     */
    @Override
    public void connectionLost(Throwable cause) {
        // A null cause skips all handling, so the connection status is left unchanged.
        if(null != cause) {
            ClientManager clientManager;
            if(null != mClientManager) {
                clientManager = mClientManager;
            } else clientManager = ClientManager.getInstance(context);
            String fullString = cause.toString();
            // A socket failure is recorded as a timeout error code before the status changes.
            if(null != fullString && fullString.contains("SocketException")) {
                clientManager.setLastConnError("Error_Connection_Time_Out");
            }
            Log.e("ClientManager", "connectionLost fullString=" + cause.toString());
            Log.e("ClientManager", "connectionLost message=" + cause.getMessage());
            Log.e("ClientManager", "connectionLost cause=" + cause.getCause());

            Connection c = Connections.getInstance(context).getConnection(clientHandle);
            if (c != null) {
                c.addAction("Connection Lost");
                // Disconnect failures are swallowed so the status below is still set to
                // DISCONNECTED.
                try {
                    // client seems to have lost connection - let's disconnect cleanly
                    c.getClient().disconnect();
                } catch (MqttException e) {
                    Log.e("ClientManager", "connectionLost try disconnect e=" + e.toString());
                    // something went wrong - we've already lost the connection so let's ignore
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                c.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
                Object[] messageArgs = new Object[2];
                messageArgs[0] = c.getId();
                messageArgs[1] = c.getHostName();
                Log.e("ClientManager", "connectionLost  Client Has Lost Connection");
            }


        }
    }

    /**
     * @see MqttCallback#deliveryComplete(IMqttDeliveryToken)
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /** @see MqttCallback#messageArrived(String, MqttMessage) */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        if (message != null) {
            Connection c = Connections.getInstance(context)
                    .getConnection(clientHandle);
            // extract the payload, QoS and Retained settings of the message
            // along with the topic the message was received on
            String[] args = new String[2];
            // The payload is decoded with the platform default charset.
            args[0] = new String(message.getPayload());
            args[1] = topic + ";qos:" + message.getQos() + ";retained:"
                    + message.isRetained();

            // add message to Connection's log of actions and pass it on to the client manager
            String a = "Received message " + args[0] + " &lt;br/&gt; &lt;small&gt;Topic: " + args[1] + " &lt;/small&gt; ";
            Log.e("ClientManager", "messageArrived=" + a);
            if (c != null) {
                c.addAction(a);
            }
            ClientManager clientManager;
            if(null != mClientManager) clientManager = mClientManager;
            else clientManager = ClientManager.getInstance(context);

            // The manager receives the raw topic and message, not the annotated text built for the
            // log.
            if(null != clientManager) clientManager.onReceiveMessage(topic, message);
        }

    }

}
