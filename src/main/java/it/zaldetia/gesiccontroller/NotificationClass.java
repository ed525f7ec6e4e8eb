/*
 * Single shared holder for one status notification with fixed id 1, replaced in place by
 * updateNotification and cancelled by removeNotification. Both act only once notificationManager
 * is non-null; updating also reuses builder, so builder must be set whenever the manager is.
 */
package it.zaldetia.gesiccontroller;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class NotificationClass {

    final String NOTIFICATION_CHANNEL_ID="1001";

    final int NOTIFICA_ID=1;
    private static NotificationClass instance;
    private NotificationCompat.Builder builder;
    private Context contesto;
    private int icona;
    private Class classe;
    private NotificationManager notificationManager;
    private Boolean running=true;

    private NotificationClass() {
    }

    public static NotificationClass getInstance() {
        if (instance == null) {
            instance = new NotificationClass();
        }
        return instance;
    }

    public void create(final Context context, final Class cls, final int drawableId){

    }

    public void updateNotification(String text){
        // Without a manager the text update is skipped silently.
        if(notificationManager!=null) {
            builder.setContentText(text);
            notificationManager.notify(NOTIFICA_ID, builder.build());
        }
    }

    public void removeNotification(){
        if(notificationManager!=null) {
            notificationManager.cancel(NOTIFICA_ID);
        }
    }

}
