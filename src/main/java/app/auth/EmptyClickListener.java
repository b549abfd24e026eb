/*
 * Click handler whose onClick is empty, so a click has no effect.
 */
package app.auth;

import android.view.View;

public class EmptyClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
    }
}
