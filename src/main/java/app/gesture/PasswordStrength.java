/*
 * Rates a password into four levels, each with a string resource label; the color given to each
 * constant is not stored. evaluate() scans the characters once for a symbol, a digit, an upper-
 * and a lowercase letter, then picks the level from length thresholds and the static requirement
 * flags.
 */
package app.gesture;

import android.content.Context;
import android.graphics.Color;

import com.calvivex.app.R;

public enum PasswordStrength {
    WEAK(R.string.password_strength_weak, Color.RED),
    MEDIUM(R.string.password_strength_medium, Color.argb(255, 220, 185, 0)),
    STRONG(R.string.password_strength_strong, Color.GREEN),
    VERY_STRONG(R.string.password_strength_very_strong, Color.BLUE);


    public static int minLength = 11;
    public static int strongLength = 25;
    public static boolean requireSymbol = true;
    public static boolean requireDigit = true;
    public static boolean requireLowercase = true;
    public static boolean requireUppercase = true;

    public int labelRes;

    PasswordStrength(int labelRes, int color) {
        this.labelRes = labelRes;
    }

    public CharSequence getLabel(Context context) {
        return context.getText(labelRes);
    }

    public static PasswordStrength evaluate(String password) {
        boolean symbol = false;
        boolean digit = false;
        boolean uppercase = false;
        boolean lowercase = false;

        for (int p = 0; p < password.length(); p++) {
            char c = password.charAt(p);

            // Any character that is neither letter nor digit, including a space, counts as a
            // symbol.
            if (!symbol && !Character.isLetterOrDigit(c)) {
                symbol = true;
            } else if (!digit && Character.isDigit(c)) {
                digit = true;
            } else if (!uppercase || !lowercase) {
                if (Character.isUpperCase(c)) {
                    uppercase = true;
                } else if (Character.isLowerCase(c)) {
                    lowercase = true;
                }
            }
        }

        int level = 0;
        // Length must exceed minLength, so below 12 characters the result is WEAK. "Abcdefghij1!"
        // (12 characters, all four classes) is STRONG; the same classes at 26 or more characters
        // give VERY_STRONG, and any missing required class gives MEDIUM.
        if (password.length() > minLength) {
            if (requireSymbol && !symbol ||
                    requireUppercase && !uppercase ||
                    requireLowercase && !lowercase ||
                    requireDigit && !digit) {
                level = 1;
            } else if (password.length() > strongLength) {
                level = 3;
            } else {
                level = 2;
            }
        }

        switch (level) {
            case 0:
                return WEAK;
            case 1:
                return MEDIUM;
            case 2:
                return STRONG;
            default:
                return VERY_STRONG;
        }
    }
}
