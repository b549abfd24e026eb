package app.chat;

/**
 * A single shared instance. The class declares no members of its own.
 */
public final class SingletonCallback implements d.g.a.b.k.b_2.c_2 {
    public static final SingletonCallback INSTANCE;

    static {
        INSTANCE = new SingletonCallback();
    }
}
