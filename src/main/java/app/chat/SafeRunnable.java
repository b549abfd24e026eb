/*
 * Dismisses the MediaUtils loading indicator. A NullPointerException from that call is printed and
 * swallowed. One shared instance is kept in a static field.
 */
package app.chat;

import app.media.util.MediaUtils;

public final class SafeRunnable implements Runnable {
    public static final SafeRunnable instance = new SafeRunnable();



    @Override
    public final void run() {
        String value = LocationMapFragment.selectedValue;
        try {
            MediaUtils.dismissLoading();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
