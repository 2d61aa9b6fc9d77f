// Stand-in for ProtocolLib's com.comphenix.protocol.reflect.StructureModifier: reads an object's fields of one type.
package com.comphenix.protocol.reflect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class StructureModifier<T> {
    private final Object target;
    private final List<Field> fields = new ArrayList<>();

    public StructureModifier(Object target, Class<T> type) {
        this.target = target;
        for (Field f : target.getClass().getDeclaredFields()) if (f.getType() == type) fields.add(f);
    }

    @SuppressWarnings("unchecked")
    public T read(int index) {
        try {
            fields.get(index).setAccessible(true);
            return (T) fields.get(index).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
