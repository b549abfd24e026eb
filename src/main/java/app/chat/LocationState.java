/*
 * A single shared static, written by AppConstants.useDeviceFix together with defaultElevation.
 */
package app.chat;

/**
 * The elevation of the current location, in metres, for the reports sent from it (0 while unknown).
 */
public final class LocationState {
    public static double elevation;
}
