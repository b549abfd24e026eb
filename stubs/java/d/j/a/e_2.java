/*
 * Fields f, b_4 and o are only stored, and nothing in this class applies the speed, dim or label
 * to the dialog, whereas KProgressHUD applies them when it shows.
 */
package d.j.a;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the KProgressHUD library's loading HUD (not served by Maven), under the name the app
 * calls: a dialog with a spinner and a label. Only the members MediaUtils uses.
 */
public class e_2 {
    /** the HUD's dialog */
    public final a_2 a;
    /** animation speed */
    public int f = 1;
    /** dim amount behind the dialog */
    public float b_4;
    /** true once dismissed */
    public boolean g;

    public e_2(Context context) {
        a = new a_2(context);
    }

    /** Sets the style; only the indeterminate spinner (1) exists here. */
    public e_2 b(int style) {
        return this;
    }

    /** Dismisses the HUD. */
    public void a() {
        g = true;
        if (a.isShowing()) {
            a.dismiss();
        }
    }

    public static class a_2 extends Dialog {
        /** label text */
        public String o;
        /** label view */
        public final TextView m;

        public a_2(Context context) {
            super(context);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.addView(new ProgressBar(context));
            m = new TextView(context);
            layout.addView(m);
            setContentView(layout);
        }
    }
}
