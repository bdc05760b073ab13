/*
 * Serves a caller's list of functions as a module, with no copying or filtering.
 */
package net.elsaza.pipes;

import java.util.List;

public class ListModule implements Module {
    private static final long serialVersionUID = 1L;
    private final List<Function> functions;

    public ListModule(List<Function> functions) {
        // Keeps the caller's list itself, so later changes to that list show in functions().
        this.functions = functions;
    }

    @Override
    public Iterable<Function> functions() {
        return functions;
    }
}
