package net.elsaza.pipes.types;

import java.util.HashMap;

/**
 * The types bound to type variables while the arguments of one call are resolved.
 */
public abstract class ResolverState {
    /**
     * The type bound to the variable, or null when it is unbound.
     */
    public abstract Type<?> get(String name);

    abstract void put(String name, Type<?> type);

    public static class Map extends ResolverState {
        private final java.util.Map<String, Type<?>> map;

        public Map(java.util.Map<String, Type<?>> map) {
            this.map = map != null ? map : new HashMap<>();
        }

        @Override
        public Type<?> get(String name) {
            return map.get(name);
        }

        @Override
        void put(String name, Type<?> type) {
            map.put(name, type);
        }
    }

    /**
     * A state with no bindings that ignores new ones, for code built without a call to resolve.
     */
    public static class Empty extends ResolverState {
        private static final Empty INSTANCE = new Empty();

        public static ResolverState instance() {
            return INSTANCE;
        }

        @Override
        public Type<?> get(String name) {
            return null;
        }

        @Override
        void put(String name, Type<?> type) {
        }
    }
}
