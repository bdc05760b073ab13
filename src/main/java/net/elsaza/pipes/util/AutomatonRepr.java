/*
 * Collects the nodes, edges and aliases of a directed graph and prints them as Graphviz DOT text
 * laid out left to right. Other graphs are merged in with a prefix added to their ids so that ids
 * from separate parts stay apart. Ids listed as reserved in the source graph keep their names,
 * which lets aliases and shared ids line up across merges. Aliases are resolved only when
 * printing, by following the chain for each end of every edge.
 */
package net.elsaza.pipes.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AutomatonRepr {
    private final List<Node> nodes;
    private final List<Edge> edges;
    /**
     * Maps an alias id to the id it stands for; a target may itself be an alias.
     */
    private final Map<String, String> aliases;
    /**
     * Ids that merge copies over without adding the prefix.
     */
    private final Set<String> reserved;
    /**
     * The start id is not printed; addEdge reads it to link to a merged graph's entry point.
     */
    private String startId;

    public AutomatonRepr(String startId) {
        this.startId = startId;
        this.nodes = new ArrayList<>();
        this.edges = new ArrayList<>();
        this.aliases = new HashMap<>();
        this.reserved = new HashSet<>();
    }

    /**
     * Checks the source graph's reserved set, not this one's: for prefix "a_", id "s1" becomes
     * "a_s1" unless "s1" is reserved in the source graph.
     */
    private static String prefixId(String prefix, AutomatonRepr to, String id) {
        return (to.reserved.contains(id) ? "" : prefix) + id;
    }

    public String getStartId() {
        return startId;
    }

    public void setStartId(String startId) {
        this.startId = startId;
    }

    public void addNode(String shape, String id, Object label) {
        // String.valueOf turns a null label into "null".
        nodes.add(new Node(shape, id, String.valueOf(label)));
    }

    public void addAlias(String alias, String to) {
        aliases.put(alias, to);
        // Reserving the alias name means any later merge into another graph keeps it unprefixed.
        addReserved(alias);
    }

    public void addReserved(String alias) {
        reserved.add(alias);
    }

    public void addEdge(String from, String to, Object label) {
        edges.add(new Edge(from, to, String.valueOf(label)));
    }

    public void addEdge(String from, String prefix, AutomatonRepr to, Object label) {
        // The other graph's nodes are copied in first, then an edge is drawn to its start id,
        // which gets the same prefix.
        merge(prefix, to);
        addEdge(from, prefixId(prefix, to, to.startId), label);
    }

    public void merge(String prefix, AutomatonRepr repr) {
        for (Node node : repr.nodes)
            addNode(node.shape, prefixId(prefix, repr, node.id), node.label);

        for (Edge edge : repr.edges)
            addEdge(prefixId(prefix, repr, edge.from), prefixId(prefix, repr, edge.to), edge.label);

        // The alias key is added unchanged, and only the target is passed through prefixId.
        for (Map.Entry<String, String> entry : repr.aliases.entrySet())
            addAlias(entry.getKey(), prefixId(prefix, repr, entry.getValue()));

        // Carrying the reserved set over keeps these ids unprefixed when this graph is merged
        // again.
        reserved.addAll(repr.reserved);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("digraph {\n  rankdir=LR\n");

        // A LinkedHashMap keeps shapes in the order they were first seen, and each shape group
        // gets one node[shape=...] line.
        Map<String, List<Node>> nodeShapes = new LinkedHashMap<>();
        for (Node node : nodes) {
            List<Node> nodeList = nodeShapes.get(node.shape);
            if (nodeList == null)
                nodeShapes.put(node.shape, nodeList = new ArrayList<>());
            nodeList.add(node);
        }
        for (Map.Entry<String, List<Node>> entry : nodeShapes.entrySet()) {
            builder.append(String.format("  node[shape=%s];\n  ", entry.getKey()));
            for (Node node : entry.getValue())
                builder.append(String.format("%s[label=\"%s\"];", node.id, node.label));
            builder.append("\n");
        }
        for (Edge edge : edges) {
            String from = edge.from;
            String to = edge.to;
            // Follows chained aliases to the end, so with a→b and b→c an edge that starts at a is
            // printed as starting at c.
            while (aliases.containsKey(from))
                from = aliases.get(from);
            while (aliases.containsKey(to))
                to = aliases.get(to);
            builder.append(String.format("  %s -> %s [label=\"%s\"];\n", from, to, edge.label));
        }

        builder.append("}");
        return builder.toString();
    }

    public static class Node {
        private final String shape;
        private final String id;
        private final String label;

        public Node(String shape, String id, String label) {
            this.shape = shape;
            this.id = id;
            this.label = label;
        }
    }

    public static class Edge {
        private final String from;
        private final String to;
        private final String label;

        public Edge(String from, String to, String label) {
            this.from = from;
            this.to = to;
            this.label = label;
        }
    }
}
