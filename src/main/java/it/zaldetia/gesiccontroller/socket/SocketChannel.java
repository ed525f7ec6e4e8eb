/*
 * Wraps one TCP connection and spreads its work over threads. ConnectionHandler opens the socket
 * and reports through onConnectionSuccess, which stores the streams and starts
 * WaitMessageAckHandler and MessageReceiverHandler before telling the router. Each sendData call
 * spawns a SendDataHandler that arms the acknowledgement timer and writes the bytes. Any received
 * message disarms the timer; if none arrives within MAX_WAIT_ACK milliseconds, the router's
 * noMessageReceived is called. sendData needs onConnectionSuccess to have run first, because it
 * uses the output stream and timer created there.
 */
package it.zaldetia.gesiccontroller.socket;

import it.zaldetia.gesiccontroller.fidelitas.SocketFidelitasHelper;
import it.zaldetia.gesiccontroller.log.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

public class SocketChannel implements SocketInterfaces.SocketConnectionListener {

    final String TAG = "SocketChannel";

    String host;
    int port;
    Socket socket;
    DataInputStream in;
    DataOutputStream out;
    ConnectionHandler connectionHandler;
    MessageReceiverHandler messageHandler;
    SendDataHandler sendDataHandler;
    WaitMessageAckHandler waitAckHandler;

    SocketInterfaces.ConnectionListener messageRouterConnectionListener;
    SocketInterfaces.MessageReceivedListener messageReceivedListener;
    SocketInterfaces.SendDataListener messageRouterSendDataListener;
    long MAX_WAIT_ACK;

    public SocketChannel() {
    }

    /**
     * Returns at once; the outcome arrives later on the connection thread through
     * onConnectionSuccess or onConnectionError.
     */
    public void connectSocket(String host, int port, SocketFidelitasHelper messageRouterConnectionListener, long MAX_WAIT_ACK){
        this.host = host;
        this.port = port;
        this.messageRouterConnectionListener = messageRouterConnectionListener;
        // The one SocketFidelitasHelper object serves as connection, send and receive listener.
        this.messageRouterSendDataListener = messageRouterConnectionListener;
        this.messageReceivedListener = messageRouterConnectionListener;
        this.MAX_WAIT_ACK = MAX_WAIT_ACK;

        this.connectionHandler = new ConnectionHandler(host, port, this);
        connectionHandler.start();
    }

    /**
     * Stops both worker loops by flag, then closes the socket. Closing unblocks the receiver's
     * pending read, and its IOException ends that loop quietly because isRunning is already false.
     * While socket is still null, nothing is stopped.
     */
    public void closeSocketConnection(){
        DebugLog.GetInstance().PrintLogD(TAG, "Socket disconnected");
        if (socket != null) {
            try {
                messageHandler.stopRunning();
                waitAckHandler.stopRunning();
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendData(byte[] data){
        // Each call gets its own thread writing to the shared output stream; the result comes back
        // through SendDataListener.
        sendDataHandler = new SendDataHandler(waitAckHandler, data, out, messageRouterSendDataListener);
        sendDataHandler.start();
    }

    /**
     * Runs on ConnectionHandler's thread, not on the caller's.
     */
    @Override
    public void onConnectionSuccess(Socket socket, DataInputStream in, DataOutputStream out) {
        DebugLog.GetInstance().PrintLogD(TAG, "Socket connected");
        this.socket = socket;
        this.in = in;
        this.out = out;

        // The timer thread starts before the receiver, so the receiver can disarm it from the
        // first message on.
        waitAckHandler = new WaitMessageAckHandler(MAX_WAIT_ACK, messageReceivedListener);
        waitAckHandler.start();

        messageHandler = new MessageReceiverHandler(waitAckHandler, in, messageReceivedListener);
        messageHandler.start();

        messageRouterConnectionListener.onConnectionSuccess();
    }

    @Override
    public void onConnectionError(String error) {
        messageRouterConnectionListener.onConnectionError(error);
    }

    public class ConnectionHandler extends Thread {
        String host;
        int port;
        SocketInterfaces.SocketConnectionListener socketChannelConnectionListener;

        public ConnectionHandler(String host, int port, SocketInterfaces.SocketConnectionListener socketChannelConnectionListener) {
            this.socketChannelConnectionListener = socketChannelConnectionListener;
            this.host = host;
            this.port = port;
        }

        @Override
        public void run(){
            try {
                // Name lookup and connect both block, and they run on this thread instead of the
                // caller's.
                Socket socket = new Socket(host, port);

                SocketAddress socketAddress = socket.getRemoteSocketAddress();
                DebugLog.GetInstance().PrintLogD(TAG, "Remote address: " + socketAddress.toString());

                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());

                socketChannelConnectionListener.onConnectionSuccess(socket, in, out);

            } catch (IOException e) {
                e.printStackTrace();
                // Any connect failure, such as an unknown host or a refused connection, reaches
                // the router as the exception message.
                socketChannelConnectionListener.onConnectionError(e.getMessage());
            }
        }
    }

    public class SendDataHandler extends Thread{
        DataOutputStream out;
        byte[] data;
        WaitMessageAckHandler waitMessageAckHandler;
        SocketInterfaces.SendDataListener messageRouterSendDataListener;

        public SendDataHandler(WaitMessageAckHandler waitMessageAckHandler, byte[] data, DataOutputStream out, SocketInterfaces.SendDataListener messageRouterSendDataListener){
            this.data = data;
            this.out = out;
            this.waitMessageAckHandler = waitMessageAckHandler;
            this.messageRouterSendDataListener = messageRouterSendDataListener;
        }

        @Override
        public void run() {
            try {
                // Armed before the write, so the wait window opens as sending starts and a quick
                // reply can already disarm it.
                waitMessageAckHandler.setCheckState(true);
                out.write(data);
                out.flush();
                messageRouterSendDataListener.onSendDataSuccess();
                DebugLog.GetInstance().PrintLogD(TAG, "Message sent to socket server...");
            } catch (IOException e) {
                e.printStackTrace();
                DebugLog.GetInstance().PrintLogD(TAG, "Send data fail, IO exception");
                // Disarms the timer so a failed send is not also reported as a missing
                // acknowledgement.
                waitMessageAckHandler.setCheckState(false);
                messageRouterSendDataListener.onSendDataError(e.getMessage());
            }
        }
    }

    public class WaitMessageAckHandler extends Thread{

        /**
         * Written by setCheckState from the sender and receiver threads and read by the polling
         * loop, hence volatile.
         */
        volatile long now;
        long MAX_WAIT_ACK;
        SocketInterfaces.MessageReceivedListener messageReceivedListener;
        volatile boolean isRunning = true;
        volatile boolean isCheckEnabled = false;

        public WaitMessageAckHandler(long MAX_WAIT_ACK, SocketInterfaces.MessageReceivedListener messageReceivedListener){
            this.messageReceivedListener = messageReceivedListener;
            this.MAX_WAIT_ACK = MAX_WAIT_ACK;
        }

        public void stopRunning(){
            isRunning = false;
        }

        public void setCheckState(boolean state){
            // Resets the start time when arming and when disarming; only the armed state reads it.
            now = System.currentTimeMillis();
            isCheckEnabled = state;
            DebugLog.GetInstance().PrintLogD(TAG, "Stato check enabled: " + state);
        }

        @Override
        public void run() {
            DebugLog.GetInstance().PrintLogD(TAG, "Start run Wait Message Ack Handler...");
            // Polls without sleeping while running. Example: MAX_WAIT_ACK 5000, armed at t=1000;
            // the first check after t=6000 fires the timeout.
            while(isRunning){
                if(isCheckEnabled){
                    if((now + MAX_WAIT_ACK) < System.currentTimeMillis()){
                        // Disarming first makes the timeout fire only once per armed send.
                        setCheckState(false);
                        messageReceivedListener.noMessageReceived();
                        DebugLog.GetInstance().PrintLogD(TAG, "Conferma ricezione messaggio non arrivata");
                    }
                }
            }
            DebugLog.GetInstance().PrintLogD(TAG, "Stop run Wait Message Ack Handler...");
        }
    }

    public class MessageReceiverHandler extends Thread {

        DataInputStream dataInputStream;
        SocketInterfaces.MessageReceivedListener messageReceivedListener;
        WaitMessageAckHandler waitMessageAckHandler;
        volatile boolean isRunning = true;

        public MessageReceiverHandler(WaitMessageAckHandler waitMessageAckHandler, DataInputStream dataInputStream, SocketInterfaces.MessageReceivedListener messageReceivedListener){
            this.dataInputStream = dataInputStream;
            this.messageReceivedListener = messageReceivedListener;
            this.waitMessageAckHandler = waitMessageAckHandler;
        }

        public void stopRunning(){
            isRunning = false;
        }

        @Override
        public void run() {
            DebugLog.GetInstance().PrintLogD(TAG, "Start run Wait Message...");
            byte[] buffer;
            while(isRunning){
                try {
                    // Blocks until the first byte arrives; -1 means the peer closed the stream.
                    int first = dataInputStream.read();
                    if(first >= 0){
                        // A message is the first byte plus whatever is already buffered. For
                        // example, with 9 more bytes available a 10-byte array is filled. Bytes
                        // that arrive later become the next message, so message edges follow
                        // arrival timing, not any framing.
                        buffer = new byte[dataInputStream.available() + 1];
                        buffer[0] = (byte) first;
                        dataInputStream.readFully(buffer, 1, buffer.length - 1);
                        // Decoded only for the log; the listener gets the raw bytes.
                        String message = new String(buffer, StandardCharsets.UTF_8);
                        DebugLog.GetInstance().PrintLogD(TAG, "In message: " + message);
                        waitMessageAckHandler.setCheckState(false);
                        messageReceivedListener.onMessageReceived(buffer);
                    }
                    else {
                        // End of stream stops the loop and is reported to the router as a message
                        // error.
                        isRunning = false;
                        DebugLog.GetInstance().PrintLogD(TAG, "No bytes read on data input stream");
                        waitMessageAckHandler.setCheckState(false);
                        messageReceivedListener.onMessageError("No bytes read on data input stream");
                    }
                } catch (IOException e) {
                    // An exception caused by closeSocketConnection arrives after isRunning was
                    // cleared, and it ends the loop without a report.
                    if(!isRunning) break;
                    isRunning = false;
                    e.printStackTrace();
                    DebugLog.GetInstance().PrintLogD(TAG, "Receive data fail, IO exception");
                    waitMessageAckHandler.setCheckState(false);
                    messageReceivedListener.onMessageError(e.getMessage());
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    DebugLog.GetInstance().PrintLogD(TAG, "Bytes array null, NullPointer Exception");
                    waitMessageAckHandler.setCheckState(false);
                    messageReceivedListener.onMessageError(npe.getMessage());
                }
            }
            DebugLog.GetInstance().PrintLogD(TAG, "Stop run Wait Message...");
        }
    }
}
