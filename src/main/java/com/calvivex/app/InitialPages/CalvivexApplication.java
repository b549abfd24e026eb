/*
 * Sets up app-wide state when the process starts. The instance initializer creates the chat client
 * holder and both memory caches while the object is being built, before onCreate runs. onCreate
 * then publishes the static instance, schedules the network job and opens the Sugar database.
 */
package com.calvivex.app.InitialPages;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;

import com.calvivex.app.NetworkState.NetworkSchedulerService;

import app.chat.handlers.PageCacheHolder;
import app.chat.handlers.StringByteLruCache;
import app.chat.handlers.client.ChatClientHolder;
import app.chat.message.BitmapLruCache;
import app.chat.message.ImageCache;

import com.orm.SugarContext;

/**
 * The app's Application: holds what the screens share for the app's lifetime.
 */
public class CalvivexApplication extends Application {
    /**
     * Set in onCreate, so it is null until the Application has been created.
     */
    public static CalvivexApplication instance;
    /** the job that sends the outbox when the network returns (NetworkSchedulerService) */
    public static final int NETWORK_JOB_ID = 1;

    // chat
    public ChatClientHolder chatClientHolder = new ChatClientHolder(this);

    {
        // The chat list's page cache, and the chat images by media sid (sized in KiB).
        PageCacheHolder.cache = new StringByteLruCache(1024);
        // One eighth of the heap limit, in KiB: a 256 MiB limit gives 268435456 / 1024 / 8 = 32768
        // KiB.
        ImageCache.cache = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // An override deadline of 0 lets the job run at once instead of waiting on any other
        // condition.
        JobInfo networkJob = new JobInfo.Builder(NETWORK_JOB_ID, new ComponentName(this, NetworkSchedulerService.class))
                .setOverrideDeadline(0)
                .build();
        ((JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).schedule(networkJob);
        SugarContext.init(this); // the saved connections' database (go live)
    }
}
