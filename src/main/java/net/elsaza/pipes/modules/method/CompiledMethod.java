/*
 * Evaluates a bound method either on a single value in a scope or over a tree within window
 * bounds; Safe is the fallback that returns null for both.
 */
package net.elsaza.pipes.modules.method;

import net.elsaza.pipes.Scope;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.WindowBounds;

public interface CompiledMethod {
    Object eval(Scope scope, Object value);
    Object eval(Scope scope, Tree tree, WindowBounds bounds);

    static class Safe implements CompiledMethod {
        @Override
        public Object eval(Scope scope, Object value) {
            return null;
        }

        @Override
        public Object eval(Scope scope, Tree tree, WindowBounds bounds) {
            return null;
        }
    }
}
