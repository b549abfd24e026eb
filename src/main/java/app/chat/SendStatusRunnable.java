/*
 * Runnable that shows the loading dialog for the context of a ScanPollTask's fragment.
 */
package app.chat;

import app.media.util.MediaUtils;

import java.util.Objects;

public final class SendStatusRunnable implements Runnable {
   public final LocationMapFragment.ScanPollTask owner;

   @Override
   public final void run() {
      LocationMapFragment.ScanPollTask owner = SendStatusRunnable.this.owner;
      Objects.requireNonNull(owner);
      // Any exception from showing the dialog is printed and swallowed, so run itself never throws
      // from this call.
      try {
         MediaUtils.showLoadingDialog(owner.fragment.context);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public SendStatusRunnable(LocationMapFragment.ScanPollTask task) {
      owner = task;
   }
}
