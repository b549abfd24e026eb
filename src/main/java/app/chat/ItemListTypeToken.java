/*
 * Captures the generic type List of OutboxItem for Gson, which needs a subclass to keep that type
 * at runtime.
 */
package app.chat;

import com.calvivex.app.HomePage.MainActivity;

import java.util.List;

import app.outbox.OutboxItem;

import com.google.gson.reflect.TypeToken;

public class ItemListTypeToken extends TypeToken<List<OutboxItem>>
{
    /**
     * The loader argument is ignored.
     */
    public ItemListTypeToken(final MainActivity.OutboxLoader loader) {
    }
}
