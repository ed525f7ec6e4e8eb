/*
 * Starts the application by installing MultiDex support in onCreate, with one debug log line
 * before the install and one after.
 */
package zaldetia.packages;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import it.zaldetia.gesiccontroller.log.DebugLog;

public class ZaldetiaApplication extends MultiDexApplication {
    private final String TAG = "APPLICATION";
    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.GetInstance().PrintLogD(TAG,"#MCO VIA!!" );
        MultiDex.install(this);
        DebugLog.GetInstance().PrintLogD(TAG, "Sono partita" );
    }
}
