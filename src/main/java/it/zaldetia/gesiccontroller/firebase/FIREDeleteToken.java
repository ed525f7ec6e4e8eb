/*
 * Runs as a scheduled job that uploads the stored push token again, switches the messaging
 * library's auto-init on, and leaves the device on the push topic named in resources. It first
 * queues an upload of the stored token through FIREHelper when one exists. It then unsubscribes
 * from the other topics listed beside the configured one and subscribes to the configured topic,
 * logging the result asynchronously. All the work goes to other jobs or to asynchronous messaging
 * tasks, so the job reports itself finished at once.
 */
package it.zaldetia.gesiccontroller.firebase;

import android.app.job.JobParameters;
import android.app.job.JobService;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import it.zaldetia.gesiccontroller.R;
import it.zaldetia.gesiccontroller.log.DebugLog;

public class FIREDeleteToken extends JobService
{
    final String TAG = FIREDeleteToken.class.getSimpleName() ;

    /**
     * @return if true -> job is still runnung, false -> job is finished
     */
    @Override
    public boolean onStartJob(JobParameters params)
    {

        // Any exception here is only printed, and the job still returns false, so it is not
        // rescheduled.
        try
        {
            // Send the currently stored token to the remote database
            FIREHelper helper = FIREHelper.getInstance();
            String tok;
            tok = helper.getRegid();
            DebugLog.GetInstance().PrintLogD(TAG, "Token before deletion: " + tok);
            // A null or empty stored token skips the upload job, so nothing is sent until a token
            // has been saved.
            if (tok != null && ! tok.isEmpty())
                helper.SendTokenToRemoteDatabase( getApplicationContext(), tok);

            // With auto-init on, the messaging library generates and refreshes tokens by itself;
            // it is switched on here only if it was off.
            if (!FirebaseMessaging.getInstance().isAutoInitEnabled())
            {
                FirebaseMessaging.getInstance().setAutoInitEnabled(true); // enable autoinit
            }

            // Unsubscribe from topic before to subscribe

            switch (getString( R.string.topic_firebase )) {

                // Each known case leaves the device on the configured topic alone; a resource
                // value that matches no case skips every unsubscribe but still subscribes below.
                case "AGESIC-CLASSIC":
                {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("AGESICDEV");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("AGESICSNAM");
                    break;
                }

                case "AGESICSNAM":
                {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("AGESICDEV");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("AGESIC-CLASSIC");
                    break;
                }

                case "AGESICDEV":
                {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("AGESICSNAM");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("AGESIC-CLASSIC");
                    break;
                }
            }

            // Subscribing completes asynchronously, often after the job has already returned; the
            // listener only logs success or failure and does not retry.
            FirebaseMessaging.getInstance().subscribeToTopic( getString(R.string.topic_firebase)).addOnCompleteListener(new OnCompleteListener<Void>() {

                @Override
                public void onComplete(@NonNull Task<Void> task)
                {
                    String msg = getString( R.string.sottoscrizione_canale_firebase_success );
                    if (!task.isSuccessful()) msg = getString( R.string.sottoscrizione_canale_firebase_failure);
                    DebugLog.GetInstance().PrintLogD( TAG, msg );
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // We don't need to run in bg so return false
        return false;
    }

    /**
     * Returning false tells the system not to reschedule the job if it is stopped early; nothing
     * is left running to cancel.
     */
    @Override
    public boolean onStopJob(JobParameters params)
    {
        return false;
    }
}
