/*
 * A checked exception that carries no message or cause.
 */
package app.stream;

public class StreamerException extends Exception {
    public StreamerException() {
        super();
    }
}
