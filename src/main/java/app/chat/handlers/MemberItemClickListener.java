/*
 * Handles taps in the members dialog. Only when the page's excludeSelf flag is on (remove mode,
 * set from the chat menu) does a tap close the list and open a yes/no prompt naming the tapped
 * member. Yes goes to RemoveMemberClickListener with that name, and no goes to
 * CancelDialogClickListener. With the flag off, taps do nothing and the list stays open.
 */
package app.chat.handlers;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.calvivex.app.R;
import com.calvivex.app.TwilioChat.MessageListPage;

import java.util.ArrayList;

public class MemberItemClickListener implements AdapterView.OnItemClickListener {
    public final Dialog dialog;
    public final MessageListPage page;
    /**
     * Raw list parallel to the dialog's rows. The clicked position indexes straight into it, and
     * each entry must be a String: the member name used in both the prompt and the removal.
     */
    public final ArrayList items;

    public MemberItemClickListener(MessageListPage page, Dialog dialog, ArrayList items) {
        this.page = page;
        this.dialog = dialog;
        this.items = items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.page.excludeSelf) {
            final MessageListPage msgPage = this.page;
            // The members list is closed before the confirmation opens, so cancelling does not
            // bring it back.
            this.dialog.dismiss();
            final String name = (String) this.items.get(position);
            InputMethodManager inputMgr = (InputMethodManager) msgPage.getSystemService(Context.INPUT_METHOD_SERVICE);
            final Dialog removeMemDia = new Dialog(msgPage);
            removeMemDia.requestWindowFeature(Window.FEATURE_NO_TITLE);
            removeMemDia.setCancelable(false);
            // Non-cancelable like the channel prompts, so only the yes or no button closes it.
            removeMemDia.setContentView(R.layout.custom_dialog);
            removeMemDia.show();
            TextView txt_dia = (TextView) removeMemDia.findViewById(R.id.txt_dia);
            Button btn_yes = (Button) removeMemDia.findViewById(R.id.btn_yes);
            Button btn_no = (Button) removeMemDia.findViewById(R.id.btn_no);
            // The prompt is the resource message, a space, the name and a question mark. For the
            // item "Ann" it reads "<message> Ann?".
            txt_dia.setText(msgPage.getResources().getString(R.string.remove_member_prompt_message) + " " + name + "?");
            btn_no.setOnClickListener(new CancelDialogClickListener(msgPage, removeMemDia));
            btn_yes.setOnClickListener(new RemoveMemberClickListener(msgPage, removeMemDia, name));
        }
    }
}
