package net.elsaza.pipes.ast;

import java.io.Serializable;

/**
 * A node of a parsed query. Nodes are compile-cache keys: equality ignores the location.
 */
public interface AstNode extends Serializable {
    SourceLocation getLocation();
}
