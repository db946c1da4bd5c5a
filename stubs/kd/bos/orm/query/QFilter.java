// Stand-in for the host platform: a filter on property paths. A path may go through entries,
// sub-entries and references; one ending on a reference compares its id. Compares: =, !=, in,
// not in; a null value satisfies none.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final List<QFilter> conditions = new ArrayList<>();
    private final String property;
    private final String compare;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase();
        this.value = value;
        conditions.add(this);
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public List<QFilter> getConditions() {
        return conditions;
    }

    public String getProperty() {
        return property;
    }

    /** Whether a value read at this filter's path satisfies its compare. */
    public boolean test(Object actual) {
        if (actual == null) {
            return false;
        }
        switch (compare) {
            case "=": return same(actual, value);
            case "!=": case "<>": return !same(actual, value);
            case "in": return values().stream().anyMatch(v -> same(actual, v));
            case "not in": return values().stream().noneMatch(v -> same(actual, v));
            // Only =, !=, <>, in and not in work here and anything else throws; the platform's
            // QFilter also takes >, <, like and others.
            default: throw new IllegalArgumentException("compare not supported: " + compare);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    /** 5L and "5" compare equal; a reference compares by its id. */
    public static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Boolean) {
            return null;
        }
        try {
            return new BigDecimal(o.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
