/*
 * Stand-in for the platform's object utilities: copies the field values (not the entries) of
 * one object into another.
 */
package kd.bos.org.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        source.toRow().forEach((name, value) -> {
            if (!(value instanceof List)) {
                target.set(name, value);
            }
        });
    }
}
