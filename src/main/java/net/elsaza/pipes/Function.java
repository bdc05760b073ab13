package net.elsaza.pipes;

/**
 * A named entry of a module; declare builds its value from the call's arguments.
 */
public interface Function extends Declarer, HasHelp {
    String name();
}
