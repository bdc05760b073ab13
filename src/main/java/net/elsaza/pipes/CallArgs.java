package net.elsaza.pipes;

/**
 * The arguments of one call; each queue starts at the first argument.
 */
public interface CallArgs {
    ArgQueue queue();

    /** The call as text, e.g. name(a, b). */
    String toString(String name);
}
