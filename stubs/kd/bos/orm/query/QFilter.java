/*
 * Stand-in for the platform's query filter, evaluated against detached objects of the in-memory
 * store. A dotted property reads through references; through entry rows it matches when any entry
 * does. A reference compares by its id, values of different types by their text, numbers and
 * dates by order, and an unset value equals 0 or "".
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Only the always-true expression "1=1" is known here. */
    public static QFilter of(String expression, Object... params) {
        // Any other expression throws in this stub, while the platform's QFilter.of parses general
        // expressions with ? placeholders filled from params.
        if (!"1=1".equals(expression.replace(" ", ""))) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        return new QFilter(null, "=", null);
    }

    public QFilter and(QFilter filter) {
        nest.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject dy) {
        if (property != null && values(dy, property).stream().noneMatch(this::compare)) {
            return false;
        }
        return nest.stream().allMatch(filter -> filter.test(dy));
    }

    /** The values a path reaches: one, or one per entry row when it passes through entries. */
    private static List<Object> values(DynamicObject dy, String path) {
        int dot = path.indexOf('.');
        if (dot > 0) {
            Object head = dy.get(path.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                List<Object> result = new ArrayList<>();
                for (DynamicObject entry : (DynamicObjectCollection) head) {
                    result.addAll(values(entry, path.substring(dot + 1)));
                }
                return result;
            }
        }
        Object result = dy.get(path);
        return Collections.singletonList(result instanceof DynamicObject ? ((DynamicObject) result).getPkValue() : result);
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return items(value).stream().anyMatch(item -> same(actual, item));
            case "not in":
                return items(value).stream().noneMatch(item -> same(actual, item));
            case "like":
                return like(actual == null ? "" : actual.toString());
            case "<":
                return order(actual, value) < 0;
            case ">=":
                return order(actual, value) >= 0;
            // Operators not listed, such as > and <=, throw in this stub, though the platform's
            // QFilter accepts them.
            default:
                throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
    }

    private boolean like(String actual) {
        String[] parts = value.toString().split("%", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return actual.matches(regex.toString());
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    static boolean same(Object left, Object right) {
        if (left == null || right == null) {
            Object other = left == null ? right : left;
            return other == null || "".equals(other)
                    || other instanceof Number && new BigDecimal(other.toString()).signum() == 0;
        }
        return order(left, right) == 0;
    }

    /** Orders two values: numbers and dates by value, anything else by its text; unset first. */
    public static int order(Object left, Object right) {
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        return left.toString().compareTo(right.toString());
    }
}
