package net.elsaza.pipes.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.util.Iterables;
import net.elsaza.pipes.util.LiteralRepresentation;

/**
 * Static type of an expression's values. Basic types form a chain up to OBJECT (number, string and
 * boolean are comparable); seq, row and map types are structural. OBJECT is the type of values
 * not known at compile time, so arguments check by compatibility, not strict assignability.
 */
public abstract class Type<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final Type<Object> OBJECT = new Type<Object>("object", Object.class, null) {
        private static final long serialVersionUID = 1L;
    };

    public static final Type<Comparable> COMPARABLE = new Type<Comparable>("comparable", Comparable.class, OBJECT) {
        private static final long serialVersionUID = 1L;
    };

    public static final Type<Double> NUMBER = new Type<Double>("number", Double.class, COMPARABLE) {
        private static final long serialVersionUID = 1L;

        @Override
        public Double cast(Object value) {
            if (value instanceof Double) return (Double) value;
            if (value instanceof Number) return ((Number) value).doubleValue();
            try {
                return value instanceof String ? Double.valueOf(((String) value).trim()) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    };

    public static final Type<String> STRING = new Type<String>("string", String.class, COMPARABLE) {
        private static final long serialVersionUID = 1L;

        /**
         * Numbers and booleans become their literal text: 10, 2.5, true.
         */
        @Override
        public String cast(Object value) {
            if (value == null || value instanceof String) return (String) value;
            if (value instanceof Number || value instanceof Boolean) return LiteralRepresentation.toString(this, value);
            return value.toString();
        }
    };

    public static final Type<Boolean> BOOLEAN = new Type<Boolean>("boolean", Boolean.class, COMPARABLE) {
        private static final long serialVersionUID = 1L;

        @Override
        public Boolean cast(Object value) {
            if (value instanceof Boolean) return (Boolean) value;
            if ("true".equalsIgnoreCase(String.valueOf(value))) return true;
            return "false".equalsIgnoreCase(String.valueOf(value)) ? false : null;
        }
    };

    public static final Type<Iterable> SEQ = new SeqType<Iterable>(OBJECT);
    public static final Type<Row> ROW = new RowType(null);
    public static final Type<Map> MAP = new MapType(OBJECT, OBJECT);

    /**
     * Most specific first, so inferFromClass picks the closest one.
     */
    private static final List<Type<?>> KNOWN = Arrays.asList(NUMBER, STRING, BOOLEAN, ROW, SEQ, MAP, COMPARABLE, OBJECT);

    private final String name;
    private final Class<T> javaClass;
    private final Type<?> parent;

    @SuppressWarnings("unchecked")
    protected Type(String name, Class<?> javaClass, Type<?> parent) {
        this.name = name;
        this.javaClass = (Class<T>) javaClass;
        this.parent = parent;
    }

    /**
     * The base name, also the name of the cast function: "seq" for every seq type.
     */
    public String name() {
        return name;
    }

    /**
     * The full name, with element and field types: "seq(number)".
     */
    public String displayName() {
        return name;
    }

    public Class<T> javaClass() {
        return javaClass;
    }

    /**
     * Converts a value to this type, or null when it cannot.
     */
    @SuppressWarnings("unchecked")
    public T cast(Object value) {
        return javaClass.isInstance(value) ? (T) value : null;
    }

    /**
     * Strict subtyping: every value of this type is a value of the other.
     */
    public boolean isAssignableTo(Type<?> other) {
        for (Type<?> t = this; t != null; t = t.parent)
            if (t.equals(other)) return true;
        return false;
    }

    /**
     * The closest common supertype, for two types not assignable to each other.
     */
    protected Type<?> join(Type<?> other) {
        for (Type<?> t = parent; t != null; t = t.parent)
            if (other.isAssignableTo(t)) return t;
        return OBJECT;
    }

    /**
     * The text of a cast of the operand to this type, as the cast function prints it.
     */
    public String makeString(Object operand) {
        return name() + "(" + operand + ")";
    }

    /**
     * An iterator over the 16-bit units that filter automata match values of this type by.
     */
    public BinaryIterator newIterator() {
        return new BinaryIterator(this);
    }

    /**
     * Strings give their chars; numbers give 4 units whose order is the numeric order.
     */
    CharSequence units(Object value) {
        Object v = cast(value);
        if (v instanceof Number) {
            long bits = Double.doubleToLongBits(((Number) v).doubleValue() + 0.0);
            bits = bits < 0 ? ~bits : bits ^ Long.MIN_VALUE;
            return new String(new char[]{(char) (bits >>> 48), (char) (bits >>> 32), (char) (bits >>> 16), (char) bits});
        }
        return v == null ? null : v instanceof CharSequence ? (CharSequence) v : v.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o != null && o.getClass() == getClass() && javaClass == ((Type<?>) o).javaClass
                && name.equals(((Type<?>) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return displayName();
    }

    /**
     * The type itself when it is an instance of the class, else null.
     */
    @SuppressWarnings("rawtypes")
    public static <X extends Type> X extract(Type<?> type, Class<X> clazz) {
        return clazz.isInstance(type) ? clazz.cast(type) : null;
    }

    /**
     * The most specific type both types are assignable to; null stands for no type.
     */
    public static Type<?> min(Type<?> a, Type<?> b) {
        if (a == null || b == null) return a == null ? b : a;
        if (b.isAssignableTo(a)) return a;
        if (a.isAssignableTo(b)) return b;
        return a.join(b);
    }

    /**
     * A value of one type may be a value of the other; a null type is unknown and fits anything.
     * A map must be known as one, so that <code>a + b</code> on values of unknown type is the sum
     * of numbers and not also the union of maps.
     */
    static boolean compatible(Type<?> actual, Type<?> expected) {
        return actual == null || actual.isAssignableTo(expected)
                || expected.isAssignableTo(actual) && !(expected instanceof MapType);
    }

    public static Type<?> infer(Object value) {
        if (value == null) return OBJECT;
        return value instanceof Number ? NUMBER : inferFromClass(value.getClass());
    }

    /**
     * The closest known type whose values include instances of the class.
     */
    public static Type<?> inferFromClass(Class<?> clazz) {
        for (Type<?> type : KNOWN)
            if (type.javaClass().isAssignableFrom(clazz)) return type;
        return OBJECT;
    }

    /**
     * The known type of exactly this class, else a type of its own named after the class.
     */
    public static Type<?> inferFromClassExact(Class<?> clazz) {
        for (Type<?> type : KNOWN)
            if (type.javaClass() == clazz) return type;
        return new ClassType<>(clazz);
    }

    /**
     * Parses a type name: number, string, boolean, comparable, object, row, seq, seq(number),
     * map, map(string, number).
     */
    public static Type<?> fromName(String name) throws PipeException {
        return new Parser(name, false).parse().resolve(ResolverState.Empty.instance());
    }

    /**
     * Parses a type pattern, which may hold type variables: "$a" binds or widens a, "!a" binds a
     * or requires a value compatible with it. Example: "map($a, $b)", "seq($a)", "!a".
     */
    public static TypeResolver resolver(String text) throws PipeException {
        return new Parser(text, true).parse();
    }

    /**
     * The type of a Java class with no pipes type of its own, such as a period.
     */
    private static class ClassType<T> extends Type<T> {
        private static final long serialVersionUID = 1L;

        ClassType(Class<T> clazz) {
            super(clazz.getSimpleName().toLowerCase(), clazz, OBJECT);
        }
    }

    private static class Parser {
        private final String text;
        private final boolean variables;
        private int i;

        Parser(String text, boolean variables) {
            this.text = text;
            this.variables = variables;
        }

        TypeResolver parse() throws PipeException {
            TypeResolver resolver = next();
            check(skip() == text.length());
            return resolver;
        }

        private TypeResolver next() throws PipeException {
            int start = skip();
            if (i < text.length() && (text.charAt(i) == '!' || text.charAt(i) == '$')) i++;
            while (i < text.length() && Character.isLetterOrDigit(text.charAt(i))) i++;
            String word = text.substring(start, i);
            if (word.startsWith("!") || word.startsWith("$")) {
                check(variables && word.length() > 1);
                return new Variable(word.substring(1), word.charAt(0) == '!');
            }
            List<TypeResolver> args = new ArrayList<>();
            if (skip() < text.length() && text.charAt(i) == '(') {
                do {
                    i++;
                    args.add(next());
                } while (skip() < text.length() && text.charAt(i) == ',');
                check(i < text.length() && text.charAt(i++) == ')');
            }
            if (args.isEmpty())
                for (Type<?> type : KNOWN)
                    if (type.name().equals(word)) return DirectTypeResolver.create(type);
            check(word.equals("seq") && args.size() == 1 || word.equals("map") && args.size() == 2);
            return new Structure(word, args);
        }

        private int skip() {
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
            return i;
        }

        private void check(boolean condition) throws PipeException {
            if (!condition)
                throw new PipeException("Invalid type '%s' at position %s", text, i + 1);
        }
    }

    /**
     * A type variable, bound in the resolver state by the first argument that reaches it.
     */
    private static class Variable implements TypeResolver {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final boolean enforce;

        Variable(String name, boolean enforce) {
            this.name = name;
            this.enforce = enforce;
        }

        @Override
        public void update(Type<?> type, ResolverState state) throws PipeException {
            Type<?> bound = state.get(name);
            if (bound == null || !enforce)
                state.put(name, min(bound, type));
            else if (!compatible(type, bound))
                throw new PipeException("'%s' is bound to '%s'", name, bound.displayName());
        }

        @Override
        public Type<?> resolve(ResolverState state) {
            Type<?> bound = state.get(name);
            return bound != null ? bound : OBJECT;
        }

        @Override
        public TypeResolver removeWildcards(ResolverState state) {
            Type<?> bound = state.get(name);
            return bound != null ? DirectTypeResolver.create(bound) : this;
        }

        @Override
        public String toString() {
            return (enforce ? "!" : "$") + name;
        }
    }

    /**
     * seq(x) or map(k, v) over resolvers that may hold variables.
     */
    private static class Structure implements TypeResolver {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final List<TypeResolver> args;

        Structure(String name, List<TypeResolver> args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public void update(Type<?> type, ResolverState state) throws PipeException {
            SeqType<?> seq = extract(type, SeqType.class);
            MapType map = extract(type, MapType.class);
            Type<?> base = name.equals("seq") ? SEQ : MAP;
            if (!compatible(type, base))
                throw new PipeException("'%s' is not a %s", type, name);
            if (name.equals("seq")) {
                args.get(0).update(seq != null ? seq.type() : OBJECT, state);
            } else {
                args.get(0).update(map != null ? map.keyType() : OBJECT, state);
                args.get(1).update(map != null ? map.valueType() : OBJECT, state);
            }
        }

        @Override
        public Type<?> resolve(ResolverState state) {
            if (name.equals("seq"))
                return new SeqType<>(args.get(0).resolve(state));
            return new MapType(args.get(0).resolve(state), args.get(1).resolve(state));
        }

        @Override
        public TypeResolver removeWildcards(ResolverState state) {
            List<TypeResolver> list = new ArrayList<>();
            for (TypeResolver arg : args)
                list.add(arg.removeWildcards(state));
            return new Structure(name, list);
        }

        @Override
        public String toString() {
            return name + "(" + Iterables.join(", ", args) + ")";
        }
    }
}
