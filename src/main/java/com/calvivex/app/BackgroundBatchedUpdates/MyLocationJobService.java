package com.calvivex.app.BackgroundBatchedUpdates;

import android.app.job.JobParameters;

public class MyLocationJobService extends android.app.job.JobService {


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Returning true keeps the job counted as running until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks the system to reschedule the job when it is stopped.
        return true;
    }
}
