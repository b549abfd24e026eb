/*
 * Closes the shared loading dialog when a screen is left before its request finishes.
 */
package com.calvivex.app.InitialPages;

import app.media.util.MediaUtils;

/**
 * Run when a screen is left with the back key while its request may still show the loading HUD.
 */
public final class ScreenExitHandler {
    public static void onExit() {
        MediaUtils.dismissLoading();
    }
}
