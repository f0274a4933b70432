/*
 * Stand-in for the platform's database: one in-memory table of rows per entity name, with the
 * entity schema resource telling which fields reference which entity. Reads give detached
 * copies; a change reaches a table only through save. It also reads and prints the whole store as
 * JSON (entity name to list of rows, whole numbers as Long, dates as "yyyy-MM-dd HH:mm:ss").
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Properties REFERENCES = new Properties();

    /**
     * Tables live in this process's memory only, so nothing outlasts one launcher run, unlike the
     * platform's database.
     */
    private static Map<String, Map<Long, Map<String, Object>>> tables = new TreeMap<>();
    private static Map<String, Long> numbers = new HashMap<>();
    private static long lastId;

    static {
        try (InputStream in = Store.class.getResourceAsStream("/entity-schema.properties")) {
            REFERENCES.load(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("entity-schema.properties is missing", e);
        }
    }

    private Store() {
    }

    public static synchronized void reset() {
        tables = new TreeMap<>();
        numbers = new HashMap<>();
        lastId = 0L;
    }

    /** The entity a field references, or null when it is no reference. */
    public static String refEntity(String entityName, String field) {
        return REFERENCES.getProperty(entityName + "." + field);
    }

    public static Long toLong(Object value) {
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    public static synchronized DynamicObject[] select(String entityName, QFilter[] filters, String orderBy) {
        // Every row of the entity is copied and each filter is tested in memory, where the
        // platform queries its database.
        List<DynamicObject> rows = table(entityName).values().stream()
                .map(row -> DynamicObject.fromRow(entityName, row))
                .filter(dy -> filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(dy)))
                .collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String item : orderBy.trim().split("\\s*,\\s*")) {
                String[] parts = item.trim().split("\\s+");
                Comparator<DynamicObject> next = (a, b) -> QFilter.order(a.get(parts[0]), b.get(parts[0]));
                next = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            rows.sort(order);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static synchronized DynamicObject find(String entityName, Long id) {
        Map<String, Object> row = id == null ? null : table(entityName).get(id);
        return row == null ? null : DynamicObject.fromRow(entityName, row);
    }

    /** Inserts or replaces by id; a new id and a missing createtime are written back. */
    public static synchronized void save(DynamicObject dy) {
        Map<String, Object> row = dy.toRow();
        Long id = saveRow(dy.getEntityName(), row);
        dy.set("id", id);
        dy.set("createtime", table(dy.getEntityName()).get(id).get("createtime"));
        dy.getDataEntityState().setFromDatabase(true);
    }

    public static synchronized Long saveRow(String entityName, Map<String, Object> row) {
        Long id = toLong(row.get("id"));
        if (id == null || id == 0L) {
            // A null or zero id takes the next value of one counter shared by all entities;
            // loading a row with id 5 and then a row without an id gives the second row id 6.
            id = ++lastId;
        }
        lastId = Math.max(lastId, id);
        row.put("id", id);
        Map<String, Object> stored = table(entityName).get(id);
        if (stored == null) {
            if (row.get("createtime") == null) {
                row.put("createtime", new Date());
            }
            table(entityName).put(id, row);
        } else {
            // An existing id merges the new fields into the stored row, so any field the new row
            // lacks keeps its stored value.
            stored.putAll(row);
        }
        return id;
    }

    public static synchronized void delete(String entityName, QFilter[] filters) {
        for (DynamicObject dy : select(entityName, filters, null)) {
            table(entityName).remove(toLong(dy.getPkValue()));
        }
    }

    /** A new code-rule number for the entity: one more than any number it holds or gave, 6 digits. */
    public static synchronized String nextNumber(String entityName) {
        // With stored numbers 000007 and ABC and none given before, the result is 000008, and a
        // later call gives at least 000009 even if that row has been deleted.
        long last = numbers.getOrDefault(entityName, 0L);
        for (Map<String, Object> row : table(entityName).values()) {
            Object number = row.get("number");
            if (number != null && number.toString().matches("\\d{1,18}")) {
                last = Math.max(last, Long.parseLong(number.toString()));
            }
        }
        numbers.put(entityName, last + 1);
        return String.format("%06d", last + 1);
    }

    public static synchronized List<Map<String, Object>> rows(String entityName) {
        return new ArrayList<>(table(entityName).values());
    }

    private static Map<Long, Map<String, Object>> table(String entityName) {
        return tables.computeIfAbsent(entityName, key -> new LinkedHashMap<>());
    }

    /** A deep copy of the whole store, for a transaction to go back to. */
    public static synchronized Object[] snapshot() {
        return new Object[]{copy(tables), new HashMap<>(numbers), lastId};
    }

    public static synchronized void restore(Object[] snapshot) {
        tables = (Map<String, Map<Long, Map<String, Object>>>) copy(snapshot[0]);
        numbers = new HashMap<>((Map<String, Long>) snapshot[1]);
        lastId = (Long) snapshot[2];
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> result = value instanceof TreeMap ? new TreeMap<>() : new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> result.put(key, copy(item)));
            return result;
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(Store::copy).collect(Collectors.toList());
        }
        return value;
    }

    /** Adds the rows of a JSON data file: entity name to list of rows; other values are notes. */
    public static synchronized void load(String json) {
        Map<String, Object> data = (Map<String, Object>) normalize(JSON.parseObject(json, Feature.OrderedField));
        data.forEach((entityName, rows) -> {
            if (rows instanceof List) {
                ((List<?>) rows).forEach(row -> saveRow(entityName, (Map<String, Object>) row));
            }
        });
    }

    public static synchronized String toJson() {
        Map<String, List<Map<String, Object>>> data = new TreeMap<>();
        tables.forEach((entityName, rows) -> data.put(entityName, new ArrayList<>(rows.values())));
        return JSON.toJSONStringWithDateFormat(data, DATE_FORMAT, SerializerFeature.PrettyFormat);
    }

    private static Object normalize(Object value) {
        if (value instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> result.put(key.toString(), normalize(item)));
            return result;
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(Store::normalize).collect(Collectors.toList());
        }
        if (value instanceof Integer || value instanceof Short || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            try {
                return new SimpleDateFormat(DATE_FORMAT).parse((String) value);
            } catch (ParseException e) {
                return value;
            }
        }
        return value;
    }
}
