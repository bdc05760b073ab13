package net.elsaza.pipes;

public interface HasHelp {
    /** Null when there is no help to show. */
    HelpData help();
}
