/*
 * Filters the host's search adapter on every keystroke using the lowercased text.
 */
package app.chat;

import android.text.Editable;
import android.text.TextWatcher;

public class SearchTextWatcher implements TextWatcher{
    public final LocationMapFragment host;

    public SearchTextWatcher(LocationMapFragment host)
    {
        this.host = host;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        try{
            // Lowercasing here means the adapter receives only lowercase text, for example "Main"
            // becomes "main".
            String text = s.toString().toLowerCase();
            host.searchAdapter.filter(text);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
