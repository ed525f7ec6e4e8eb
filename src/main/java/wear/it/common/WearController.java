/*
 * Relays small JSON messages between a phone and a Wear OS watch over the Wearable Data Layer, and
 * hands incoming ones to whichever listener interfaces are registered. A single shared instance
 * from getInstance holds the Context and all listener references, so every sender and receiver
 * works through the same state. Each send builds a JSON object with an event tag, title, content
 * and a seconds-based time. sendDataToLayer then stores that object as a string under key "data"
 * in an urgent data item at WEARPATH or DEVICEPATH, using ctx, so setContext or start must run
 * before any send. Incoming payloads arrive as raw JSON strings through handleDataFromWearService
 * or handleDataFromDeviceService, and handleData routes them by their event field and by which
 * side received them. Capability changes report reachability to the state listener, and
 * buildWearNotification raises a local vibrating notification.
 */
package wear.it.common;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class WearController {

    private static String TAG = "WCONTROLLER";

    private static final long CONNECTION_TIME_OUT_MS = 1000;

    //PATH
    public static String WEARPATH = "/weardata";
    /**
     * Data meant for the watch is put under WEARPATH (declared just above) and data meant for the
     * phone under DEVICEPATH; the chosen path becomes the data item's path.
     */
    public static String DEVICEPATH = "/devicedata";

    public static String ACCELEROMETER = "accelerometer";
    /**
     * START_ACCELEROMETER and STOP_ACCELEROMETER travel as the JSON event field and are matched
     * case-insensitively in handleData. ACCELEROMETER_STATE is sent to DEVICEPATH with an int
     * content. ACCELEROMETER_CONFIRMED is not an event of its own: it goes out as the content of
     * an ordinary text message.
     */
    public static String START_ACCELEROMETER = "accel";
    public static String STOP_ACCELEROMETER = "accel_stop";
    public static String ACCELEROMETER_STATE = "accel_state";
    public static String ACCELEROMETER_CONFIRMED = "aconfirmed";


    /**
     * Used only by startWearActivity, whose data item carries nothing but a timestamp.
     */
    public static String START_ACTIVITY_PATH = "/weardatastart";


    /**
     * Values of the JSON event field that mark plain text messages and action messages; handleData
     * compares them ignoring case.
     */
    private static String TEXTMSG = "msg";
    private static String ACTIONMSG = "action";

    /**
     * Type codes for handleData: WEAR marks payloads that came through handleDataFromWearService,
     * DEVICE those from handleDataFromDeviceService.
     */
    private static int WEAR = 1;
    private static int DEVICE = 2;

    /**
     * SENDINGERROR is the code handed to deviceInterface.sendingIssue when building an outgoing
     * JSON message throws.
     */
    private static int SENDINGERROR = 1;
    private static int CLIENTNOTAVAILABLE = 2;

    /**
     * Any of these listeners may be unset; every callback site checks for null first, so an unset
     * listener simply misses its events.
     */
    public Context ctx;
    public WearInterface wearInterface;
    public WearDeviceInterface deviceInterface;
    public WearStateInterface winterface;
    public WearActionInterface wearActionInterface;

    /**
     * Only the class of this activity is used, to build the intent that a tap on the notification
     * launches.
     */
    public Activity wearnotificationactivity;
    public int wearnotificationIcon;

    public static WearController instance;
    /**
     * Creates the shared controller lazily on first call and returns that same object afterwards.
     */
    public static WearController getInstance(){
        if(instance == null) instance = new WearController();
        return instance;
    }

    /**
     * Sets only the context; unlike start, it registers no Data Layer listeners.
     */
    public void setContext(Context act){
        ctx = act;
    }

    public void setNotificationActivity(Activity activity){
        wearnotificationactivity = activity;
    }
    public void setWearNotificationIcon(int icon){
        wearnotificationIcon = icon;
    }




    public void setWearInterface(WearInterface intrface){
        wearInterface = intrface;
    }
    public void setDeviceInterface(WearDeviceInterface intrface){
        Log.d(TAG,"setDeviceInterface: "+intrface);
        deviceInterface = intrface;

    }

    public void setWearActionInterface(WearActionInterface wearActionInterface){
            this.wearActionInterface = wearActionInterface;
    }

    public void start(Context context){
        Log.e(TAG, "RICHIESTA DI START");
        ctx = context;

        Wearable.getMessageClient(ctx).addListener(new MessageClient.OnMessageReceivedListener() {
            @Override
            public void onMessageReceived(MessageEvent messageEvent) {
                Log.e(TAG, "Ho ricevuto qualcosa sul message layer");
            }
        });

        Wearable.getDataClient(ctx).addListener(new DataClient.OnDataChangedListener() {
            @Override
            public void onDataChanged(DataEventBuffer dataEventBuffer) {
                Log.e(TAG,"NEW SYSTEM" +
                        "Ho ricevuto qualcosa sul data layer");
            }
        });

        Wearable.getCapabilityClient(ctx).addListener(new CapabilityClient.OnCapabilityChangedListener() {
            @Override
            public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
                Log.e(TAG,"Ho ricevuto qualcosa sul capabylity ");

                // A capability change with one or more reachable nodes counts as connected, and
                // zero nodes as disconnected; the state listener gets the matching boolean.
                if(capabilityInfo.getNodes().size() >0){
                    Log.d(TAG,"Device Connected");
                    if(winterface!=null) winterface.wearConnected(true);
                }else{
                    if(winterface!=null) winterface.wearConnected(false);
                    Log.d(TAG,"No Devices");
                }
            }

        }, Uri.parse("wear://"), CapabilityClient.FILTER_REACHABLE);
        // This status message is sent after all three listeners have been registered.
        if(wearInterface!=null) wearInterface.systemMsg("Comando di start ricevuto  ");
    }

    /**
     * Fixed test texts; each goes through the same text path as sendTxtToWear or sendTxtToDevice.
     */
    public void startWearTest(){
        sendTextMsg(WEARPATH,"from Device to Wear", "Test invio da device al wear");
    }
    public void startDeviceTest(){
        sendTextMsg(DEVICEPATH,"from Wear to Device", "Test di un messaggio al device");
    }


    public void sendTxtToWear(String title, String content){
        sendTextMsg(WEARPATH,title, content);
    }
    public void sendTxtToDevice(String title, String content){
        sendTextMsg(DEVICEPATH,title, content);
    }

    /**
     * The caller's event string becomes the JSON event itself. handleData on the watch side acts
     * on it only if it equals START_ACCELEROMETER or STOP_ACCELEROMETER, ignoring case.
     */
    public void sendCommandAccelerometer(String title, String event){
        sendAccelerometerMsg(WEARPATH,title,event);
    }

    /**
     * Sent as a msg event with title "accelerometer" and content "aconfirmed", so the receiver
     * gets it through textMessageReceived rather than as a command.
     */
    public void confirmAccelerometer(){
        sendTextMsg(DEVICEPATH,ACCELEROMETER,ACCELEROMETER_CONFIRMED);
    }

    /**
     * The int is carried as the content field; handleData reads it with getInt only when the type
     * is DEVICE.
     */
    public void sendAccelWearState(int event){
        sendAccelerometerState(DEVICEPATH,event);
    }

    /**
     * The action string goes in the content field. On receipt, wearActionInterface gets it
     * whichever side handled it.
     */
    public void sendActionToWear(String action){
        sendActionMsg(WEARPATH,action);
    }
   public void sendActionToDevice(String action){
        sendActionMsg(DEVICEPATH,action);
   }





    /**
     * The string must be the JSON text produced by the send methods. Tagging it WEAR lets text and
     * accelerometer commands reach wearInterface.
     */
    public void handleDataFromWearService(String stringExtra) {
        if(wearInterface!=null) wearInterface.systemMsg("Msg from the service listner");

        Log.d(TAG,"handleDataFromWearService");
        handleData(WEAR, stringExtra);
    }

    public void handleDataFromDeviceService(String stringExtra) {
        handleData(DEVICE, stringExtra);
    }


    /**
     * Returns true only for an event equal to "accel" ignoring case that also has a title key, and
     * notifies wearInterface in that case. For example, {"event":"ACCEL","title":"t"} gives true.
     * {"event":"accel"} throws at getString("title") before ret is set, so it gives false with no
     * callback. Missing JSON or a missing event key also gives false.
     */
    public boolean checkAccelMsg(String data){

        boolean ret = false;

        JSONObject msg = new JSONObject();
        try {

            msg = new JSONObject(data);
            Log.d(TAG,"Ricevuto "+msg.toString());



            String event = msg.getString("event");
            if(event.equalsIgnoreCase(START_ACCELEROMETER)){

                String title = msg.getString("title");
                Log.d(TAG,"Avvio l'accelerazione ");

                ret = true;

                if(wearInterface!=null) wearInterface.startCommandReceived(START_ACCELEROMETER);
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;


    }

    /**
     * The checks below are separate ifs rather than else-ifs, but the event values differ, so one
     * payload matches at most one branch. Text goes to the listener for its side. Actions go out
     * from either side. Start and stop act only for WEAR, and state only for DEVICE. For example,
     * {"event":"accel",...} tagged DEVICE is ignored.
     */
    private void handleData(int type, String data){

        JSONObject msg = new JSONObject();
        try {

            msg = new JSONObject(data);
            Log.d(TAG,"Ricevuto "+msg.toString());


            // A payload without an event key throws here, and the whole message is only logged and
            // dropped.
            String event = msg.getString("event");
            if(event.equalsIgnoreCase(TEXTMSG)){

                String title = msg.getString("title");
                String content = msg.getString("content");

                // Text from the WEAR side reaches wearInterface and from the DEVICE side reaches
                // deviceInterface; neither listener sees the other's messages.
                if(type == WEAR)
                    if(wearInterface!=null) wearInterface.textMessageReceived(title,content);
                if(type == DEVICE)
                    if(deviceInterface!=null) deviceInterface.textMessageReceived(title,content);
            }
            if(event.equalsIgnoreCase(ACTIONMSG)){
                String actionString = msg.getString("content");
                if(wearActionInterface!=null) wearActionInterface.actionReceived(actionString);

            }
            // A title key is required even though its value is unused; without it getString throws
            // and the command is dropped.
            if(event.equalsIgnoreCase(START_ACCELEROMETER) && type == WEAR){

                String title = msg.getString("title");
                Log.d(TAG,"Avvio l'accelerazione ");


                if(wearInterface!=null) wearInterface.startCommandReceived(START_ACCELEROMETER);
            }

            // Stop is reported through the same startCommandReceived callback, so the listener
            // tells start from stop by the command string.
            if(event.equalsIgnoreCase(STOP_ACCELEROMETER) && type == WEAR){
                String title = msg.getString("title");
                Log.d(TAG,"Avvio l'accelerazione ");

                if(wearInterface!=null) wearInterface.startCommandReceived(STOP_ACCELEROMETER);
            }

            if(event.equalsIgnoreCase(ACCELEROMETER_STATE) && type == DEVICE){

                // content must convert to an int, otherwise the JSONException skips the status
                // update.
                int state = msg.getInt("content");
                Log.d(TAG,"Stato accel: "+state);
                if(winterface!=null) winterface.updateStatus(state);
            }



        } catch (JSONException e) {
            // Any parse or missing-key error lands here; it is logged and no listener is told.
            Log.d(TAG,"Errore conversione msg : ",e);
        }



    }


    /**
     * The time field holds Unix seconds as a string, from integer division of the milliseconds;
     * for example, 12345678 ms gives "12345".
     */
    private void sendTextMsg(String path,String title, String content){
        Log.d(TAG,"path: "+path);
        Log.d(TAG,"sendTextMsg");
        JSONObject msg = new JSONObject();
        String jsonUnixTS = Long.valueOf(System.currentTimeMillis()/1000).toString();
        try {
            msg.put("event", TEXTMSG);
            msg.put("title", title);
            msg.put("content", content);
            msg.put("time",jsonUnixTS);
            sendDataToLayer(path,msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The title is always the fixed "action"; receivers read only content. If building the JSON
     * throws, deviceInterface is told SENDINGERROR and nothing is sent.
     */
    private void sendActionMsg(String path,String actionString){
        JSONObject msg = new JSONObject();
        String jsonUnixTS = Long.valueOf(System.currentTimeMillis()/1000).toString();
        try {
            msg.put("event", ACTIONMSG);
            msg.put("title", "action");
            msg.put("content", actionString);
            msg.put("time",jsonUnixTS);
            sendDataToLayer(path,msg);
        } catch (JSONException e) {
            e.printStackTrace();
            if(deviceInterface!=null) deviceInterface.sendingIssue(SENDINGERROR);
        }

    }

    /**
     * The content text is fixed whatever the event is, so start and stop requests differ only in
     * their event field.
     */
    private void sendAccelerometerMsg(String path, String title, String event){
        JSONObject msg = new JSONObject();
        String jsonUnixTS = Long.valueOf(System.currentTimeMillis()/1000).toString();
        try {
            msg.put("event", event);
            msg.put("title", title);
            msg.put("content", "Avvia accelerometro");
            msg.put("time",jsonUnixTS);
            sendDataToLayer(path,msg);
        } catch (JSONException e) {
            e.printStackTrace();
            if(deviceInterface!=null) deviceInterface.sendingIssue(SENDINGERROR);
        }

    }

    /**
     * Unlike the other messages, this one has no title; the ACCELEROMETER_STATE branch of
     * handleData does not read one.
     */
    private void sendAccelerometerState(String path, int state){
        JSONObject msg = new JSONObject();
        String jsonUnixTS = Long.valueOf(System.currentTimeMillis()/1000).toString();
        try {
            msg.put("event", ACCELEROMETER_STATE);
            msg.put("content", state);
            msg.put("time",jsonUnixTS);
            sendDataToLayer(path,msg);
        } catch (JSONException e) {
            e.printStackTrace();
            if(deviceInterface!=null) deviceInterface.sendingIssue(SENDINGERROR);
        }

    }

    /**
     * A fresh millisecond timestamp makes each put differ from the previous item at this path; the
     * Data Layer reports a change only when an item's content changes. setUrgent asks for
     * immediate delivery instead of batched syncing. Only success is logged.
     */
    public void startWearActivity() {
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(START_ACTIVITY_PATH);
        // Can use any other data in DataMap (int, byte, double, etc)
        putDataMapRequest.getDataMap().putLong("timestamp", System.currentTimeMillis());
        PutDataRequest request = putDataMapRequest.asPutDataRequest();
        request.setUrgent();

        Task<DataItem> dataItemTask = Wearable.getDataClient(ctx).putDataItem(request);
        dataItemTask.addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem dataItem) {
                Log.e(TAG, "Sending was successful: " + dataItem);
            }
        });
    }


    private void broadcastData(String data){
    }


    /**
     * Single choke point for all outgoing JSON messages; every send method ends up here.
     */
    private void sendDataToLayer(String path, JSONObject msg){

        sendToDataLayerNEW(path, msg);

    }


    // Sends the JSON to every connected node through the message layer
    private void sendToMessageLayerNEW(String path, JSONObject data) {
        // Esegui questa operazione sul thread asincrono
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String message = data.toString();

                // Ottieni la lista dei nodi connessi
                Wearable.getNodeClient(ctx).getConnectedNodes();
                Task<List<Node>> nodeListTask = Wearable.getNodeClient(ctx).getConnectedNodes();

                try {
                    List<Node> nodess = Tasks.await(nodeListTask);
                    for(Node node : nodess) {
                        // Invia il messaggio al nodo corrente
                        Task<Integer> sendMessageTask = Wearable.getMessageClient( ctx)
                                .sendMessage(node.getId(), path, message.getBytes());

                        try {
                            // Attendere il completamento del task di invio del messaggio
                            Integer result = Tasks.await(sendMessageTask);
                            Log.e(TAG, "Message sent: " + result);
                        } catch (ExecutionException exception) {
                            Log.e(TAG, "Task failed: " + exception);
                        } catch (InterruptedException exception) {
                            Log.e(TAG, "Interrupt occurred: " + exception);
                        }
                    }
                } catch (ExecutionException exception) {
                    Log.e(TAG, "Task failed: " + exception);
                } catch (InterruptedException exception) {
                    Log.e(TAG, "Interrupt occurred: " + exception);
                }
            }
        });



    }


    /**
     * Each put replaces this node's data item at the same path, so only the latest message per
     * path is kept. The changing timestamp makes repeated identical JSON still count as a change,
     * so the receiver is notified again.
     */
    private void sendToDataLayerNEW(String path, JSONObject msg) {

        Log.e(TAG,"sendToDataLayerNEW: ");

        String message = msg.toString();

        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(path);
        // Can use any other data in DataMap (int, byte, double, etc)
        putDataMapRequest.getDataMap().putString("data", msg.toString());
        putDataMapRequest.getDataMap().putLong("timestamp", System.currentTimeMillis());
        PutDataRequest request = putDataMapRequest.asPutDataRequest();
        request.setUrgent();

        Task<DataItem> dataItemTask = Wearable.getDataClient(ctx).putDataItem(request);
        dataItemTask.addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem dataItem) {
                Log.e(TAG, "Sending was successful: " + dataItem);
            }
        });


    }





    private void sendToDataLayer(String path, JSONObject msg) {
    }

    private void sendToMessageLayer(String path, JSONObject msg) {
    }




    private interface Callback{
        public void success(String nodeId);
        public void failed(String msg);
    }

    private void checkWear(){

        // On success, the node id given to the callback goes to deviceInterface.wearCheck. On
        // either outcome, winterface gets the availability flag and wearInterface gets a status
        // text.
        retrieveDeviceNode(new Callback() {
            @Override
            public void success(String msg) {
                Log.e(TAG,"NODO WEAR TROVATO ");
                if(deviceInterface!=null) deviceInterface.wearCheck(true,msg);
                if(winterface!=null) winterface.wearAvailable(true);

                if(wearInterface!=null) wearInterface.systemMsg("NODO WEAR TROVATO ");
            }

            @Override
            public void failed(String msg) {
                Log.e(TAG,"NODO WEAR NON TROVATO: "+msg );
                if(deviceInterface!=null) deviceInterface.wearCheck(false,msg);
                if(winterface!=null) winterface.wearAvailable(false);

                if(wearInterface!=null) wearInterface.systemMsg("NODO WEAR NON TROVATO ");
            }
        });

    }

    private void retrieveDeviceNode(Callback callback) {
    }

    /**
     * Registers the listener for reachability and accelerometer state updates that start and
     * handleData report.
     */
    public void setWearStateInterface(WearStateInterface intrface){
        winterface = intrface;
    }

    /**
     * Shows a vibrating notification that opens the notification activity.
     * @param title notification title
     * @param content notification text
     */

    public void buildWearNotification(String title, String content){
        // Both the context and the notification activity must be set; otherwise only a log line is
        // written.
        if(ctx != null && wearnotificationactivity!=null) {

            Log.e(TAG, " Notifica lanciata");

            Intent intent = new Intent(ctx, wearnotificationactivity.getClass());
            // Request code 0 with FLAG_IMMUTABLE; an explicit mutability flag is required for apps
            // targeting Android 12 and later.
            PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            String channelId = "wear_notifications";
            // Notification channels exist from API 26. Creating one again with the same id keeps
            // the importance and vibration that were first set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, "Wear", NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(true);
                ctx.getSystemService(NotificationManager.class).createNotificationChannel(channel);
            }

            // The vibrate pattern alternates off and on durations in milliseconds: wait 1 s, then
            // three 1 s pulses with 1 s gaps. On API 26+ the channel's settings govern vibration
            // instead.
            Notification notification = new NotificationCompat.Builder(ctx, channelId)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(wearnotificationIcon)
                    .setContentIntent(pIntent)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000,1000,1000,1000})
                    .build();

            // The fixed id 1 makes each new notification replace the previous one rather than
            // stack.
            NotificationManagerCompat.from(ctx).notify(1, notification);

        }else{
            Log.e(TAG, " Contesto notifica wear e activity nulli");
        }
    }

}
