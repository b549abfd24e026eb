/*
 * Closes the dialog when any of its buttons is pressed, whichever one it was.
 */
package app.service;

import android.content.DialogInterface;

public class DismissOnClickListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    dialogInterface.dismiss();
  }
}
