/*
 * Lists lifecycle stages from ready through started, plus a failed state.
 */
package app.player;

public enum LifecycleState {
    READY,
    INITIALIZED,
    STARTED,
    FAILED
}
