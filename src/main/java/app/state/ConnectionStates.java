/*
 * Subtracts one from a stored state to give its step index, so 3 becomes 2 and a stored 0 gives
 * -1.
 */
package app.state;

/**
 * Connection states are kept as their ordinal plus one; this gives the step index (ordinal).
 */
public final class ConnectionStates {
    public static int currentStep(int state) {
        return state - 1;
    }
}
