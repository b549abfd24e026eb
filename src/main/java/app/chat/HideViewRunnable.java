/*
 * Runnable that hides the status view of a ScanHideTask's fragment, but only while that view is
 * visible.
 */
package app.chat;

import android.view.View;

public final class HideViewRunnable implements Runnable {
   public final LocationMapFragment.ScanHideTask owner;

   @Override
   public final void run() {
      LocationMapFragment.ScanHideTask owner = this.owner;
      // A view that is already INVISIBLE or GONE is left unchanged.
      if (owner.fragment.statusView.getVisibility() == View.VISIBLE) {
         owner.fragment.statusView.setVisibility(View.GONE);
      }

   }

   public HideViewRunnable(LocationMapFragment.ScanHideTask task) {
      owner = task;
   }
}
