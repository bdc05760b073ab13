package net.elsaza.pipes.ast;

import java.io.Serializable;

/**
 * A position in the query text: line and column from 1.
 */
public class SourceLocation implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int line;
    private final int column;

    public SourceLocation(int line, int column) {
        this.line = line;
        this.column = column;
    }

    /** pos, the offset in the text, is not kept: nothing reads it. */
    public SourceLocation(int pos, int line, int column) {
        this(line, column);
    }

    public static SourceLocation maybeGetFrom(AstNode node) {
        return node != null ? node.getLocation() : null;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public String toString() {
        return "line " + line + ", column " + column;
    }
}
