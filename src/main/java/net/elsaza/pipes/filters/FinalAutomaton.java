/*
 * Compiled nondeterministic automaton over the code units of a typed value, stored in flat arrays.
 * The transitions of state s are next[nStart[s]] up to nStart[s]+nSize[s], and its reported ids
 * are produces[pStart[s]] up to pStart[s]+pSize[s]. Each transition packs a consuming flag in bit
 * 63, the target state in bits 32 to 62, and an inclusive code-unit range with lo in bits 0 to 15
 * and hi in bits 16 to 31. A transition without the flag is an epsilon move. Instance walks the
 * state set one unit at a time and reports ids only at the final position.
 */
package net.elsaza.pipes.filters;

import java.util.Arrays;
import java.util.Locale;

import net.elsaza.pipes.types.BinaryIterator;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.AutomatonRepr;

public class FinalAutomaton {

    public static final long CONSUMES = 1L << 63;
    public static final long NEXT = ((1L << 31) - 1) << 32;
    public static final long HI = ((1L << 16) - 1) << 16;
    public static final long LO = ((1L << 16) - 1);

    private final int[] produces;

    private final long[] next;
    private final int[] nStart;
    private final int[] nSize;

    private final int[] pStart;
    private final int[] pSize;
    /**
     * Chooses the iterator that yields code units and the format of the labels in repr.
     */
    private final Type type;

    public FinalAutomaton(
            Type type, int[] produces,
            long[] next, int[] nStart, int[] nSize,
            int[] pStart, int[] pSize) {
        this.type = type;
        this.produces = produces;
        this.next = next;
        this.nStart = nStart;
        this.nSize = nSize;
        this.pStart = pStart;
        this.pSize = pSize;
    }

    private static int nextState(long value) {
        return (int) ((value & NEXT) >>> 32);
    }

    /**
     * All three tests run (non-short-circuit &); for example, lo 0x61 and hi 0x7a accept c 0x6d
     * but reject 0x41, and an epsilon move never accepts.
     */
    private static boolean accepts(long value, int c) {
        return consumes(value) & (value & LO) <= c & c <= (value & HI) >>> 16;
    }

    private static boolean consumes(long value) {
        return (CONSUMES & value) != 0;
    }

    public AutomatonRepr repr(boolean simplify) {
        AutomatonRepr repr = new AutomatonRepr("s0");
        // Counts incoming transitions per state, so simplify can tell which states are entered
        // from one place only.
        int[] incidence = new int[pStart.length];
        for (long transition : next)
            incidence[nextState(transition)]++;
        boolean[] visited = new boolean[nStart.length];
        for (int i = 0; i < nStart.length; i++)
            visitNode(repr, i, simplify, visited, incidence);

        return repr;
    }

    /**
     * States with reported ids are drawn as double circles; simplify merges each listener node
     * into its state instead of adding a separate diamond node.
     */
    private void visitNode(AutomatonRepr repr, int i, boolean simplify, boolean[] visited, int[] incidence) {
        if (visited[i]) return;

        if (pSize[i] > 0) {
            repr.addNode("doublecircle", "s" + i, simplify ? "" : i);
            for (int j = pStart[i]; j < pStart[i] + pSize[i]; j++)
                if (simplify) {
                    repr.addAlias("listener_" + produces[j], "s" + i);
                } else {
                    repr.addNode("diamond", "listener_" + produces[j], produces[j]);
                    repr.addEdge("s" + i, "listener_" + produces[j], "");
                    repr.addReserved("listener_" + produces[j]);
                }
        } else
            repr.addNode("circle", "s" + i, simplify ? "" : i);

        // With simplify, a chain of states that each have one in and one out transition and no ids
        // is folded into one edge. After a transition whose lo equals hi, only transitions with
        // equal lo and hi are absorbed, so 'a','b','c' become "abc". After a range, only epsilon
        // moves are absorbed. Absorbed states are marked visited and are not drawn on their own.
        for (int j = nStart[i]; j < nStart[i] + nSize[i]; j++) {
            int state = (int) ((next[j] & NEXT) >>> 32);
            StringBuilder trans = new StringBuilder(makeLabel(next[j]));
            if (sameLoHi(next[j]))
                while (simplify && nSize[state] == 1 && incidence[state] == 1 && pSize[state] == 0 && sameLoHi(next[nStart[state]])) {
                    visited[state] = true;
                    long transition = next[nStart[state]];
                    state = (int) ((transition & NEXT) >>> 32);
                    trans.append(makeLabel(transition));
                }
            else
                while (simplify && nSize[state] == 1 && incidence[state] == 1 && pSize[state] == 0 && !consumes(next[nStart[state]])) {
                    visited[state] = true;
                    long transition = next[nStart[state]];
                    state = (int) ((transition & NEXT) >>> 32);
                    trans.append(makeLabel(transition));
                }
            repr.addEdge("s" + i, "s" + state, trans.toString());
        }
    }

    private boolean sameLoHi(long transition) {
        long lo = transition & LO;
        long hi = (transition & HI) >>> 16;
        return lo == hi;
    }

    /**
     * Epsilon moves get an empty label, a single unit gets its value, the full range 0 to 0xFFFF
     * gets "?", and an open end shows "*"; for a string type, lo 0x30 and hi 0x39 give "[0-9]".
     */
    private String makeLabel(long transition) {
        if (consumes(transition)) {
            long lo = transition & LO;
            long hi = (transition & HI) >>> 16;
            if (hi == lo)
                return makeValue(lo);
            else if (hi == LO && lo == 0)
                return "?";
            else
                return "[" + (lo == 0 ? "*" : makeValue(lo)) + "-" + (hi == LO ? "*" : makeValue(hi)) + "]";
        } else return "";
    }

    /**
     * Strings show the character itself; other types show four hex digits, so 0x41 gives "0041".
     */
    private String makeValue(long unit) {
        char c = (char) unit;
        if (Type.STRING.equals(type)) {
            return String.format((Locale) null, "%c", c);
        } else
            return String.format((Locale) null, "%04x", (int) c);
    }

    public Instance newInstance() {
        return new Instance();
    }

    /**
     * Holds the run state of one user: arr1 and arr2 are the current and next state sets, and list
     * stamps each state with the run in which it was last added, so no clearing is needed between
     * steps.
     */
    public final class Instance {
        private final Arr arr1 = new Arr();
        private final Arr arr2 = new Arr();
        private final int[] list;
        private final BinaryIterator iterator;
        private int run;

        {
            // Starting at MAX_VALUE makes the first nextRun wrap to MIN_VALUE, step past it and
            // fill list with MIN_VALUE, so no stale stamp can equal a live run.
            run = Integer.MAX_VALUE;
            list = new int[nStart.length];
            iterator = type.newIterator();
        }

        /**
         * If reset rejects the input, nothing is processed; the iterator is cleared in either
         * case.
         */
        public void offer(Object input, AutomatonListener listener) {
            if (iterator.reset(input))
                process(iterator, listener);
            iterator.clear();
        }

        /**
         * Each input position gets a fresh stamp. MIN_VALUE is kept as the "never added" mark, and
         * on wrap-around every stamp is reset to it.
         */
        private void nextRun() {
            if (++run == Integer.MIN_VALUE) {
                run++;
                Arrays.fill(list, Integer.MIN_VALUE);
            }
        }

        /**
         * The start state's epsilon closure is added before any unit is read, so an empty input
         * reports the ids reachable from state 0. Each unit then moves every state in P along its
         * accepting transitions into Q, and the two sets swap.
         */
        private void process(BinaryIterator input, AutomatonListener listener) {
            Arr P = arr1;
            Arr Q = arr2;
            P.n = Q.n = 0;

            nextRun();
            addState(P, 0, input.isLast(), listener);
            while (input.moveNext()) {
                nextRun();
                int c = input.current();
                boolean last = input.isLast();
                for (int j = 0; j < P.n; j++) {
                    int state = P.V[j];
                    for (int k = nStart[state], kk = k + nSize[state]; k < kk; k++)
                        if (accepts(next[k], c))
                            addState(Q, nextState(next[k]), last, listener);
                }
                Arr T = Q;
                Q = P;
                P = T;
                Q.n = 0;
            }
        }

        /**
         * Adds a state and its epsilon closure. The stamp check stops both duplicates and epsilon
         * cycles, ids are reported only at the last position, and only states with a consuming
         * transition are stored, since only they can advance.
         */
        private void addState(Arr arr, int state, boolean last, AutomatonListener listener) {
            if (list[state] == run) return;

            list[state] = run;
            if (last)
                for (int j = pStart[state], jj = j + pSize[state]; j < jj; j++)
                    listener.onMatch(produces[j]);

            boolean consumes = false;
            for (int j = nStart[state], jj = j + nSize[state]; j < jj; j++)
                if (!FinalAutomaton.consumes(next[j]))
                    addState(arr, nextState(next[j]), last, listener);
                else
                    consumes = true;
            if (consumes) {
                // Capacity starts at 1 and doubles when full.
                if (arr.n == arr.V.length) arr.V = Arrays.copyOf(arr.V, arr.V.length * 2);
                arr.V[arr.n++] = state;
            }
        }

        private class Arr {
            private int[] V = new int[1];
            private int n = 0;
        }
    }
}
