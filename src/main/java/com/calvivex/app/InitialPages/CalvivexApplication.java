package com.calvivex.app.InitialPages;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;

import com.calvivex.app.NetworkState.NetworkSchedulerService;

/**
 * The app's Application: holds what the screens share for the app's lifetime.
 */
public class CalvivexApplication extends Application {
    public static CalvivexApplication instance;
    /** the job that sends the outbox when the network returns (NetworkSchedulerService) */
    public static final int NETWORK_JOB_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        JobInfo networkJob = new JobInfo.Builder(NETWORK_JOB_ID, new ComponentName(this, NetworkSchedulerService.class))
                .setOverrideDeadline(0)
                .build();
        ((JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).schedule(networkJob);
    }
}
