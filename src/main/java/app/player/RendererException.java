/*
 * Declares a checked exception type with no members of its own.
 */
package app.player;

public class RendererException extends Exception {
}
