package brilato.consensusmodel;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values that configure a consensus model: experts, alternatives, preferences and parameters.
 */
public class Configuration {

    private final Map<String, Object> values = new HashMap<>();

    public Object getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, Object value) {
        values.put(name, value);
    }
}
