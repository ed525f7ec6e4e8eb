/*
 * Drives the lifecycle of a Bluetooth LE tag through one lazily created shared instance: Start
 * binds BluetoothLeMoveService and registers broadcast receivers, and once the service connects, a
 * PendingIntent-based scan runs with an address or name filter. Scan results arrive as the
 * "MOVE_FOUND" broadcast and are matched against the stored address or checked with Server; a
 * match is passed to connect. gattUpdateReceiver then walks the chain of service discovery,
 * authentication notification, password write, login status and beacon state read, and afterwards
 * polls RSSI and battery. Most GATT requests go through the service's getCodaOperazioni queue,
 * while service discovery and RSSI reads go to the BluetoothGatt directly, and every Handler posts
 * to the main looper. Phone call and prealarm broadcasts become beep series and sensitivity
 * writes, and Stop either tears down at once or queues a SHUTDOWN operation.
 */
package it.zaldetia.gesiccontroller.ble_agesicmove;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.R;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.VariabiliGlobali;
import it.zaldetia.gesiccontroller.ble.utils.BLEUtils;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BLEServiceMoveHelper {
	static BLEServiceMoveHelper instance = null;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; most methods below
	 * dereference it without a check, so they must run only while the service is bound.
	 */
	BluetoothLeMoveService bluetoothService;
	ZaldetiaController zaldetiaController;
	Archivio archivio;
	VariabiliGlobali variabiliGlobali;
	/**
	 * Holds the beacon state last read from or prepared for the tag; the SetBeaconParameter
	 * methods change its Beacon_State fields and then serialize them with getCombination for a
	 * queued write.
	 */
	Beacon_All_Data_t beaconAllData;
	/**
	 * Scan results are delivered through this PendingIntent rather than a ScanCallback, so
	 * StartScan and StopScan must pass this same object for stopScan to match the running scan.
	 */
	PendingIntent pendingIntent;
	/**
	 * Delay before retrying a scan after a wrong address, a failed connect or a server check that
	 * did not lead to a connection: 1000 * 5 = 5000 ms.
	 */
	final long DELAY_RESTART_SCAN_AFTER_WRONG_ADDRESS = 1000 * 5; // 5 sec
	final String TAG = "BLEServiceMoveHelper";
	
	// HANDLERS 
	Handler stopScanHandler = new Handler(Looper.getMainLooper());
	/**
	 * Separate Handlers per timer let each removeCallbacks cancel one kind of pending work without
	 * touching the others.
	 */
	Handler restartScanHandler = new Handler(Looper.getMainLooper());
	Handler startRssiHandler = new Handler(Looper.getMainLooper());
	Handler startBatteryVoltageHandler = new Handler(Looper.getMainLooper());
	Handler handlerBeep = new Handler(Looper.getMainLooper());
	
	/**
	 * Runnables are kept in fields because Handler.removeCallbacks matches by instance; a fresh
	 * method reference at each call would leave earlier posts uncancelled.
	 */
	Runnable runStopScan = this::StopScan;
	Runnable runRestartScan = this::RestartScan;
	/**
	 * Recreated on every successful login by StartReadingRssi and StartReadingBatteryVoltage;
	 * RemoveReadingRssiBattery cancels whichever instances were created last.
	 */
	Runnable runRssi, runVoltage;
	Runnable runBeep = this::SendBeep;
	
	/**
	 * isTastoDisconnect is set by DisconnectBeacon and cleared on the next successful login, and
	 * while it is true a disconnection does not restart the scan. beepSent limits the RSSI alarm
	 * to one beep per episode. isLogout is forwarded in the closing broadcast sent by Shutdown.
	 */
	boolean isScanRunning, isFastBroadcasting, beepSent, isTastoDisconnect, isLogout;
	/**
	 * True only between a "success" login status and the next disconnection, Bluetooth off or
	 * Stop; the polling runnables reschedule themselves only while it holds.
	 */
	boolean connected = false;
	/**
	 * Mirrors the adapter on/off state; StartScan refuses to scan while it is false, and StopScan
	 * touches the scanner only while it is true.
	 */
	boolean bluetoothState = false;

	/**
	 * Wall-clock time of the last motion notification; it stays 0 until the first one, so
	 * IsImmobile reports true before any motion arrives.
	 */
	long timestampUltimoMovimento = 0;
	/**
	 * Built together with the instance, so the RSSI thresholds are read from VariabiliGlobali
	 * once, when the shared instance is first created.
	 */
	RssiManager rssiManager = new RssiManager();

	/**
	 * The ...Enabled flags come from stored settings and the setters below and decide whether a
	 * broadcast is acted on. isPreallarmeImmobile and isPreallarmeRossa record that a prealarm is
	 * active, which makes a successful beacon state write start the beep series.
	 */
	boolean isPreallarmeImmobile = false, isPreallarmeRossa = false, isPhonecallEnabled = false;
	boolean isPreallarmeImmobileEnabled = false, isPreallarmeRossaEnabled = false;
	
	/**
	 * Loads settings and the three beep enable flags, builds the scan PendingIntent and registers
	 * every receiver; Start calls it before binding, so the receivers exist before any service
	 * broadcast. If a key is missing, getBoolean throws, and the flags assigned after that key
	 * keep their previous values.
	 */
	private void InitServiceMoveHelper(Context context) {
		zaldetiaController = ZaldetiaController.getInstance();
		archivio = Archivio.getInstance();
		variabiliGlobali = VariabiliGlobali.getVariabiliGlobali();
		archivio.leggiImpostazioni();

		JSONObject statoBeepMoveObject = archivio.leggiStatoBeepMove();
		try {
			isPhonecallEnabled = statoBeepMoveObject.getBoolean("stato_ring");
			isPreallarmeImmobileEnabled = statoBeepMoveObject.getBoolean("stato_immobile");
			isPreallarmeRossaEnabled = statoBeepMoveObject.getBoolean("stato_rossa");
			
			DebugLog.GetInstance().PrintLogD(TAG,"Ble address: " + variabiliGlobali.bleMoveAddress);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		beaconAllData = new Beacon_All_Data_t();

		// The explicit package keeps the broadcast inside this app, and request code 1 identifies
		// this PendingIntent to the system.
		Intent intent = new Intent("MOVE_FOUND");
		intent.setPackage(context.getPackageName());
		// On Android 12 and later the PendingIntent must be mutable so the system can add the scan
		// results as extras; earlier versions use FLAG_UPDATE_CURRENT instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_MUTABLE);
		} else {
			pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		IntentFilter callIntentFilter = new IntentFilter();
		callIntentFilter.addAction("CALL_ON");
		callIntentFilter.addAction("CALL_OFF");

		IntentFilter preAllarmeIntentFilter = new IntentFilter();
		preAllarmeIntentFilter.addAction("PRE_INVIO_ALLARME_ON");
		preAllarmeIntentFilter.addAction("PRE_INVIO_ALLARME_OFF");

		IntentFilter preAllarmeExitRossaIntentFilter = new IntentFilter();
		preAllarmeExitRossaIntentFilter.addAction("PRE_ALLARME_ROSSA_ON");
		preAllarmeExitRossaIntentFilter.addAction("PRE_ALLARME_ROSSA_OFF");
		
		// From Android 13 the receivers are registered with RECEIVER_NOT_EXPORTED, so only
		// broadcasts from this app reach them; older versions register without the flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(bluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
			context.registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
			context.registerReceiver(scanResultIntentReceiver, new IntentFilter("MOVE_FOUND"), Context.RECEIVER_NOT_EXPORTED);
			context.registerReceiver(phoneCallBroadcastReceiver , callIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			context.registerReceiver(preAllarmeImmobileBroadcastReceiver , preAllarmeIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			context.registerReceiver(preAllarmeExitRossaBroadcastReceiver , preAllarmeExitRossaIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			context.registerReceiver(speechAvailableBroadcastReceiver, new IntentFilter("speechavailable"), Context.RECEIVER_NOT_EXPORTED);
		}else{
			context.registerReceiver(bluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			context.registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter());
			context.registerReceiver(scanResultIntentReceiver, new IntentFilter("MOVE_FOUND"));
			context.registerReceiver(phoneCallBroadcastReceiver , callIntentFilter);
			context.registerReceiver(preAllarmeImmobileBroadcastReceiver , preAllarmeIntentFilter);
			context.registerReceiver(preAllarmeExitRossaBroadcastReceiver , preAllarmeExitRossaIntentFilter);
			context.registerReceiver(speechAvailableBroadcastReceiver, new IntentFilter("speechavailable"));
		}
	}

	/**
	 * Lazily creates the shared instance; its fields stay uninitialized until Start is called with
	 * a Context.
	 */
	public static BLEServiceMoveHelper getInstance() {
		if (instance == null) {
			instance = new BLEServiceMoveHelper();
		}
		return instance;
	}

	/**
	 * Actions that gattUpdateReceiver handles; an action missing from this filter never reaches
	 * that switch.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("AGESIC_MOVE_CONNECTED");
		intentFilter.addAction("AGESIC_MOVE_DISCONNECTED");
		intentFilter.addAction("AGESIC_MOVE_SERVICES_DISCOVERED");
		intentFilter.addAction("ACTION_GATT_AUTH");
		intentFilter.addAction("STATUS_LOGIN");
		intentFilter.addAction("READ_BEACON_STATE");
		intentFilter.addAction("WRITE_BEACON_STATE_SUCCESS");
		intentFilter.addAction("WRITE_BEACON_STATE_FAILED");
		intentFilter.addAction("ACTION_GATT_MOTION_1ST");
		intentFilter.addAction("ACTION_GATT_MOTION_2ND");
		intentFilter.addAction("ACTION_GATT_BUTTON_PUSH");
		intentFilter.addAction("READ_BATTERY_STATE");
		intentFilter.addAction("ACTION_GATT_READ_RSSI");
		intentFilter.addAction("ACTION_GATT_BUZZ");
		intentFilter.addAction("ACTION_SHUTDOWN");

		return intentFilter;
	}
	
	// ----------------------------------------------------------------------------------------
	// DISCONNESSIONE DEL TAG CON RELATIVE AZIONI (Segnale sonoro, pulizia modulo, visualizzazione UI)
	// ----------------------------------------------------------------------------------------
	private void SetTagDisconnected() {
		// Plays the disconnection sound, updates the UI, queues a GATT DISCONNECT and cancels the
		// RSSI and battery polling and any pending beep series. Called both on link loss after
		// login and when the adapter turns off.
		if (zaldetiaController.getMainService() != null) {
			zaldetiaController.getMainService().soundTAGDisconnesso();
		}

		if (zaldetiaController.getUiInterface() != null) {
			zaldetiaController.getUiInterface().setTAGConnectionUI(false);
		}

		// Disconnetto il TAG Bluetooth
		bluetoothService.getCodaOperazioni().insertOperation(null, null, false, BluetoothLeMoveService.OperationGattType.DISCONNECT);
		RemoveReadingRssiBattery();
		RemoveMultipleBeeps();
	}

	/**
	 * Acts only when the immobility prealarm is enabled and the tag is connected. ON queues a
	 * high-sensitivity write and then sets the flag; the write result comes back later as
	 * WRITE_BEACON_STATE_SUCCESS on the main thread, so the flag is already set and the beep
	 * series starts. OFF clears the flag before the low-sensitivity write, so that write's success
	 * does not restart the beeps.
	 */
	private final BroadcastReceiver preAllarmeImmobileBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLog.GetInstance().PrintLogD(TAG,"Scattato pre allarme immobile");
			if (isPreallarmeImmobileEnabled) {
				if (IsTAGConnected()) {
					String action = intent.getAction();
					if (action != null) {
						switch (action) {
							case "PRE_INVIO_ALLARME_ON":
								SetBeaconParameterSensibility(true);
								isPreallarmeImmobile = true;
								break;
							case "PRE_INVIO_ALLARME_OFF":
								isPreallarmeImmobile = false;
								RemoveMultipleBeeps();
								SetBeaconParameterSensibility(false);
								break;
						}
					}
				}
			}
		}
	};

	/**
	 * Handles the red-zone exit prealarm the same way, with its own enable and active flags. Both
	 * prealarms share the beep series and the beacon sensitivity, so turning one off cancels the
	 * beeps and lowers sensitivity even if the other is still active.
	 */
	private final BroadcastReceiver preAllarmeExitRossaBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLog.GetInstance().PrintLogD(TAG,"Scattato pre allarme uscita zona rossa");
			if (isPreallarmeRossaEnabled) {
				if (IsTAGConnected()) {
					String action = intent.getAction();
					if (action != null) {
						switch (action) {
							case "PRE_ALLARME_ROSSA_ON":
								SetBeaconParameterSensibility(true);
								isPreallarmeRossa = true;
								break;
							case "PRE_ALLARME_ROSSA_OFF":
								isPreallarmeRossa = false;
								RemoveMultipleBeeps();
								SetBeaconParameterSensibility(false);					
								break;
						}
					}
				}
			}
		}
	};

	/**
	 * An incoming call starts the 30-beep series and the end of the call cancels it, but only when
	 * call beeps are enabled and the tag is connected.
	 */
	private final BroadcastReceiver phoneCallBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isPhonecallEnabled) {
				if (IsTAGConnected()) {
					String action = intent.getAction();
					if (action != null) {
						switch (action) {
							case "CALL_ON":
								DebugLog.GetInstance().PrintLogD(TAG,"Chiamata telefonica in entrata");
								SendMultipleBeeps();
								break;
							case "CALL_OFF":
								DebugLog.GetInstance().PrintLogD(TAG,"Chiamata telefonica conclusa");
								RemoveMultipleBeeps();
								break;
						}
					}
				}
			}
		}
	};

	private final BroadcastReceiver bluetoothStateBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing EXTRA_STATE reads as STATE_OFF; the intermediate turning-on and
			// turning-off states fall through the switch unhandled.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			switch (state) {
				case BluetoothAdapter.STATE_ON:
					bluetoothState = true;
					if (!IsScanRunning()) {
						// Scans only when the service is bound, because StartScan dereferences
						// bluetoothService.
						if (bluetoothService != null) {
							StartScan(context, MakeScanFilter());
						}
					}
					DebugLog.GetInstance().PrintLogD(TAG, "bluetooth_on");
					break;
				// Adapter off is treated as a tag disconnection, and the scan timeout is cancelled
				// as well so runStopScan does not fire later.
				case BluetoothAdapter.STATE_OFF:
					bluetoothState = false;
					if (connected) {
						connected = false;
						SetTagDisconnected();
						Log_event.getInstance().insertLogEvent("mOve disconnesso da ble off");
					}
					if (IsScanRunning()) {
						StopScan();
						stopScanHandler.removeCallbacks(runStopScan);
					}
					DebugLog.GetInstance().PrintLogD(TAG, "bluetooth_off");
					break;
			}
		}
	};

	/**
	 * Speaks the move reminder when the speech engine reports availability, the global
	 * EnableMoveRemind is 1 and the stored reminder setting is on.
	 */
	private final BroadcastReceiver speechAvailableBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("isAvailable")) {
				if (intent.getBooleanExtra("isAvailable",false)) {
					if (variabiliGlobali.EnableMoveRemind == 1) {
						if (archivio.getMoveRemind()) {
							zaldetiaController.getSpeechServiceHelper().speech(context.getString(R.string.moveremind));
						}
					}
				}
			}
		}
	};

	/**
	 * Receives batched results from the PendingIntent scan. The scan is stopped at once so each
	 * scan yields one handled batch; then either the stored address is searched for, or every
	 * found address is sent to the Server for an ownership check.
	 */
	private final BroadcastReceiver scanResultIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)) {
				List<ScanResult> results;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ScanResult.class);
				} else {
					results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
				}
				if (results != null) {
					if ((!results.isEmpty()) && (bluetoothService != null)) {										
						BluetoothDevice bluetoothDevice = null;
						StopScan();
						stopScanHandler.removeCallbacks(runStopScan);

						// A stored address is used only if it is non-empty, not the literal "null"
						// and 17 characters long, the length of a colon-separated MAC such as
						// "AA:BB:CC:DD:EE:FF". MakeScanFilter applies the same test.
						if (!(variabiliGlobali.bleMoveAddress.isEmpty() || (variabiliGlobali.bleMoveAddress.equals("null")) || (!(variabiliGlobali.bleMoveAddress.length() == 17)))) {
							boolean found = false;
							for (int i = 0; i < results.size(); i++) {
								// The first result that has the stored address and is connectable
								// wins; a matching but non-connectable advertisement counts as not
								// found.
								if (results.get(i).getDevice().getAddress().equals(variabiliGlobali.bleMoveAddress) && results.get(i).isConnectable()) {
									bluetoothDevice = results.get(i).getDevice();
									found = true;
									break;
								}
							}
							
							// A false return from connect schedules a rescan in 5 s; otherwise the
							// next step arrives as AGESIC_MOVE_CONNECTED or
							// AGESIC_MOVE_DISCONNECTED.
							if (found) {
								if (!bluetoothService.connect(bluetoothDevice.getAddress())) {
									restartScanHandler.postDelayed(runRestartScan, DELAY_RESTART_SCAN_AFTER_WRONG_ADDRESS);
								}
								DebugLog.GetInstance().PrintLogD(TAG,"Connecting to ble device with name: " + bluetoothDevice.getName() + " and address: " + bluetoothDevice.getAddress());
							} else {
								// No connectable result has the stored address, so the user sees a
								// mismatch toast and scanning resumes after 5 s.
								DebugLog.GetInstance().PrintLogD(TAG,"aZaldetiaMove non corrispondente a quello registrato");
								Toast.makeText(context, context.getString(R.string.tag_not_corresponding), Toast.LENGTH_SHORT).show();
								restartScanHandler.postDelayed(runRestartScan, DELAY_RESTART_SCAN_AFTER_WRONG_ADDRESS);
							}
						} else {
							// With no usable stored address, builds a list of quoted addresses for
							// the Server; for example, two results give 'A','B' once substring
							// drops the trailing comma.
							StringBuilder stringBuilder = new StringBuilder();
							for (int i = 0; i < results.size(); i++) {
								stringBuilder.append("'").append(results.get(i).getDevice().getAddress()).append("',");
							}
							String address = stringBuilder.substring(0, stringBuilder.length() - 1);
							// The callback captures results. On an "ok" reply, the returned
							// address is stored in variabiliGlobali, so later scans filter on it,
							// and the matching result is connected. Every path that does not reach
							// connect, including a JSON error or a failure reply, posts a rescan
							// after 5 s.
							Server.getInstance().checkBleAddress(address, new Server.WaitResponse() {
								@Override
								public void responseSuccess(String responseBody) {
									try {
										JSONObject response = new JSONObject(responseBody);
										if (response.getString("stato").equals("ok")) {
											variabiliGlobali.bleMoveAddress = response.getString("address");
											for (int i = 0; i < results.size(); i++) {
												if (results.get(i).getDevice().getAddress().equals(variabiliGlobali.bleMoveAddress)) {
													if (!bluetoothService.connect(results.get(i).getDevice().getAddress())) {
														restartScanHandler.postDelayed(runRestartScan, DELAY_RESTART_SCAN_AFTER_WRONG_ADDRESS);
													}
													DebugLog.GetInstance().PrintLogD(TAG,"Connecting to ble device with name: " + results.get(i).getDevice().getName() + " and address: " + results.get(i).getDevice().getAddress());
													return;
												}
											}
											restartScanHandler.postDelayed(runRestartScan, DELAY_RESTART_SCAN_AFTER_WRONG_ADDRESS);
										} else {
											// A non-"ok" reply that carries a non-empty address
											// shows the not-connectable toast; an empty address
											// retries silently.
											if (!(response.getString("address").isEmpty())) {
												DebugLog.GetInstance().PrintLogD(TAG,"aZaldetiaMove già associato ad altro dispositivo");
												Toast.makeText(context, context.getString(R.string.tag_not_connectable), Toast.LENGTH_SHORT).show();
											}
											restartScanHandler.postDelayed(runRestartScan, DELAY_RESTART_SCAN_AFTER_WRONG_ADDRESS);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										restartScanHandler.postDelayed(runRestartScan, DELAY_RESTART_SCAN_AFTER_WRONG_ADDRESS);
									}
								}

								@Override
								public void responseFailure(String errorMsg) {
									DebugLog.GetInstance().PrintLogD(TAG,"Failure checkBleAddress");
									restartScanHandler.postDelayed(runRestartScan, DELAY_RESTART_SCAN_AFTER_WRONG_ADDRESS);
								}
							});
						}
					}
				}
			}
		}
	};

	/**
	 * Runs the connection sequence: CONNECTED starts service discovery, SERVICES_DISCOVERED
	 * enables notifications on the authentication characteristic, ACTION_GATT_AUTH writes the
	 * password, and a "success" STATUS_LOGIN calls connected_success. It needs a bound service,
	 * because it dereferences bluetoothService for every action.
	 */
	private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final BluetoothGattCharacteristic characteristic;

			// Looked up for every action, though only the discovery and authentication cases use
			// it.
			characteristic = bluetoothService.getCharacteristicByServiceCharacteristicUuid(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, MEEBLUE_Defines.MEEBLUE_MAIN_AUTHENTICATION);
			if (action != null) {
				switch (action) {
					case "AGESIC_MOVE_SERVICES_DISCOVERED":
						DebugLog.GetInstance().PrintLogD(TAG,"AGESIC_MOVE_SERVICES_DISCOVERED");
						bluetoothService.getCodaOperazioni().insertOperation(characteristic, null, true, BluetoothLeMoveService.OperationGattType.NOTIFICATION);
						break;

					case "AGESIC_MOVE_CONNECTED":
						DebugLog.GetInstance().PrintLogD(TAG, "AGESIC_MOVE_CONNECTED");
						bluetoothService.getBluetoothGatt().discoverServices();
						break;

					case "ACTION_GATT_AUTH":
						DebugLog.GetInstance().PrintLogD(TAG,"ACTION_GATT_AUTH_NOTIFICATION");
						// The payload is the letter "i" followed by the configured password,
						// converted with the platform default charset by getBytes.
						String m_PasswordForPacket = "i" + variabiliGlobali.blePassword;
						bluetoothService.getCodaOperazioni().insertOperation(characteristic, m_PasswordForPacket.getBytes(), false, BluetoothLeMoveService.OperationGattType.WRITE);
						break;

					case "STATUS_LOGIN":
						if (intent.hasExtra("STATUS_LOGIN")) {
							byte[] m_Status_Authentication = intent.getByteArrayExtra("STATUS_LOGIN");
							String statusAuthentication_2 = new String(m_Status_Authentication);
							DebugLog.GetInstance().PrintLogD(TAG,"STATUS_LOGIN: " + statusAuthentication_2);
							
							// Only an exact "success" completes the login. Any text containing
							// "failed" has its code read from the payload at offset 6 and compared
							// with "1", "2" and "3", for logging only; no retry or disconnect is
							// done here.
							if (statusAuthentication_2.equals("success")) {
								connected_success(context);
							} else if (statusAuthentication_2.contains("failed")) {
								// Check authentication response failed
								String failureCode = BLEUtils.getStringValue(m_Status_Authentication, 6);
								if (failureCode != null) {
									switch (failureCode) {
										case "1":
											DebugLog.GetInstance().PrintLogD(TAG,"Wrong authentication code");
											break;
										case "2":
											DebugLog.GetInstance().PrintLogD(TAG,"Length of Authentication code incorrect");
											break;
										case "3":
											DebugLog.GetInstance().PrintLogD(TAG,"Unknown option");
											break;
										default:
											DebugLog.GetInstance().PrintLogD(TAG,"Unknown options");
									}
								}
							}
						}
						break;

					case "READ_BEACON_STATE":
						DebugLog.GetInstance().PrintLogD(TAG,"READ_BEACON_STATE");
						if (intent.hasExtra("READ_BEACON_STATE")) {
							byte[] beaconState = intent.getByteArrayExtra("READ_BEACON_STATE");
							// The tag's current state is loaded into beaconAllData before
							// InitializeBeaconParameters writes, so the later writes start from
							// the tag's own values for any field they do not assign.
							beaconAllData.Beacon_State.setCombination(beaconState);
							DebugLog.GetInstance().PrintLogD(TAG,"Stato iniziale beacon, connection timeout: " + beaconAllData.Beacon_State.m_Connect_State + ", Motion_Strength_One: " + beaconAllData.Beacon_State.m_Motion_Strength_One + ", Motion_Strength_Two: " + beaconAllData.Beacon_State.m_Motion_Strength_Two + ", Beacon state: " + beaconAllData.Beacon_State.m_Beacon_State);
							InitializeBeaconParameters();
						}
						break;

					case "WRITE_BEACON_STATE_FAILED":
						DebugLog.GetInstance().PrintLogD(TAG,"WRITE_BEACON_STATE_FAILED");
						break;

					case "WRITE_BEACON_STATE_SUCCESS":
						DebugLog.GetInstance().PrintLogD(TAG,"WRITE_BEACON_STATE_SUCCESS");
						// A write success while either prealarm is active starts the beep series;
						// this is how the prealarm ON cases turn into beeps once the sensitivity
						// write lands.
						if (isPreallarmeImmobile || isPreallarmeRossa) {
							SendMultipleBeeps();
						}
						break;

					case "AGESIC_MOVE_DISCONNECTED":
						DebugLog.GetInstance().PrintLogD(TAG,"AGESIC_MOVE_DISCONNECTED");

						// The link was lost after login. The queue is stopped, and the scan
						// restarts unless the user disconnected from the menu or Bluetooth is off.
						// RSSI history and alarm are cleared so the next session starts fresh, and
						// sound and UI follow through SetTagDisconnected.
						if (connected) { //connection canceled
							connected = false;
							bluetoothService.getCodaOperazioni().setQueueProcessingState(false);
							// Riavvio la scansione solo se la disconnessione non e' stata provocata dal tasto disconnetti del menù
							if (!isTastoDisconnect && bluetoothState) {
								RestartScan();
							}

							beepSent = false;
							rssiManager.ResetBuffer();
							rssiManager.ResetOutOfRange();
							SetTagDisconnected();
							if (!isTastoDisconnect) {
								Log_event.getInstance().insertLogEvent("mOve disconnesso da perdita segnale");
							}

							// Segnalo la disconnessione
							Toast.makeText(context, context.getString(R.string.tag_disconnected), Toast.LENGTH_SHORT).show();
						} else {
							// The tag was not yet logged in, so a connection attempt failed; only
							// the queue is stopped and the scan retried, under the same
							// conditions.
							if (!isTastoDisconnect && bluetoothState) {
								bluetoothService.getCodaOperazioni().setQueueProcessingState(false);
								RestartScan();
							}
						}
						break;

					case "ACTION_GATT_MOTION_1ST":
						DebugLog.GetInstance().PrintLogD(TAG,"ACTION_GATT_MOTION_1ST");
						if (intent.hasExtra("ACTION_GATT_MOTION_1ST")) {
							byte[] accel1 = intent.getByteArrayExtra("ACTION_GATT_MOTION_1ST");
							long accel = BLEUtils.BytesToLong(accel1);
							DebugLog.GetInstance().PrintLogD(TAG,"accel1 = " + accel);
							// Any motion ends an active immobility prealarm, cancels the beeps and
							// restores low sensitivity; the timestamp below is what IsImmobile
							// measures from.
							if (isPreallarmeImmobile) {
								isPreallarmeImmobile = false;
								RemoveMultipleBeeps();
								SetBeaconParameterSensibility(false);
							}

							timestampUltimoMovimento = System.currentTimeMillis();
						}
						break;

					case "ACTION_GATT_MOTION_2ND":
						DebugLog.GetInstance().PrintLogD(TAG,"ACTION_GATT_MOTION_2ND");
						if (intent.hasExtra("ACTION_GATT_MOTION_2ND")) {
							byte[] accel2 = intent.getByteArrayExtra("ACTION_GATT_MOTION_2ND");
							long accel = BLEUtils.BytesToLong(accel2);
							DebugLog.GetInstance().PrintLogD(TAG,"accel2 = " + accel);
							// Same handling as the first accelerometer, so motion on either sensor
							// resets the immobility state.
							if (isPreallarmeImmobile) {
								isPreallarmeImmobile = false;
								RemoveMultipleBeeps();
								SetBeaconParameterSensibility(false);
							}

							timestampUltimoMovimento = System.currentTimeMillis();
						}
						break;

					case "ACTION_GATT_BUTTON_PUSH":
						DebugLog.GetInstance().PrintLogD(TAG,"ACTION_GATT_BUTTON_PUSH");
						if (intent.hasExtra("ACTION_GATT_BUTTON_PUSH")) {
							byte[] buttonPush = intent.getByteArrayExtra("ACTION_GATT_BUTTON_PUSH");
							long button = BLEUtils.BytesToLong(buttonPush);

							// Value 2 is a long press and is only logged; value 1 sends a manual
							// alarm through the main service and beeps the tag as feedback. Any
							// other value is ignored.
							if (button == 2) {
								// Gestione pressione lunga
								if (variabiliGlobali.EnableBleButtonLong == 1) {
									DebugLog.GetInstance().PrintLogD(TAG, "Button long press trigger detected");
								} else {
									DebugLog.GetInstance().PrintLogD(TAG, "Button long press disabled");
								}
							} else if (button == 1) {
								// Gestione pressione
								DebugLog.GetInstance().PrintLogD(TAG, "Button press trigger detected");
								if (zaldetiaController.getMainService() != null) {
									zaldetiaController.getMainService().sendManualAlarm();
								}
								SendBeep();
							}
						}
						break;

					case "READ_BATTERY_STATE":
						DebugLog.GetInstance().PrintLogD(TAG,"READ_BATTERY_STATE");
						if (intent.hasExtra("READ_BATTERY_STATE")) {
							byte[] beaconVoltage = intent.getByteArrayExtra("READ_BATTERY_STATE");
							beaconAllData.m_batt_voltage = BLEUtils.getUnsignedInt16(beaconVoltage, false);
							DebugLog.GetInstance().PrintLogD(TAG,"Battery Voltage: " + beaconAllData.m_batt_voltage + "mV");
							// Carica in percentuale rispetto a 3055 mV
							float battery_charge = ((3055 - beaconAllData.m_batt_voltage) / 3055.0F) * 100;
							battery_charge = 100 - battery_charge;
							DebugLog.GetInstance().PrintLogD(TAG,"Battery charge: " + String.format(Locale.getDefault(), "%.2f", battery_charge) + "%");

							// The Server and the text UI get the rounded percentage string, while
							// the battery icon gets the unrounded float.
							Server.getInstance().sendBleBatteryLevel(false, Math.round(battery_charge) + "%");

							if (zaldetiaController.getUiInterface() != null) {
								zaldetiaController.getUiInterface().setTAGBatteryUI(Math.round(battery_charge) + "%");
								zaldetiaController.getUiInterface().setTAGBatteryIconUI(battery_charge);
							}
						}
						break;
						
					case "ACTION_GATT_READ_RSSI":
						DebugLog.GetInstance().PrintLogD(TAG,"ACTION_GATT_READ_RSSI");
						if (intent.hasExtra("ACTION_GATT_READ_RSSI")) {
							int rssi = intent.getIntExtra("ACTION_GATT_READ_RSSI",0);
							// The absolute value is stored, so weaker signals are larger numbers:
							// -85 dBm becomes 85, and RssiManager treats averages above its
							// threshold as out of range.
							rssiManager.AddValue(Math.abs(rssi));
			
							DebugLog.GetInstance().PrintLogD(TAG,"Rssi value = " + rssi);
							DebugLog.GetInstance().PrintLogD(TAG,"Rssi average = " + rssiManager.GetFastAverage());
							// Beeps once per alarm episode, and only if tag beeps are enabled in
							// archivio. beepSent is cleared only when the manager's alarm clears,
							// which requires the average to fall below the hysteresis band.
							if (rssiManager.IsAllarmeOn() && !beepSent) {
								DebugLog.GetInstance().PrintLogD(TAG,"Is allarme " + rssiManager.IsAllarmeOn());
								if (archivio.getMoveBeep()) {
									SendBeep();
								}

								beepSent = true;
							} else if (!rssiManager.IsAllarmeOn()) {
								beepSent = false;
							}
						}
						break;

					case "ACTION_GATT_BUZZ":
						DebugLog.GetInstance().PrintLogD(TAG,"ACTION_GATT_BUZZ");
						break;

					case "ACTION_SHUTDOWN":
						DebugLog.GetInstance().PrintLogD(TAG,"ACTION_SHUTDOWN");
						// Shutdown unregisters every receiver, this one included, from inside its
						// own onReceive, and unbinds the service.
						Shutdown(context);
						break;
				}
			}
		}
	};

	/**
	 * Unregisters the seven receivers and unbinds inside one try block, so an
	 * IllegalArgumentException from one call (receiver not registered or service not bound) skips
	 * the calls after it. The finally block always broadcasts "jobscheduler_chiusura" with
	 * isLogout from the last Stop call.
	 */
	private void Shutdown(Context context) {
		DebugLog.GetInstance().PrintLogD(TAG, "Shutdown");

		try {
			context.unregisterReceiver(bluetoothStateBroadcastReceiver);
			context.unregisterReceiver(gattUpdateReceiver);
			context.unregisterReceiver(scanResultIntentReceiver);
			context.unregisterReceiver(phoneCallBroadcastReceiver);
			context.unregisterReceiver(preAllarmeImmobileBroadcastReceiver);
			context.unregisterReceiver(preAllarmeExitRossaBroadcastReceiver);
			context.unregisterReceiver(speechAvailableBroadcastReceiver);

			context.unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} finally {
			Intent intent = new Intent("jobscheduler_chiusura");
			intent.setPackage(context.getPackageName());
			intent.putExtra("logout", isLogout);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Initializes settings and receivers, then binds with BIND_AUTO_CREATE; scanning starts in
	 * onServiceConnected, not here.
	 */
	public void Start(Context context) {
		InitServiceMoveHelper(context);
		Intent gattServiceIntent = new Intent(context, BluetoothLeMoveService.class);
		context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		DebugLog.GetInstance().PrintLogD(TAG, "Start");
	}

	/**
	 * Cancels any pending rescan first so a scheduled RestartScan cannot fire after Stop. When
	 * connected, it stops polling, may write a final beacon state and queues a SHUTDOWN operation
	 * instead of calling Shutdown directly. Otherwise it shuts down at once.
	 */
	public void Stop(Context context, boolean isLogout) {
		DebugLog.GetInstance().PrintLogD(TAG, "Stop");
		this.isLogout = isLogout;
		
		restartScanHandler.removeCallbacks(runRestartScan);
		if ((bluetoothService != null) && connected ) {
			connected = false;
			RemoveReadingRssiBattery();
			// With AlwaysOn at 0, m_Beacon_State is set to 0 and broadcasting to the fast value
			// before the write. With AlwaysOn set, the tag keeps its current configuration.
			if (variabiliGlobali.AlwaysOn == 0) {
				Log_event.getInstance().insertLogEvent("mOve disconnesso uscita app");
				beaconAllData.Beacon_State.m_Beacon_State = 0;
				beaconAllData.Beacon_State.m_Beacon_Broadcast = variabiliGlobali.BroadcastingFast;
				BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristicByServiceCharacteristicUuid(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, MEEBLUE_Defines.MEEBLUE_MAIN_BEACON_STATE);
				bluetoothService.getCodaOperazioni().insertOperation(characteristic, beaconAllData.Beacon_State.getCombination(), false, BluetoothLeMoveService.OperationGattType.WRITE);
			} else {
				Log_event.getInstance().insertLogEvent("mOve lasciato accesso per AlwaysOn");
			}

			bluetoothService.getCodaOperazioni().insertOperation(null, null, false, BluetoothLeMoveService.OperationGattType.SHUTDOWN);
		} else {
			Shutdown(context);
		}
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		// Casts the binder to the service's LocalBinder, initializes the service and starts the
		// first scan with the service's own Context. A failed initialize leaves bluetoothService
		// set, but no scan is started.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			DebugLog.GetInstance().PrintLogD(TAG, "onServiceConnected");

			bluetoothService = ((BluetoothLeMoveService.LocalBinder) service).getService();
			if (bluetoothService != null) {
				if (!bluetoothService.initialize()) {
					DebugLog.GetInstance().PrintLogD(TAG, "Unable to initialize Bluetooth");
					return;
				}

				// Starts scanning for the device once the service is initialized.
				bluetoothState = bluetoothService.getBluetoothAdapter().isEnabled();					
				// The initial adapter state is read here because bluetoothStateBroadcastReceiver
				// only sees later changes.
				DebugLog.GetInstance().PrintLogD(TAG, "Bluetooth state: " + bluetoothState);
				StartScan(bluetoothService.getContext(), MakeScanFilter());
			}
		}

		// After an unexpected loss of the service, bluetoothService is null, and the methods that
		// dereference it must not run until the service reconnects.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			DebugLog.GetInstance().PrintLogD(TAG, "onServiceDisconnected");
			bluetoothService = null;
		}
	};

	/**
	 * Builds a single filter: by the stored address when it passes the same 17-character test as
	 * the scan receiver, otherwise by the fixed device name so that tags with no stored address
	 * can still be found.
	 */
	private ArrayList<ScanFilter> MakeScanFilter() {
		ArrayList<ScanFilter> scanFilterArrayList = new ArrayList<>();
		ScanFilter.Builder builder = new ScanFilter.Builder();

		if (!(variabiliGlobali.bleMoveAddress.isEmpty() || (variabiliGlobali.bleMoveAddress.equals("null")) || (!(variabiliGlobali.bleMoveAddress.length() == 17)))) {
			builder.setDeviceAddress(variabiliGlobali.bleMoveAddress);
		} else {
			builder.setDeviceName("aZaldetiaMove"); 
		}
		scanFilterArrayList.add(builder.build());
		
		return scanFilterArrayList;
	}

	/**
	 * Stops any running scan first so only one PendingIntent scan is active, then starts a new one
	 * with default ScanSettings and arms runStopScan to end it after ScanBleTimeout ms. Bluetooth
	 * off, a missing scanner or a RuntimeException from the stack each end in a toast with no
	 * retry.
	 */
	private void StartScan(Context context, List<ScanFilter> scanFilterArrayList) {
		try {
			if (bluetoothState) {
				StopScan();

				BluetoothLeScanner bluetoothLeScanner = bluetoothService.getBleScanner();
				if (bluetoothLeScanner != null) {
					DebugLog.GetInstance().PrintLogD(TAG, "Start scanning...");
					ScanSettings.Builder builder = new ScanSettings.Builder();

					bluetoothLeScanner.startScan(scanFilterArrayList, builder.build(), pendingIntent);
					isScanRunning = true;
					stopScanHandler.removeCallbacks(runStopScan);
					stopScanHandler.postDelayed(runStopScan, variabiliGlobali.ScanBleTimeout);
					if (zaldetiaController.getUiInterface() != null) {
						zaldetiaController.getUiInterface().setTAGScanningUI(true);
					}
				} else {
					Toast.makeText(context, R.string.scan_not_available, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.scan_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The flag and the scanning UI are cleared even when the scanner cannot be reached. stopScan
	 * is called only while Bluetooth is on and the service reports a scanner, and an
	 * IllegalStateException from it is logged. With bluetoothState true, it dereferences
	 * bluetoothService.
	 */
	private void StopScan() {
		DebugLog.GetInstance().PrintLogD(TAG, "Stop scanning");
		isScanRunning = false;

		if (zaldetiaController.getUiInterface() != null) {
			zaldetiaController.getUiInterface().setTAGScanningUI(false);
		}

		if (bluetoothState && bluetoothService.isBluetoothLeScannerAvailable()) {
			BluetoothLeScanner bluetoothLeScanner = bluetoothService.getBleScanner();
			
			try {
				bluetoothLeScanner.stopScan(pendingIntent);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs once per login, because the connected guard ignores repeated "success" statuses. It
	 * announces the connection, clears the menu-disconnect flag, starts RSSI and battery polling
	 * and queues a beacon state read, whose READ_BEACON_STATE reply continues with
	 * InitializeBeaconParameters.
	 */
	private void connected_success(Context context) {
		if (!connected) {
			connected = true;

			if (zaldetiaController.getUiInterface() != null) {
				zaldetiaController.getUiInterface().setTAGConnectionUI(true);
			}
			Log_event.getInstance().insertLogEvent("mOve connesso");
			if (zaldetiaController.getMainService() != null) {
				zaldetiaController.getMainService().soundTAGConnesso();
			}
			Toast.makeText(context, context.getString(R.string.tag_connected), Toast.LENGTH_SHORT).show();
			isTastoDisconnect = false;
			if (archivio.getMoveBeep()) {
				SendBeep();
			}
			StartReadingRssi();
			StartReadingBatteryVoltage();
			BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristicByServiceCharacteristicUuid(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, MEEBLUE_Defines.MEEBLUE_MAIN_BEACON_STATE);
			bluetoothService.getCodaOperazioni().insertOperation(characteristic, null, false, BluetoothLeMoveService.OperationGattType.READ);
		}
	}
	
	/**
	 * Queues the fast-broadcast configuration write, then a notification enable for each source
	 * whose global switch is 1, in this order.
	 */
	private void InitializeBeaconParameters() {															
		SetBeaconParameterFastBroadcasting();
		
		if (variabiliGlobali.EnableBleAccel1 == 1) { // Abilito l'accelerometro 1 notification
			EnableAccelerometro1();
		}

		if (variabiliGlobali.EnableBleAccel2 == 1) { // Abilito l'accelerometro 2 notification
			EnableAccelerometro2();
		}

		if (variabiliGlobali.EnableBleButton == 1) { // Abilito il pulsante notification
			EnableButton();
		}
	}

	/**
	 * The first read is queued after 1000 ms, then every ScanBleBatteryPeriod ms while connected;
	 * the characteristic is looked up again on each run.
	 */
	private void StartReadingBatteryVoltage() {
		runVoltage = new Runnable() {
			@Override
			public void run() {
				BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristicByServiceCharacteristicUuid(MEEBLUE_Defines.MEEBLUE_PERIPHERAL_SERVICE, MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BATTERY);
				bluetoothService.getCodaOperazioni().insertOperation(characteristic, null, false, BluetoothLeMoveService.OperationGattType.READ);
				if (connected) {
					startBatteryVoltageHandler.postDelayed(this, variabiliGlobali.ScanBleBatteryPeriod);
				}
			}
		};
		startBatteryVoltageHandler.postDelayed(runVoltage, 1000);
	}

	/**
	 * The first RSSI read comes after 500 ms, then every ScanBleRssiPeriod ms while connected.
	 * readRemoteRssi goes to the BluetoothGatt directly, skipping the operation queue, and is
	 * skipped when no GATT exists.
	 */
	private void StartReadingRssi() {
		runRssi = new Runnable() {
			@Override
			public void run() {
				if (bluetoothService.getBluetoothGatt() != null) {
					bluetoothService.getBluetoothGatt().readRemoteRssi();
				}
				if (connected) {
					startRssiHandler.postDelayed(this, variabiliGlobali.ScanBleRssiPeriod);
				}
			}
		};
		startRssiHandler.postDelayed(runRssi, 500);
	}

	/**
	 * Queues a one-byte write of 1 to the buzzer characteristic; it is also the body of runBeep
	 * for the repeated series.
	 */
	private void SendBeep() {
		BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristicByServiceCharacteristicUuid(MEEBLUE_Defines.MEEBLUE_PERIPHERAL_SERVICE, MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BUZZER);
		byte[] BuzzBleSend = {1};
		bluetoothService.getCodaOperazioni().insertOperation(characteristic, BuzzBleSend, false, BluetoothLeMoveService.OperationGattType.WRITE);
	}

	/**
	 * Each disable and enable pair queues the same NOTIFICATION operation on one characteristic
	 * and differs only in the boolean passed to the queue.
	 */
	private void DisableAccelerometro1() {
		BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristicByServiceCharacteristicUuid(MEEBLUE_Defines.MEEBLUE_ACC_SERVICE, MEEBLUE_Defines.MEEBLUE_MOTION_1ST);
		bluetoothService.getCodaOperazioni().insertOperation(characteristic, null, false, BluetoothLeMoveService.OperationGattType.NOTIFICATION);
		DebugLog.GetInstance().PrintLogD(TAG,"Accel1 disabled");
	}

	private void EnableAccelerometro1() {
		BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristicByServiceCharacteristicUuid(MEEBLUE_Defines.MEEBLUE_ACC_SERVICE, MEEBLUE_Defines.MEEBLUE_MOTION_1ST);
		bluetoothService.getCodaOperazioni().insertOperation(characteristic, null, true, BluetoothLeMoveService.OperationGattType.NOTIFICATION);
		DebugLog.GetInstance().PrintLogD(TAG,"Accel1 enabled");
	}

	private void DisableAccelerometro2() {
		BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristicByServiceCharacteristicUuid(MEEBLUE_Defines.MEEBLUE_ACC_SERVICE, MEEBLUE_Defines.MEEBLUE_MOTION_2ND);
		bluetoothService.getCodaOperazioni().insertOperation(characteristic, null, false, BluetoothLeMoveService.OperationGattType.NOTIFICATION);
		DebugLog.GetInstance().PrintLogD(TAG,"Accel2 disabled");
	}

	private void EnableAccelerometro2() {
		BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristicByServiceCharacteristicUuid(MEEBLUE_Defines.MEEBLUE_ACC_SERVICE, MEEBLUE_Defines.MEEBLUE_MOTION_2ND);
		bluetoothService.getCodaOperazioni().insertOperation(characteristic, null, true, BluetoothLeMoveService.OperationGattType.NOTIFICATION);
		DebugLog.GetInstance().PrintLogD(TAG,"Accel2 enabled");
	}

	private void DisableButton() {
		BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristicByServiceCharacteristicUuid(MEEBLUE_Defines.MEEBLUE_PERIPHERAL_SERVICE, MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BUTTON);
		bluetoothService.getCodaOperazioni().insertOperation(characteristic, null, false, BluetoothLeMoveService.OperationGattType.NOTIFICATION);
		DebugLog.GetInstance().PrintLogD(TAG,"Button disabled");
	}

	private void EnableButton() {
		BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristicByServiceCharacteristicUuid(MEEBLUE_Defines.MEEBLUE_PERIPHERAL_SERVICE, MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BUTTON);
		bluetoothService.getCodaOperazioni().insertOperation(characteristic, null, true, BluetoothLeMoveService.OperationGattType.NOTIFICATION);
		DebugLog.GetInstance().PrintLogD(TAG,"Button enabled");
	}

	/**
	 * Posts the same runBeep 30 times, at 0, 4000, ..., 116000 ms, so the series lasts about two
	 * minutes. A second call before RemoveMultipleBeeps adds 30 more posts, and one
	 * removeCallbacks clears them all.
	 */
	private void SendMultipleBeeps() {
		for (int i = 0; i < 30; i++) {
			handlerBeep.postDelayed(runBeep, i*4000);
		}
	}

	private void RemoveMultipleBeeps() {
		handlerBeep.removeCallbacks(runBeep);
	}
	
	public boolean IsScanRunning() {
		return isScanRunning;
	}

	public boolean IsServiceStarted() {
		return bluetoothService != null;
	}
	
	public boolean IsTAGConnected() {
		return connected;
	}

	/**
	 * True when more than TimeBleImmobile ms have passed since the last motion. For example, with
	 * 60000 and the last motion 61 s ago it returns true; at 59 s it returns false.
	 */
	public boolean IsImmobile() {
		return (((System.currentTimeMillis() - timestampUltimoMovimento) > variabiliGlobali.TimeBleImmobile)? true : false);
	}

	/**
	 * Requires a bound service.
	 */
	public String getMacAddress() {
		return bluetoothService.getMacAddress();
	}
	
	/**
	 * Also the body of runRestartScan; it uses the service Context, so it needs a bound service.
	 */
	public void RestartScan() {
		DebugLog.GetInstance().PrintLogD(TAG,"RestartScan");
		StartScan(bluetoothService.getContext(), MakeScanFilter());
	}

	public void SetBeepPreallarmeImmobile(boolean status) {
		DebugLog.GetInstance().PrintLogD(TAG,"SetBeepPreallarmeImmobile");
		this.isPreallarmeImmobileEnabled = status;
	}
	
	public void SetBeepPreallarmeRossa(boolean status) {
		DebugLog.GetInstance().PrintLogD(TAG,"SetBeepPreallarmeRossa");
		this.isPreallarmeRossaEnabled = status;
	}

	public void SetBeepRing(boolean status) {
		DebugLog.GetInstance().PrintLogD(TAG,"SetBeepRing");
		this.isPhonecallEnabled = status;
	}

	/**
	 * Marks the disconnection as user-driven so AGESIC_MOVE_DISCONNECTED does not rescan. It may
	 * write the final beacon state as Stop does and beeps if enabled, and it queues DISCONNECT
	 * last so the earlier writes are queued ahead of it.
	 */
	public void DisconnectBeacon() {
		isTastoDisconnect = true;
		if (variabiliGlobali.AlwaysOn == 0) {
			beaconAllData.Beacon_State.m_Beacon_State = 0;
			beaconAllData.Beacon_State.m_Beacon_Broadcast = variabiliGlobali.BroadcastingFast;
			BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristicByServiceCharacteristicUuid(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, MEEBLUE_Defines.MEEBLUE_MAIN_BEACON_STATE);
			bluetoothService.getCodaOperazioni().insertOperation(characteristic, beaconAllData.Beacon_State.getCombination(), false, BluetoothLeMoveService.OperationGattType.WRITE);
		}
		if (archivio.getMoveBeep()) {
			SendBeep();
		}

		bluetoothService.getCodaOperazioni().insertOperation(null, null, false, BluetoothLeMoveService.OperationGattType.DISCONNECT);
		Log_event.getInstance().insertLogEvent("mOve disconnesso da menù");
	}

	/**
	 * The slow and fast variants differ only in isFastBroadcasting and the broadcast value. Both
	 * set motion strength to low, m_Connect_State to 0 and m_Beacon_State to 0x81 before the
	 * write.
	 */
	private void SetBeaconParameterSlowBroadcasting() {
		isFastBroadcasting = false;
		beaconAllData.Beacon_State.m_Beacon_Broadcast = variabiliGlobali.BroadcastingSlow;
		beaconAllData.Beacon_State.m_Motion_Strength_One = variabiliGlobali.MDetectLevelLow;
		beaconAllData.Beacon_State.m_Motion_Strength_Two = variabiliGlobali.MDetectLevelLow;
		beaconAllData.Beacon_State.m_Connect_State = 0;
		beaconAllData.Beacon_State.m_Beacon_State = 0x81;
		beaconAllData.Beacon_State.Low_Power_Enable = variabiliGlobali.LowPowerEnabled;
		beaconAllData.Beacon_State.m_Trigger_Mode_Adv_Time = variabiliGlobali.TModeAdvTime;
		BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristicByServiceCharacteristicUuid(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, MEEBLUE_Defines.MEEBLUE_MAIN_BEACON_STATE);
		bluetoothService.getCodaOperazioni().insertOperation(characteristic, beaconAllData.Beacon_State.getCombination(), false, BluetoothLeMoveService.OperationGattType.WRITE);
		DebugLog.GetInstance().PrintLogD(TAG,"SetBeaconParameterSlowBroadcasting");
	}

	private void SetBeaconParameterFastBroadcasting() {
		isFastBroadcasting = true;
		beaconAllData.Beacon_State.m_Beacon_Broadcast = variabiliGlobali.BroadcastingFast;
		beaconAllData.Beacon_State.m_Motion_Strength_One = variabiliGlobali.MDetectLevelLow;
		beaconAllData.Beacon_State.m_Motion_Strength_Two = variabiliGlobali.MDetectLevelLow;
		beaconAllData.Beacon_State.m_Connect_State = 0;
		beaconAllData.Beacon_State.m_Beacon_State = 0x81;
		beaconAllData.Beacon_State.Low_Power_Enable = variabiliGlobali.LowPowerEnabled;
		beaconAllData.Beacon_State.m_Trigger_Mode_Adv_Time = variabiliGlobali.TModeAdvTime;
		BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristicByServiceCharacteristicUuid(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, MEEBLUE_Defines.MEEBLUE_MAIN_BEACON_STATE);
		bluetoothService.getCodaOperazioni().insertOperation(characteristic, beaconAllData.Beacon_State.getCombination(), false, BluetoothLeMoveService.OperationGattType.WRITE);
		DebugLog.GetInstance().PrintLogD(TAG,"SetBeaconParameterFastBroadcasting");
	}

	/**
	 * Keeps fast broadcasting and switches both motion strengths between the high and low levels
	 * from VariabiliGlobali. Every prealarm ON or OFF, and every motion during an immobility
	 * prealarm, comes through here.
	 */
	private void SetBeaconParameterSensibility(boolean sensibility) {
		beaconAllData.Beacon_State.m_Beacon_Broadcast = variabiliGlobali.BroadcastingFast;
		if (sensibility) {
			beaconAllData.Beacon_State.m_Motion_Strength_One = variabiliGlobali.MDetectLevelHight;
			beaconAllData.Beacon_State.m_Motion_Strength_Two = variabiliGlobali.MDetectLevelHight;
		} else {
			beaconAllData.Beacon_State.m_Motion_Strength_One = variabiliGlobali.MDetectLevelLow;
			beaconAllData.Beacon_State.m_Motion_Strength_Two = variabiliGlobali.MDetectLevelLow;
		}
		beaconAllData.Beacon_State.m_Connect_State = 0;
		beaconAllData.Beacon_State.m_Beacon_State = 0x81;
		beaconAllData.Beacon_State.Low_Power_Enable = variabiliGlobali.LowPowerEnabled;
		beaconAllData.Beacon_State.m_Trigger_Mode_Adv_Time = variabiliGlobali.TModeAdvTime;
		BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristicByServiceCharacteristicUuid(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, MEEBLUE_Defines.MEEBLUE_MAIN_BEACON_STATE);
		bluetoothService.getCodaOperazioni().insertOperation(characteristic, beaconAllData.Beacon_State.getCombination(), false, BluetoothLeMoveService.OperationGattType.WRITE);
		DebugLog.GetInstance().PrintLogD(TAG,"SetBeaconParameterSensibility");
	}

	/**
	 * Cancels only pending posts. A poll already running still finishes, but connected is false by
	 * then in every caller, so it does not reschedule.
	 */
	private void RemoveReadingRssiBattery() {
		startRssiHandler.removeCallbacks(runRssi);
		startBatteryVoltageHandler.removeCallbacks(runVoltage);
		DebugLog.GetInstance().PrintLogD(TAG,"RemoveReadingRssiBattery");
	}

	/**
	 * Keeps the last NUM_MAX_ELEMENTI absolute RSSI values and raises an alarm after repeated
	 * out-of-range averages, with a hysteresis band that must be crossed to clear it.
	 */
	private class RssiManager {
		final int NUM_MAX_ELEMENTI = 10;
		final int NUM_MAX_OUT_OF_RANGE = 3;
		ArrayList<Integer> buffer = new ArrayList<Integer>();
		boolean[] outOfRange = {false,false,false};
		boolean allarme = false;
		VariabiliGlobali variabiliGlobali;
		int SOGLIA, SOGLIA_ISTERESI, K_PESO_POS;

		public RssiManager() {
			variabiliGlobali = VariabiliGlobali.getVariabiliGlobali();
			SOGLIA = variabiliGlobali.SogliaBleRssiBeep;
			SOGLIA_ISTERESI = variabiliGlobali.SogliaBleRssiIsteresi;
			K_PESO_POS = variabiliGlobali.PesoAverage;
		}

		/**
		 * Sliding window: once 10 values are held, the oldest is dropped before appending. Because
		 * a value is always added first, the averages never see an empty buffer from this path.
		 */
		public void AddValue(int value) {
			if (buffer.size() < NUM_MAX_ELEMENTI) {
				buffer.add(value);
			} else {
				buffer.remove(0);
				buffer.add(value);
			}
			CalculateOutOfRange();
		}

		/**
		 * The first three averages above SOGLIA fill the three slots; the fourth in a row finds no
		 * free slot and sets allarme. Below SOGLIA - SOGLIA_ISTERESI both the slots and the alarm
		 * reset; inside the band only the slots clear, so an alarm holds. For example, with SOGLIA
		 * 80 and band 5, an average of 78 keeps the alarm and 74 clears it.
		 */
		private void CalculateOutOfRange() {
			int currentValue = 0;
			if (variabiliGlobali.FastAverage ==1) {
				currentValue = GetFastAverage();
			} else {
				currentValue = GetSlowAverage();
			}
			
			if (currentValue > SOGLIA) {
				boolean sent = false;
				for (int i = 0; i < NUM_MAX_OUT_OF_RANGE; i++) {
					if (!outOfRange[i]) {
						outOfRange[i] = true;
						sent = true;
						break;
					}
				}
				DebugLog.GetInstance().PrintLogD(TAG,"OutOfRange:" + outOfRange[0] + ":" + outOfRange[1] + ":" + outOfRange[2] );
				if (!sent) {
					allarme = true;
				}
			} else if (currentValue < (SOGLIA - SOGLIA_ISTERESI)) {
				ResetOutOfRange();
			} else {
				outOfRange = new boolean[]{false,false,false};
			}
		}

		public void ResetBuffer() {
			buffer = new ArrayList<Integer>();
		}

		public void ResetOutOfRange() {
			outOfRange = new boolean[]{false,false,false};
			allarme = false;
		}

		/**
		 * Exponential weights K_PESO_POS^i, so with K above 1 newer values count more. For
		 * example, with K=2 and buffer 60,70,80 the weights are 1,2,4, the sum is 520 and the
		 * total weight 7, giving 74 after integer division. A single value is returned as it is.
		 */
		private int GetFastAverage() {
			int sum = 0;
			int k = 0;
			int avg = (buffer.size() > 1) ? 0 : buffer.get(0);

			if (buffer.size() > 1) {
				for (double i = 0; i < buffer.size(); i++) {
					double p = Math.pow(K_PESO_POS, i);
					sum += buffer.get((int) i) * p;
					k += p;
				}
				avg = sum/k;
			}
			return avg;
		}

		/**
		 * Linear weights K_PESO_POS*i, so the oldest value gets weight 0. With K=2 and buffer
		 * 60,70,80 the weights are 0,2,4, the sum is 460 and the total weight 6, giving 76.
		 */
		private int GetSlowAverage() {
			int sum = 0;
			int k = 0;
			int avg = (buffer.size() > 1) ? 0 : buffer.get(0);

			if (buffer.size() > 1) {
				for (int i = 0; i < buffer.size(); i++) {
					int p = K_PESO_POS * i;
					sum += buffer.get(i) * p;
					k += p;
				}
				avg = sum/k;
			}
			return avg;
		}

		/**
		 * Stays true until ResetOutOfRange, which runs on disconnection or when the average drops
		 * below the hysteresis band.
		 */
		public boolean IsAllarmeOn() {
			return allarme;
		}
	}
}
