/*
 * Shows a live MJPEG camera feed in an MjpegView, whose playback starts in onCreate and stops in
 * onDestroy. The close and save buttons hand this activity to their listeners.
 */
package com.calvivex.app.LiveCameraMethods;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.calvivex.app.R;

import app.camera.listeners.CloseCameraListener;
import app.camera.listeners.SaveImageListener;

/**
 * A live IP camera: plays the MJPEG stream at the intent's URL, with a close button and a button
 * that saves the frame on screen.
 */
public class CameraLiveScreen extends Activity {
    public MjpegView mjpegView;
    public Bitmap capturedFrame;
    public Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_live_screen);
        context = this;
        mjpegView = findViewById(R.id.mjpeg_view);
        findViewById(R.id.camera_close).setOnClickListener(new CloseCameraListener(this));
        findViewById(R.id.camera_save).setOnClickListener(new SaveImageListener(this));
        // The stream URL is the intent's data. Playback runs on its own thread, so onCreate
        // returns at once.
        mjpegView.startPlayback(getIntent().getDataString());
    }

    @Override
    public void onDestroy() {
        // Stopping before super.onDestroy ends the reader thread and its connection, so neither
        // outlives the screen.
        mjpegView.stopPlayback();
        super.onDestroy();
    }
}
