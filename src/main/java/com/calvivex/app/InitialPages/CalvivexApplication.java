package com.calvivex.app.InitialPages;

import android.app.Application;

import app.chat.handlers.PageCacheHolder;
import app.chat.handlers.StringByteLruCache;
import app.chat.handlers.client.ChatClientHolder;
import app.chat.message.BitmapLruCache;
import app.chat.message.ImageCache;

/**
 * The app's Application: holds what the screens share for the app's lifetime.
 */
public class CalvivexApplication extends Application {
    public static CalvivexApplication instance;

    // chat
    public ChatClientHolder chatClientHolder = new ChatClientHolder(this);

    {
        // The chat list's page cache, and the chat images by media sid (sized in KiB).
        PageCacheHolder.cache = new StringByteLruCache(1024);
        ImageCache.cache = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
