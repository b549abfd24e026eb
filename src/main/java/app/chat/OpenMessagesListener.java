/*
 * Dialog button listener for a MessageReceiver. On click, it clears the static
 * MainActivity.pendingChat and starts MessageListPage from the receiver's activity, building the
 * intent with the application context.
 */
package app.chat;

import android.content.DialogInterface;
import android.content.Intent;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.TwilioChat.MessageListPage;

import java.util.Objects;

public final class OpenMessagesListener implements DialogInterface.OnClickListener {
   public final MainActivity.MessageReceiver owner;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      MainActivity.MessageReceiver owner = this.owner;
      Objects.requireNonNull(owner);
      // This runs whichever button was pressed, because `which` is never checked.
      MainActivity.pendingChat = null;
      Intent intent = new Intent(owner.activity.getApplicationContext(), MessageListPage.class);
      owner.activity.startActivity(intent);
   }

   public OpenMessagesListener(MainActivity.MessageReceiver receiver) {
      owner = receiver;
   }
}
