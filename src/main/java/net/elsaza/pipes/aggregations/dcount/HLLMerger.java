/*
 * Combines sketches added one by one; removal is unsupported unless an implementation overrides
 * it.
 */
package net.elsaza.pipes.aggregations.dcount;

interface HLLMerger {
    void add(HyperLogLog log);

    default void remove(HyperLogLog log) {
        throw new UnsupportedOperationException();
    }

    HyperLogLog get();
}
