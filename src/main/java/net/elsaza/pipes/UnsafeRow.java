package net.elsaza.pipes;

/**
 * A row of fixed size whose slots are written in place and reused, so it must be copied before
 * it is kept.
 */
public class UnsafeRow extends ArrayRow implements UnsafeObject {
    private static final long serialVersionUID = 1L;

    public UnsafeRow(int size) {
        super(new Object[size]);
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public ArrayRow toRow() {
        return new ArrayRow(values.clone());
    }

    @Override
    public ArrayRow copy() {
        return toRow();
    }
}
