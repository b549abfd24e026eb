/*
 * A validator whose isValid always returns true, whatever value it holds.
 */
package app.model;

public class AlwaysValidValidator implements Validator {
    public final String value;

    public AlwaysValidValidator(String newValue) {
        value = newValue;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
