/*
 * Sends messages to a connected wearable through the Google Play services Wearable API. start
 * saves the context and, on a background thread, connects a client for up to 20 seconds, records
 * the first connected node's id, and disconnects. sendToast builds a new client from that saved
 * context and, only if a node id is known, sends the text on another thread; otherwise it logs "NO
 * NODE". start must therefore have finished its lookup before a message can be sent.
 */
package it.zaldetia.gesiccontroller.sensorLibs;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class WearLib extends WearableListenerService {
	private Context contesto;
	private long CONNECTION_TIME_OUT_MS = 20000;
	private static final String PATH_DATA = "";
	private GoogleApiClient mGoogleApiClient;
	private final String TAG = "Wear_Lib";

	public void start(Context contest) {
		contesto = contest;
		// This local client shadows the field, so each operation connects and disconnects its own
		// client.
		final GoogleApiClient mGoogleApiClient = getGoogleApiClient(contest);
		new Thread(new Runnable() {

			@Override
			public void run() {
				mGoogleApiClient.blockingConnect(CONNECTION_TIME_OUT_MS,
						TimeUnit.MILLISECONDS);
				NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi
						.getConnectedNodes(mGoogleApiClient).await();
				List<Node> res = nodes.getNodes();
				// With several connected nodes only the first is used, and with none nodeId stays
				// null.
				if (res.size() > 0) {
					nodeId = res.get(0).getId();
				}

				mGoogleApiClient.disconnect();
			}
		}).start();
	}

	private GoogleApiClient getGoogleApiClient(Context context) {

		return new GoogleApiClient.Builder(context).addApi(Wearable.API)
				.build();
	}

	private boolean nodeConnected = false;
String nodeId;
	public void sendToast(final String MESSAGE) {
		final GoogleApiClient mGoogleApiClient = getGoogleApiClient(contesto);
		if (nodeId != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					mGoogleApiClient.blockingConnect(CONNECTION_TIME_OUT_MS,
							TimeUnit.MILLISECONDS);
					// The text is passed as the message path, with no data payload.
					Wearable.MessageApi.sendMessage(mGoogleApiClient, nodeId, MESSAGE,
							null);
					mGoogleApiClient.disconnect();
				}
			}).start();
		} else {
			DebugLog.GetInstance().PrintLogD(TAG, "NO NODE");
		}
	}

}
