/*
 * Handles taps coming from the home-screen widget. The choice is carried in an "action" extra, not
 * in the intent action. An unlock request stores false under "stato" in the "lock" preferences. A
 * button click asks the main service to send a manual alarm and stores true. In both cases every
 * MyAppWidget instance is then redrawn.
 */
package zaldetia.packages;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import it.zaldetia.gesiccontroller.ZaldetiaController;

public class ClickIntentService extends BroadcastReceiver {

    public static final String ACTION_UNLOCK = "zaldetia.packages.unlock";
    public static final String BUTTON_CLICK = "zaldetia.packages.btnclick";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without the extra, and extras with any other value, are ignored.
        if (intent == null || !intent.hasExtra("action")) {
            return;
        }

        String action = intent.getStringExtra("action");
        if (ACTION_UNLOCK.equals(action)) {
            handleClick(context);
        } else if (BUTTON_CLICK.equals(action)) {
            handleButtonClick(context);
        }
    }

    private void handleClick(Context context) {
        // commit writes synchronously, so the new value is saved before the widgets are redrawn
        // below.
        SharedPreferences.Editor editor = context.getSharedPreferences("lock", Context.MODE_PRIVATE).edit();
        editor.putBoolean("stato",false).commit();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyAppWidget.class));
        for (int appWidgetId : appWidgetIds) {
            MyAppWidget.updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    private void handleButtonClick(Context context) {

        // The main service is checked for null when the runnable runs on MyAppWidget's handler,
        // not when it is posted; if there is none, no alarm is sent.
        Runnable runnable = () -> {
            if(ZaldetiaController.getInstance().getMainService()!=null)
            {
                ZaldetiaController.getInstance().getMainService().sendManualAlarm();
            }
        };
        // The alarmSent flag and the locked state are set right after posting, whether or not the
        // service ends up sending the alarm.
        MyAppWidget.handler.post(runnable);
        MyAppWidget.alarmSent = true;
        SharedPreferences.Editor editor = context.getSharedPreferences("lock", Context.MODE_PRIVATE).edit();
        editor.putBoolean("stato",true).commit();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyAppWidget.class));
        for (int appWidgetId : appWidgetIds) {
            MyAppWidget.updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
