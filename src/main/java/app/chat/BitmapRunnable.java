/*
 * Wraps a Bitmap in a Runnable; running it reads MapHostFragment's static mapArguments bundle.
 */
package app.chat;

import android.graphics.Bitmap;
import android.os.Bundle;

public final class BitmapRunnable implements Runnable {
    public final Bitmap bitmap;

    public BitmapRunnable(Bitmap bitmap){
        this.bitmap = bitmap;
    }



    @Override
    public final void run() {
        Bundle bundle = MapHostFragment.mapArguments;
    }
}
