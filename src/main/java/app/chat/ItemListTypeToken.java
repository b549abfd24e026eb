package app.chat;

import com.calvivex.app.HomePage.MainActivity;

import java.util.List;

import app.model.OutboxItem;

/**
 * Subclassing with a concrete type argument keeps List<OutboxItem> in the generic superclass,
 * where it is readable at runtime.
 */
public class ItemListTypeToken extends d.g.f.b0.a_2<List<OutboxItem>>
{
    /**
     * The loader argument is not used.
     */
    public ItemListTypeToken(final MainActivity.OutboxLoader loader) {
    }
}
