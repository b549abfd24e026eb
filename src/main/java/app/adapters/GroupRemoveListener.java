/*
 * Removes one member name from CreateGroupPage's static selection and rebinds the owning adapter.
 */
package app.adapters;

import android.view.View;

import com.calvivex.app.TwilioChat.CreateGroupPage;

public class GroupRemoveListener implements View.OnClickListener {
    public final GroupMemberAdapter owner;
    public final String name;

    public GroupRemoveListener(GroupMemberAdapter owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public void onClick(View v) {
        // An empty list returns at once without a rebind; otherwise the rebind happens whether or
        // not the name was found. For ["a", "b"], removing "b" leaves ["a"] and one row.
        if (CreateGroupPage.selectedUsers.size() > 0) {
            for (int i = 0; i < CreateGroupPage.selectedUsers.size(); i++) {
                if (CreateGroupPage.selectedUsers.get(i).equals(name)) {
                    CreateGroupPage.selectedUsers.remove(name);
                    break;
                }
            }

        } else {
            return;
        }

        owner.notifyDataSetChanged();
    }
}
