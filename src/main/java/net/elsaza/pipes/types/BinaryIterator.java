package net.elsaza.pipes.types;

/**
 * Walks a value as a sequence of 16-bit units, in the encoding of its type. One instance is reset
 * for each value.
 */
public class BinaryIterator {
    private final Type<?> type;
    private CharSequence units;
    private int index;

    BinaryIterator(Type<?> type) {
        this.type = type;
    }

    /**
     * Starts over on a value; false when the type cannot encode it (null included).
     */
    public boolean reset(Object value) {
        units = type.units(value);
        index = -1;
        return units != null;
    }

    public boolean moveNext() {
        if (units == null || index + 1 >= units.length()) return false;
        index++;
        return true;
    }

    public int current() {
        return units.charAt(index);
    }

    /**
     * True when no unit follows the current one; before the first move, when the value is empty.
     */
    public boolean isLast() {
        return units == null || index + 1 >= units.length();
    }

    public void clear() {
        units = null;
        index = -1;
    }
}
