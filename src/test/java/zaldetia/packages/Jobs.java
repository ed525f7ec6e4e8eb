package zaldetia.packages;


import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.os.Bundle;
import android.os.PersistableBundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs a pending job as JobScheduler would: its JobService built and started with the job's extras. */
public final class Jobs {

    public static JobInfo pending(int id) {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getPendingJob(id);
    }

    /** Starts pending job id (removed from the queue first, as the system does); returns onStartJob's answer. */
    @SuppressWarnings("unchecked")
    public static boolean run(int id) throws Exception {
        JobInfo info = pending(id);
        if (info == null) throw new AssertionError("job " + id + " not pending");
        RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).cancel(id);
        Class<? extends JobService> c = (Class<? extends JobService>) Class.forName(info.getService().getClassName());
        JobService service = Robolectric.buildService(c).create().get();
        JobParameters params = JobParameters.class.getConstructor(android.os.IBinder.class, String.class, int.class, PersistableBundle.class,
                Bundle.class, android.content.ClipData.class, int.class, boolean.class, boolean.class, boolean.class,
                android.net.Uri[].class, String[].class, android.net.Network.class)
                .newInstance(null, null, id, info.getExtras(), info.getTransientExtras(), null, 0, false, false, false, null, null, null);
        return service.onStartJob(params);
    }
}
