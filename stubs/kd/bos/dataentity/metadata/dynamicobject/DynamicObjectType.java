// Stand-in for the host platform: the type of a bill or entry row, with the defaults of its
// decimal, integer, long and boolean properties and the types of its entries (from the app's metadata).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DynamicObjectType {
    private final String name;
    private final DynamicObjectType parent;
    private final Map<String, Object> defaults = new HashMap<>();
    private final Set<String> entryNames = new HashSet<>();
    private final Map<String, DynamicObjectType> entries = new HashMap<>();

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    /** The entity a row of this type is stored under: the type of the bill at the top. */
    public String getRootName() {
        return parent == null ? name : parent.getRootName();
    }

    public void declare(String kind, String property) {
        switch (kind) {
            case "decimal": defaults.put(property, BigDecimal.ZERO); break;
            case "int": defaults.put(property, 0); break;
            case "long": defaults.put(property, 0L); break;
            case "boolean": defaults.put(property, Boolean.FALSE); break;
            default: entryNames.add(property);
        }
    }

    public Object getDefaultValue(String property) {
        return defaults.get(property);
    }

    public boolean isEntry(String property) {
        return entryNames.contains(property);
    }

    public boolean hasProperty(String property) {
        return defaults.containsKey(property) || entryNames.contains(property);
    }

    public DynamicObjectType getEntryType(String entry) {
        return entries.computeIfAbsent(entry, e -> new DynamicObjectType(e, this));
    }
}
