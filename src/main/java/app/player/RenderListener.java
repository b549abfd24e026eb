/*
 * Empty marker interface; it declares no methods to implement.
 */
package app.player;

public interface RenderListener {
}
