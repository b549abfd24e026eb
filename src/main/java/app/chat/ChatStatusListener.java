/*
 * Status callback for chat calls. Errors go only to the base class, and success does nothing.
 */
package app.chat;

import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;
import com.calvivex.app.HomePage.MainActivity;

public class ChatStatusListener extends StatusListener
{
    /**
     * The activity argument is accepted but not stored.
     */
    public ChatStatusListener(final MainActivity mainActivity) {
    }
    
    public void onError(final ErrorInfo errorInfo) {
        super.onError(errorInfo);
    }
    
    public void onSuccess() {
    }
}
