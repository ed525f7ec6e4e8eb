/*
 * Watches screen on/off and close-system-dialogs broadcasts and forwards them to a single listener
 * through a lazily created shared instance. setOnHomePressedListener creates the inner receiver,
 * startWatch registers it with the stored context, and stopWatch unregisters it and discards it.
 * After a successful stopWatch, the listener must be set again before startWatch can register
 * anything. The listener is read at each broadcast, so replacing it takes effect without
 * re-registering.
 */
package it.zaldetia.gesiccontroller.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class CheckAppState {
	protected static final String LOGTAG = "CHECK_APP_STATE";
	public Context contesto;
	private static CheckAppState instance=null;
	private OnHomePressedListener mListener;
	private InnerRecevier mRecevier;
	private IntentFilter mFilter;
	/**
	 * Guards against registering the same receiver twice when startWatch is called repeatedly.
	 */
	private boolean receiverRegistered = false;
	/**
	 * The context passed on the first call is kept for the life of the instance, and contexts
	 * passed on later calls are ignored.
	 */
	public static CheckAppState getInstance(Context ctx) {
		if (instance == null) {
			instance = new CheckAppState(ctx);
		}
		return instance;
	}
	private CheckAppState(Context ctx){
		contesto=ctx;
	}
	public void setOnHomePressedListener(OnHomePressedListener listener){
		mListener =listener;
		// A receiver is created only when none exists. startWatch registers only when a receiver
		// exists, so this must be called before it.
		if(mRecevier==null){
			mRecevier = new InnerRecevier();
		}
	}
	public interface OnHomePressedListener{
		public void onHomePressed();
		public void onHomeLongPressed();
		public void screenOn();
		public void screenOff();
		public void setInterface();
		
	}
	/**
	 * A fresh filter with three actions is built on every call. Registration happens only when a
	 * receiver exists and is not already registered, so repeated calls register it once.
	 */
	public void startWatch(){
		mFilter = new IntentFilter();
		mFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		mFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mFilter.addAction(Intent.ACTION_SCREEN_ON);
		if(mRecevier!=null){
			if(!receiverRegistered){
				receiverRegistered = true;
			contesto.registerReceiver(mRecevier, mFilter);
			}
		}
	}
	/**
	 * On success the receiver is dropped and the flag cleared. If unregistering throws
	 * IllegalArgumentException, the error is only logged and both the receiver and the flag keep
	 * their values.
	 */
	public void stopWatch(){
		if(mRecevier!=null){
			try{
				contesto.unregisterReceiver(mRecevier);
				mRecevier = null;
				receiverRegistered = false;}catch(IllegalArgumentException e){
					DebugLog.GetInstance().PrintLogD(LOGTAG,"Errore ricevitore "+e);
				}
		}
	}
	/**
	 * Maps a screen off to screenOff and a screen on to screenOn. A dialog close with reason
	 * "homekey" goes to onHomePressed, and one with "recentapps" goes to onHomeLongPressed. Other
	 * reasons are only logged.
	 */
	class InnerRecevier extends BroadcastReceiver{
		final String SYSTEM_DIALOG_REASON_KEY ="reason";
		final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS="globalactions";
		final String SYSTEM_DIALOG_REASON_RECENT_APPS="recentapps";
		final String SYSTEM_DIALOG_REASON_HOME_KEY ="homekey";
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(Intent.ACTION_SCREEN_OFF)){
				DebugLog.GetInstance().PrintLogD(LOGTAG,"action:"+action +",screen off");
				if(mListener!=null){
					mListener.screenOff();
				}
			}else if(intent.getAction().equals("android.intent.action.SCREEN_ON")){
				DebugLog.GetInstance().PrintLogD(LOGTAG,"android.intent.action.SCREEN_ON");
				if(mListener!=null){
					mListener.screenOn();
				}

			}else if(intent.getAction().equals("android.intent.action.USER_BACKGROUND")){
				DebugLog.GetInstance().PrintLogD(LOGTAG,"android.intent.action.USER_BACKGROUND");

			}else if(intent.getAction().equals("android.intent.action.USER_FOREGROUND")){
				DebugLog.GetInstance().PrintLogD(LOGTAG,"android.intent.action.USER_FOREGROUND");
			}else if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
				
				// When the reason extra is absent, nothing is logged or forwarded.
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if(reason != null){
					DebugLog.GetInstance().PrintLogD(LOGTAG,"action:"+action+",reason:"+reason);
					if(mListener!=null){
						if(reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)){
							mListener.onHomePressed();
						}else if(reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)){
							mListener.onHomeLongPressed();
						}
					}
				}
			}
		}
	}
}
