/*
 * Sends a string as a Wearable message to every connected node on the path given by setPath. The
 * path is read when the worker thread runs, so setPath has to be called before sending.
 * InviaMessaggio starts a new thread for each call, because Tasks.await blocks and may not be
 * called on the main thread.
 */
package it.zaldetia.gesiccontroller.services;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class WerableMessage {
    protected Handler myHandler;
    private Context ctx;
    private String path;

    public WerableMessage(Context ctx){
        this.ctx = ctx;

    }




    public void setPath(String path){
        this.path= path;
    }
    public String getPath(){
        return path;
    }
    public void InviaMessaggio(String message) {

        // Each call gets its own thread, so messages from separate calls may be sent in any order.
        new NewThread(message).start();

    }

    // Sends the message to every connected node on the configured path
    private class NewThread extends Thread {

        String message;
        NewThread(String msg){
            message = msg;
        }
        @Override
        public void run() {

            // Asks for the nodes currently connected; the list is awaited before anything is sent.
            Task<List<Node>> wearableList = Wearable.getNodeClient(ctx).getConnectedNodes();
            try {
                List<Node> nodes = Tasks.await(wearableList);
                for (Node node : nodes) {
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    Task<Integer> sendTask = Wearable.getMessageClient(ctx)
                            .sendMessage(node.getId(), path, message.getBytes());

                    DebugLog.GetInstance().PrintLogD("LOG", "nodeID" + node.getId());


                    try {
                        // A failure for one node is swallowed, so the remaining nodes still get
                        // the message.
                        Integer result = Tasks.await(sendTask);
                    } catch (ExecutionException | InterruptedException exception) {


                    }

                }
            } catch (ExecutionException exception) {
                DebugLog.GetInstance().PrintLogD("LOG", "getConnectedNodes failed: " + exception.getMessage());


            } catch (InterruptedException exception) {
                DebugLog.GetInstance().PrintLogD("LOG", "send interrupted: " + exception.getMessage());
                // Restores the interrupt flag so that the thread's interrupted state is not lost.
                Thread.currentThread().interrupt();


            }
        }
    }
}
