package net.elsaza.pipes.ast;

import java.io.Serializable;

/**
 * A position in the query text: line and column from 1, and the offset from 0 when known (else -1).
 */
public class SourceLocation implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int pos;
    private final int line;
    private final int column;

    public SourceLocation(int line, int column) {
        this(-1, line, column);
    }

    public SourceLocation(int pos, int line, int column) {
        this.pos = pos;
        this.line = line;
        this.column = column;
    }

    public static SourceLocation maybeGetFrom(AstNode node) {
        return node != null ? node.getLocation() : null;
    }

    public int getPos() {
        return pos;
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
