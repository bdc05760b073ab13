package net.elsaza.pipes;

import java.io.Serializable;

/**
 * The chain of enclosing objects an expression is evaluated in: object() is the object one level
 * out, parent() the scope around it.
 */
public class Scope implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Scope parent;
    private final Object object;

    public Scope(Scope parent, Object object) {
        this.parent = parent;
        this.object = object;
    }

    public Scope parent() {
        return parent;
    }

    public Object object() {
        return object;
    }
}
