/*
 * A single shared, stateless instance that dismisses the dialog whose button was pressed, whatever
 * the button.
 */
package app.service;

import android.content.DialogInterface;

public final class SharedDismissListener implements DialogInterface.OnClickListener {
  public static final SharedDismissListener instance = new SharedDismissListener();

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
