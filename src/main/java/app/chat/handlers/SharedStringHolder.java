/*
 * One static String field that any code can read or assign. It is null until something sets it.
 */
package app.chat.handlers;

public class SharedStringHolder {

    public static String value;
}
