package app.model;

/**
 * Implementations decide validity from their own state, since no argument is passed.
 */
public interface Validator {
    /**
     * Checks whether the value is valid.
     *
     * @return true if valid
     */
    boolean isValid();
}
