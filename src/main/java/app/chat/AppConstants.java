package app.chat;

/**
 * State and helpers the app's screens share.
 */
public final class AppConstants {
}
