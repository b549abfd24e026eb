package com.calvivex.app.BackgroundBatchedUpdates;

import android.app.job.JobParameters;

public class MyLocationJobService extends android.app.job.JobService {


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Returning false reports that no work is still running, so the job ends here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks the system to reschedule the job when it is stopped.
        return true;
    }
}
