/*
 * A single static instance serves as a completion listener for location tasks; it reads neither
 * the result nor the exception.
 */
package app.chat;

import android.location.Location;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Shared listener whose only effect is calling task.isSuccessful().
 */
public final class LocationLogListener implements OnCompleteListener<Location> {
    public static final LocationLogListener INSTANCE = new LocationLogListener();

    @Override
    public final void onComplete(Task<Location> task) {
        task.isSuccessful();
    }
}
