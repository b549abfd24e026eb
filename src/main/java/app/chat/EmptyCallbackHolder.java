package app.chat;

/**
 * Shared instance of this type; it declares no members of its own.
 */
public final class EmptyCallbackHolder implements d.g.a.b.k.b_2.f_2 {
    public static final EmptyCallbackHolder INSTANCE = new EmptyCallbackHolder();
}
