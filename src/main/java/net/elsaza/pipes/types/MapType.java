/*
 * Describes maps by key and value types, with OBJECT for a part that is not known. Assignability
 * and join both go part by part, so Type.min on two map types yields a map whose key and value are
 * the mins of the parts.
 */
package net.elsaza.pipes.types;

import java.util.Map;
import java.util.Objects;

/**
 * A map with the given key and value types.
 */
public class MapType extends Type<Map> {
    private static final long serialVersionUID = 1L;
    private final Type<?> keyType;
    private final Type<?> valueType;

    public MapType(Type<?> keyType, Type<?> valueType) {
        super("map", Map.class, OBJECT);
        // A null part becomes OBJECT, so the other methods never meet a null key or value type.
        this.keyType = keyType != null ? keyType : OBJECT;
        this.valueType = valueType != null ? valueType : OBJECT;
    }

    public Type<?> keyType() {
        return keyType;
    }

    public Type<?> valueType() {
        return valueType;
    }

    @Override
    public String displayName() {
        // Only map(object, object) prints as the bare name "map".
        if (OBJECT.equals(keyType) && OBJECT.equals(valueType)) return name();
        return name() + "(" + keyType.displayName() + ", " + valueType.displayName() + ")";
    }

    @Override
    public boolean isAssignableTo(Type<?> other) {
        // Any map is assignable to OBJECT. Toward another map, both the key and the value must be
        // assignable.
        return OBJECT.equals(other) || other instanceof MapType
                && keyType.isAssignableTo(((MapType) other).keyType) && valueType.isAssignableTo(((MapType) other).valueType);
    }

    @Override
    protected Type<?> join(Type<?> other) {
        // Each part takes its own min. Joining map(number, string) with map(string, string) gives
        // map(comparable, string).
        if (other instanceof MapType)
            return new MapType(min(keyType, ((MapType) other).keyType), min(valueType, ((MapType) other).valueType));
        return OBJECT;
    }

    @Override
    public boolean equals(Object o) {
        // The name is not compared, only the two parts.
        return o instanceof MapType && keyType.equals(((MapType) o).keyType) && valueType.equals(((MapType) o).valueType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name(), keyType, valueType);
    }
}
