/*
 * Tracks device connectivity through one shared instance obtained from GetInstance. The
 * constructor sets the network flag from the active network, then registers a callback that counts
 * Wi-Fi or cellular networks as they appear and are lost, keeping the flag true while that count
 * is above zero. A nested thread class posts to test_rete.php on the server once a minute and
 * reports each outcome to a CheckReteListener; this class implements that listener by recording
 * the result in reteState. The Wi-Fi SSID is read on demand.
 */
package it.zaldetia.gesiccontroller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import it.zaldetia.gesiccontroller.interfaces.CheckReteListener;
import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonClass implements CheckReteListener {

    final String strTAG = "CommonClass";
    WifiManager wifiManager;
    static CommonClass istanza=null;
    /**
     * Static, so the static UnregisterCallBack can reach the manager and callback stored by the
     * latest constructor run; a second construction overwrites both.
     */
    static ConnectivityManager connectivity;
    boolean networkState=false;
    VerificaRete networkThread;
    boolean reteState=true;
    AtomicInteger mOpenCounter = new AtomicInteger();
    /**
     * Transport types added to one request are alternatives, so a network matches if it has either
     * Wi-Fi or cellular.
     */
    NetworkRequest netReq= new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build();
    static ConnectivityManager.NetworkCallback netCallback;

    /**
     * Inizializzo i listener del wifi e della rete
     */
    public CommonClass (Context context)
    {
        netCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    DebugLog.GetInstance().PrintLogD(strTAG,"Network available: "+network);
                    mOpenCounter.incrementAndGet();
                    networkState = true;
                }
                @Override
                public void onLost(Network network) {
                    DebugLog.GetInstance().PrintLogD(strTAG,"Network lost: "+ network);
                    // Example: Wi-Fi then cellular becoming available brings the count to 2.
                    // Losing Wi-Fi leaves 1, and networkState stays true. Losing cellular reaches
                    // 0 and clears the flag.
                    if(mOpenCounter.decrementAndGet() == 0)
                    {
                        networkState = false;
                    }
                }
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    DebugLog.GetInstance().PrintLogD(strTAG,"The default network changed capabilities: " + networkCapabilities);
                    DebugLog.GetInstance().PrintLogD(strTAG,"Downstream Bandwidth Kbps: " + networkCapabilities.getLinkDownstreamBandwidthKbps());
                }
                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    DebugLog.GetInstance().PrintLogD(strTAG,"The default network changed link properties: " + linkProperties);
                }
            };
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The starting value is true only when the active network is Wi-Fi or cellular and
        // validated; otherwise it stays false until onAvailable fires.
        Network activeNetwork = connectivity.getActiveNetwork();
        if (activeNetwork != null) {
            NetworkCapabilities networkCapabilities = connectivity.getNetworkCapabilities(activeNetwork);
            if (networkCapabilities != null) {
                if ((networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                        && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                networkState=true;
                    }
                }
            }
            // Registration comes after the starting value is set, so later callbacks adjust that
            // value and are not overwritten by it.
            connectivity.registerNetworkCallback(netReq,netCallback);

            wifiManager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Verifica rete verifica lo stato della rete ad intervalli dati
     * e ne notifica l'esito al listener passato
     */
    private class VerificaRete extends Thread
    {
        /**
         * Cleared only when the thread is interrupted, which is the only way the loop ends.
         */
        boolean isRunning= true;
        CheckReteListener listener;

        public VerificaRete(CheckReteListener listener)
        {
            this.listener= listener;
        }

        public void stopRunning()
        {
            this.interrupt();
        }

        @Override
        public void run() {
            DebugLog.GetInstance().PrintLogD(strTAG, "Start run Verifica rete...");
            while (isRunning)
            {
                try {
                    // The client is synchronous: post returns only after a handler method has run
                    // on this thread, so each check finishes before the one-minute sleep starts.
                    SyncHttpClient restClient=new SyncHttpClient(true,80,443);
                    RequestParams params = new RequestParams();
                    TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String res) {
                            DebugLog.GetInstance().PrintLogD(strTAG, "TEST RETE SUCCESS: " + res);
                            try {
                                // A body such as {"stato":"ok"} reports success. A body of {} or
                                // an empty stato yields "" from optString and reports failure. A
                                // body that is not JSON reports neither and only prints the
                                // exception.
                                String result = new JSONObject(res).optString("stato");
                                if (!result.isEmpty()) {
                                    listener.onCheckReteSuccess();
                                } else {
                                    listener.onCheckReteFailure();
                                }
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                            DebugLog.GetInstance().PrintLogD(strTAG, "TEST RETE FAILURE: " + res);
                            listener.onCheckReteFailure();
                        }
                    };
                    restClient.post(Costanti.URL+"test_rete.php", params, responseHandler);
                    sleep(60000);//1 minuto
                } catch (InterruptedException e) {
                    // The interrupt from stopRunning ends up here. During the sleep it throws at
                    // once. If it arrives during the post, the still-set interrupt flag makes the
                    // next sleep throw immediately.
                    DebugLog.GetInstance().PrintLogD(strTAG,"InterruptedException");
                    e.printStackTrace();
                    isRunning=false;
                }
            }
            DebugLog.GetInstance().PrintLogD(strTAG, "Stop run Verifica rete...");
        }
    }

    public static void UnregisterCallBack()
    {
        try {
            // Relies on a constructor run having set both static fields. Unregistering a callback
            // that is not registered throws IllegalArgumentException, which is only printed.
            connectivity.unregisterNetworkCallback(netCallback);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public boolean getNetworkState()
    {
        return networkState;
    }

    /**
     * Restituisce l'ssid della rete Wi-Fi connessa.
     * Restituisce la stringa "No WiFi connected" se nessuna Wi-Fi è connessa
     * @return ssid della rete
     */
    public String getWiFiSSID()
    {
        // The default is returned unless the active network is validated Wi-Fi, so a cellular or
        // unvalidated connection also yields it.
        String strSSID ="No WiFi connected";
        Network activeNetwork = connectivity.getActiveNetwork();
        if (activeNetwork != null) {
            NetworkCapabilities networkCapabilities = connectivity.getNetworkCapabilities(activeNetwork);
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    strSSID=wifiManager.getConnectionInfo().getSSID();
                }
            }
        }
        DebugLog.GetInstance().PrintLogD(strTAG, "WiFi ssid: " + strSSID);
        return strSSID;
    }

    /**
     * Restituisce l'istanza della classe se già esiste
     * oppure crea e restituisce la nuova istanza
     */
    public static CommonClass GetInstance(Context context)
    {
        // Only the first context is used; later calls return the existing instance whatever
        // context they pass.
        if (istanza==null)
        {
            istanza=new CommonClass(context);
        }
        return istanza;
    }

    @Override
    public void onCheckReteSuccess() {
        // reteState is written only by these two listener methods, with the result of the latest
        // check.
        this.reteState=true;
    }

    @Override
    public void onCheckReteFailure() {
        this.reteState=false;
    }
}
