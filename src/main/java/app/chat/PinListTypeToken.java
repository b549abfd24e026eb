package app.chat;

import app.core.outbox.OutboxItem;

import java.util.List;

/**
 * Carries the generic type List<OutboxItem> in its superclass signature; the scan fragment
 * argument is not kept.
 */
public class PinListTypeToken extends d.g.f.b0.a_2<List<OutboxItem>> {
    public PinListTypeToken(ScanFragment scanFragment) {
    }
}
