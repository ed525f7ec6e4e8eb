/*
 * Bound service that owns at most one SocketChannel at a time. Clients get the instance through
 * LocalBinder, call initialize to connect and then sendData to write. Unbinding closes the
 * connection. sendData needs initialize to have run, since socketWrap is null until then.
 */
package it.zaldetia.gesiccontroller.socket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import it.zaldetia.gesiccontroller.fidelitas.SocketFidelitasHelper;
import it.zaldetia.gesiccontroller.log.DebugLog;

public class SocketService extends Service {
    final String TAG = "SocketService";

    /**
     * LocalBinder hands out this instance directly, which works only for clients in the same
     * process.
     */
    Binder binder = new LocalBinder();
        SocketChannel socketWrap;
    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public SocketService getService() {
            // Return this instance of SocketService so clients can call public methods
            return SocketService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DebugLog.GetInstance().PrintLogD(TAG,"onUnbind");
        // Called once all clients have unbound; closing here keeps the connection from outliving
        // them.
        disconnectSocket();
        return super.onUnbind(intent);
    }

    /**
     * Each call closes the current channel, if any, and creates a new one.
     */
    public void initialize(String host, int port, SocketFidelitasHelper messageRouter, long maxAckTime){
        DebugLog.GetInstance().PrintLogD(TAG, "Socket server initialize");
        disconnectSocket();
        socketWrap = new SocketChannel();
        socketWrap.connectSocket(host, port, messageRouter, maxAckTime);
    }

    public Context getContext(){
        return getApplicationContext();
    }

    public void sendData(byte[] dataToSend){
        socketWrap.sendData(dataToSend);
    }

    /**
     * Clearing the reference after closing means a second call finds null and does nothing.
     */
    public void disconnectSocket() {
        if (socketWrap != null) {
            socketWrap.closeSocketConnection();
            socketWrap = null;
        }
    }
}
