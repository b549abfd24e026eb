/*
 * Holds one shared, mutable map of named values in a single static instance.
 */
package app.media;

import java.util.HashMap;
import java.util.Map;

public final class ParamStore {

    public static final ParamStore INSTANCE = new ParamStore();

    public Map<String, Object> params = new HashMap<>();

}
