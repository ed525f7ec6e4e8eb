/*
 * Callback interfaces for the socket layer. SocketChannel implements SocketConnectionListener so
 * its connect thread can hand back the socket and streams. The router passed to it receives
 * connection, send and message events through ConnectionListener, SendDataListener and
 * MessageReceivedListener.
 */
package it.zaldetia.gesiccontroller.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class SocketInterfaces {

    public interface SendAlarmListener{
        void onSendAlarmSuccess();
        void onSendAlarmError(String error);
    }

    public interface SendDataListener{
        void onSendDataSuccess();
        void onSendDataError(String error);
    }

    public interface SocketConnectionListener {
        void onConnectionSuccess(Socket socket, DataInputStream in, DataOutputStream out);
        void onConnectionError(String error);
    }

    public interface ConnectionListener{
        void onConnectionSuccess();
        void onConnectionError(String error);
    }

    public interface MessageReceivedListener {
        void onMessageReceived(byte[] message);
        void onMessageError(String error);
        /**
         * Called by the acknowledgement timer when no message arrives within the wait after a
         * send.
         */
        void noMessageReceived();
    }
}
