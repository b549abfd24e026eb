/*
 * Keeps a name and its value, taken from the constructor's first two arguments.
 */
package app.model;

import java.util.ArrayList;

public class KeyValuePair {
    public String key;
    public String value;

    public KeyValuePair(String name, String val, String s, String vali, ArrayList<String> validators) {
        new ArrayList();
        key = name;
        value = val;
    }
}
