package zaldetia.packages;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class MyAppWidget extends AppWidgetProvider {

    /**
     * All state is static because Android creates a new provider instance for each broadcast. One
     * handler, one RemoteViews and one set of flags serve every widget id.
     */
    static Handler handler = null;
    /**
     * Read and cleared by startAttivazione: when true, the next update shows "Alarm sent" and
     * resets it.
     */
    public static boolean alarmSent;

    /**
     * Becomes true on the first update that finds stato true; from then on every update goes
     * straight to startAttivazione.
     */
    private static boolean widgetInizializzato;

    static Runnable runnableOpenLock, runnableAlarmSent;

    private static final SparseArray<CountDownTimer> countDownTimersOpenLock = new SparseArray<>();

    private static PendingIntent clickPendingIntentLock, pendingIntentSend;

    private static boolean attivazioneInCorso;

    /**
     * The single RemoteViews used for every widget id. It is first set together with
     * widgetInizializzato, and startAttivazione rebuilds it on each draw.
     */
    static RemoteViews widgetView;

    public static boolean isWidgetInizializzato() {
        return widgetInizializzato;
    }

    /**
     * Resizing and other option changes redraw through the same path as a regular update.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        updateAppWidget(context, appWidgetManager, appWidgetId);

    }

    /**
     * Runs for every provider instance; the null check on handler limits the reset of the flags to
     * the first instance in the process.
     */
    public MyAppWidget() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            widgetInizializzato = false;
            alarmSent = false;
        }
    }

    /**
     * The first call with stato true draws the activation layout and, 5 s later, the unlock
     * button. With stato false on the first call nothing is drawn and the widget stays
     * uninitialized until an update finds stato true.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Leggi il valore della variabile "stato" (stato) dalle SharedPreferences

        SharedPreferences sharedPreferences = context.getSharedPreferences("zaldetia", Context.MODE_PRIVATE);
        // A missing "stato" key counts as inactive.
        boolean stato = sharedPreferences.getBoolean("stato", false);

        if (!widgetInizializzato) {

            // Il Widget non è ancora stato inizializzato
            if (stato) {

                // Istanza il Layout del Widget
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.my_app_widget);

                // Crea un Intent che specifica l'azione desiderata
                Intent clickIntent = new Intent(context, ClickIntentService.class);
                clickIntent.setAction("ZALDETIA_ACTION_CLICK_INTENT"); // Imposta un'azione personalizzata
                clickIntent.putExtra("action", "zaldetia.packages.unlock"); // Aggiungi un parametro "action" con il valore "zaldetia.packages.unlock"
                clickIntent.setPackage(context.getPackageName()); // Specifica il pacchetto per l'intenzione

                // Crea un PendingIntent con il ClickIntentService appena creato
                int flags;
                // From API 31 (S) a PendingIntent must declare its mutability, hence
                // FLAG_IMMUTABLE there.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    flags = PendingIntent.FLAG_IMMUTABLE;
                } else {
                    flags = PendingIntent.FLAG_UPDATE_CURRENT;
                }
                // The two intents differ only by the "action" extra, and extras are ignored when
                // PendingIntents are matched, so request codes 0 and 1 keep them separate.
                PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, flags);
                clickPendingIntentLock = clickPendingIntent;

                // Assegna il PendingIntent alla vista del widget
                views.setOnClickPendingIntent(R.id.btnLock, clickPendingIntent);

                // Crea l'intento per inviare il "Zaldetia"
                Intent btnIntent = new Intent(context, ClickIntentService.class);
                btnIntent.setAction("ZALDETIA_ACTION_CLICK_INTENT"); // Imposta un'azione personalizzata
                btnIntent.putExtra("action", "zaldetia.packages.btnclick");
                btnIntent.setPackage(context.getPackageName()); // Specifica il pacchetto per l'intenzione
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    flags = PendingIntent.FLAG_IMMUTABLE;
                } else {
                    flags = PendingIntent.FLAG_UPDATE_CURRENT;
                }
                PendingIntent pendingIntentBtn = PendingIntent.getBroadcast(context, 1, btnIntent, flags);
                pendingIntentSend = pendingIntentBtn;

                // Aggiungi l'intento all'evento click del pulsante sendButton
                views.setOnClickPendingIntent(R.id.btnSend, pendingIntentBtn);

                // Aggiorna il widget

                views.setViewVisibility(R.id.progressBarWidget, View.VISIBLE);
                views.setViewVisibility(R.id.btnLock, View.INVISIBLE);

                views.setViewVisibility(R.id.btnSend, View.INVISIBLE);
                views.setViewVisibility(R.id.textView, View.VISIBLE);
                views.setViewVisibility(R.id.countDown, View.INVISIBLE);

                views.setTextViewText(R.id.textView, "Widget activation...");

                appWidgetManager.updateAppWidget(appWidgetId, views);

                widgetView = views;
                // Set before the delayed runnable runs, so updates arriving during the 5 s delay
                // already go through startAttivazione with this view.
                widgetInizializzato = true;
                attivazioneInCorso = true;

                // Dopo 5 secondi mostra il bottone di sblocco e predisponi il Layout in funzione dello stato
                // Crea un Runnable che verrà eseguito dopo il ritardo di 5 secondi
                Runnable runnable = () -> {
                    attivazioneInCorso = false;
                    widgetView.setViewVisibility(R.id.progressBarWidget, View.INVISIBLE);
                    widgetView.setTextViewText(R.id.textView, "Press to unlock");
                    widgetView.setViewVisibility(R.id.btnLock, View.VISIBLE);
                    appWidgetManager.updateAppWidget(appWidgetId, widgetView);

                    startAttivazione(context, appWidgetManager, appWidgetId, sharedPreferences.getBoolean("stato", false));

                };

                // Posticipa l'esecuzione del Runnable in modo non bloccante
                handler.postDelayed(runnable, 5000); // 5000 millisekunden = 5 secondi
            }
        } else {

            // Predisponi il Layout del Widget con i valori correnti di stato o in fase di attivazione o in funzionamento
            startAttivazione(context, appWidgetManager, appWidgetId, stato);

        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {

            updateAppWidget(context, appWidgetManager, appWidgetId);

        }
    }

    /**
     * Requires widgetView to be set. Draws one of four states: inactive (red), alarm just sent,
     * locked, or unlocked with a 5 s countdown.
     */
    static void startAttivazione(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean stato) {

        // A fresh RemoteViews on each draw keeps its action list from growing.
        widgetView = new RemoteViews(context.getPackageName(), R.layout.my_app_widget);
        widgetView.setOnClickPendingIntent(R.id.btnLock, clickPendingIntentLock);
        widgetView.setOnClickPendingIntent(R.id.btnSend, pendingIntentSend);
        widgetView.setViewVisibility(R.id.progressBarWidget, attivazioneInCorso ? View.VISIBLE : View.INVISIBLE);
        widgetView.setViewVisibility(R.id.btnLock, attivazioneInCorso ? View.INVISIBLE : View.VISIBLE);

        if (stato) { // Widget attivo

            // zaldetia circle deve essere verde

            widgetView.setInt(R.id.imegeZaldetiaStatus, "setBackgroundResource", R.drawable.widget_circle_green);

            if (alarmSent == false) { // Nessun allarme inviato

                // The lock flag lives in its own "lock" preferences file; a missing value counts
                // as locked.
                boolean bloccato = context.getSharedPreferences("lock", Context.MODE_PRIVATE).getBoolean("stato", true);

                if (bloccato == true) {

                    widgetView.setImageViewResource(R.id.btnLock, R.drawable.agesic_lock);

                    widgetView.setTextViewText(R.id.textView, "Press to unlock");

                    widgetView.setViewVisibility(R.id.textView, View.VISIBLE);
                    widgetView.setViewVisibility(R.id.countDown, View.INVISIBLE);
                    widgetView.setViewVisibility(R.id.btnSend, View.INVISIBLE);

                    appWidgetManager.updateAppWidget(appWidgetId, widgetView);

                } else {

                    widgetView.setImageViewResource(R.id.btnLock, R.drawable.agesic_unlock);

                    widgetView.setViewVisibility(R.id.btnSend, View.VISIBLE);
                    appWidgetManager.updateAppWidget(appWidgetId, widgetView);

                    // Runnable che mostra il conto alla rovescia di sblocco
                    runnableOpenLock = () -> {

                        widgetView.setViewVisibility(R.id.textView, View.INVISIBLE);
                        widgetView.setViewVisibility(R.id.countDown, View.VISIBLE);

                        appWidgetManager.updateAppWidget(appWidgetId, widgetView);

                        // Crea un nuovo CountDownTimer con una durata di 5 secondi (5000 millisecondi) e un intervallo di tick di 1 secondo (1000 millisecondi)
                        if (countDownTimersOpenLock.get(appWidgetId) != null) {
                            countDownTimersOpenLock.get(appWidgetId).cancel();
                        }
                        CountDownTimer countDownTimer = new CountDownTimer(5000, 1000) {

                            // Questo metodo viene chiamato ad ogni intervallo di tick (1 secondo)
                            public void onTick(long millisUntilFinished) {

                                // Aggiorna il testo della TextView con il tempo rimanente in secondi
                                widgetView.setTextViewText(R.id.countDown, millisUntilFinished / 1000 + " sec");
                                appWidgetManager.updateAppWidget(appWidgetId, widgetView);
                            }

                            // Questo metodo viene chiamato quando il timer raggiunge la fine
                            public void onFinish() {

                                // Aggiorna il testo della TextView quando il timer è terminato
                                widgetView.setViewVisibility(R.id.btnSend, View.INVISIBLE);
                                widgetView.setViewVisibility(R.id.textView, View.VISIBLE);
                                widgetView.setViewVisibility(R.id.countDown, View.INVISIBLE);
                                widgetView.setTextViewText(R.id.textView, "Press to unlock");
                                widgetView.setImageViewResource(R.id.btnLock, R.drawable.agesic_lock);
                                appWidgetManager.updateAppWidget(appWidgetId, widgetView);
                                // commit writes synchronously, so the next read of the lock
                                // preference already sees locked.
                                context.getSharedPreferences("lock", Context.MODE_PRIVATE).edit().putBoolean("stato", true).commit();

                            }
                        };

                        // Avvia il CountDownTimer
                        countDownTimer.start();
                        countDownTimersOpenLock.put(appWidgetId, countDownTimer);

                    };

                    // Esegui il Runnable in modo non bloccante
                    handler.post(runnableOpenLock);

                }
            }
            else {

                // Consumes the flag so the following update goes back to the lock/unlock branch.
                alarmSent = false;

                widgetView.setViewVisibility(R.id.textView, View.VISIBLE);
                widgetView.setViewVisibility(R.id.countDown, View.INVISIBLE);

                widgetView.setImageViewResource(R.id.btnLock, R.drawable.agesic_lock);
                widgetView.setTextViewText(R.id.textView, "Alarm sent");

                widgetView.setViewVisibility(R.id.btnSend, View.INVISIBLE);

                appWidgetManager.updateAppWidget(appWidgetId, widgetView);

                // Removes the countdown runnable only if it has not run yet; a CountDownTimer it
                // already started keeps running.
                handler.removeCallbacks(runnableOpenLock);

                // Esecuzione del Runnable dopo 3 secondi
                runnableAlarmSent = () -> {
                    widgetView.setTextViewText(R.id.textView, "Press to unlock");
                    appWidgetManager.updateAppWidget(appWidgetId, widgetView);
                };

                // Posticipa l'esecuzione del Runnable in modo non bloccante
                handler.postDelayed(runnableAlarmSent, 3000); // 3000 millisecondi = 3 secondi

            }
        }
        else { // Widget spento

            // Inactive: red status circle, locked icon, send button and countdown hidden.
            widgetView.setInt(R.id.imegeZaldetiaStatus, "setBackgroundResource", R.drawable.widget_circle_red);

            widgetView.setImageViewResource(R.id.btnLock, R.drawable.agesic_lock);
            widgetView.setTextViewText(R.id.textView, "Widget not active");
            widgetView.setViewVisibility(R.id.textView, View.VISIBLE);
            widgetView.setViewVisibility(R.id.countDown, View.INVISIBLE);
            widgetView.setViewVisibility(R.id.btnSend, View.INVISIBLE);
            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
