/*
 * Draws a Filter tree into an AutomatonRepr graph from the bottom up. Each TermFilter reserves a
 * node named listener_ plus a running counter and makes it the current start. And, Or and Not add
 * a diamond node with a random UUID-based id, draw an edge from each child's start node to it, and
 * make it the new start. The int passed along is the next counter value, so an And of two terms
 * built from 0 uses listener_0 and listener_1 and returns 2.
 */
package net.elsaza.pipes.filters;

import java.util.List;
import java.util.UUID;

import net.elsaza.pipes.util.AutomatonRepr;

public class FilterReprBuilder {
    public int build(Filter filter, AutomatonRepr repr, int id) {
        if (filter instanceof AndFilter)
            return buildAnd((AndFilter) filter, repr, id);
        if (filter instanceof OrFilter)
            return buildOr((OrFilter) filter, repr, id);
        if (filter instanceof NotFilter)
            return buildNot((NotFilter) filter, repr, id);
        if (filter instanceof TermFilter)
            return buildAutomaton((TermFilter) filter, repr, id);
        throw new IllegalArgumentException("Unknown filter type " + filter);
    }

    private int buildAutomaton(TermFilter filter, AutomatonRepr repr, int id) {
        repr.addReserved("listener_" + id);
        repr.setStartId("listener_" + id);
        return id + 1;
    }

    private int buildNot(NotFilter filter, AutomatonRepr repr, int id) {
        String nodeId = "n" + UUID.randomUUID().toString().replace("-", "");
        id = build(filter.filter(), repr, id);
        repr.addEdge(repr.getStartId(), nodeId, "");
        repr.addNode("diamond", nodeId, "not");
        repr.setStartId(nodeId);
        return id;
    }

    private int buildOr(OrFilter filter, AutomatonRepr repr, int id) {
        return buildMany(filter.filters(), repr, id, "or");
    }

    private int buildAnd(AndFilter filter, AutomatonRepr repr, int id) {
        return buildMany(filter.filters(), repr, id, "and");
    }

    /**
     * Each edge is drawn right after its child is built, because the next child replaces the start
     * id. With no children, the diamond gets no incoming edges.
     */
    private int buildMany(List<Filter> children, AutomatonRepr repr, int id, String name) {
        String nodeId = "n" + UUID.randomUUID().toString().replace("-", "");
        for (Filter child : children) {
            id = build(child, repr, id);
            repr.addEdge(repr.getStartId(), nodeId, "");
        }
        repr.addNode("diamond", nodeId, name);
        repr.setStartId(nodeId);
        return id;
    }
}
