package com.calvivex.app.InitialPages;

import android.app.Application;

import com.orm.SugarContext;

/**
 * The app's Application: holds what the screens share for the app's lifetime.
 */
public class CalvivexApplication extends Application {
    public static CalvivexApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SugarContext.init(this); // the saved connections' database (go live)
    }
}
