/*
 * Builds a nondeterministic automaton over the code units a Type's BinaryIterator yields, then
 * packs it into flat arrays for FinalAutomaton. Builder grows a single chain of states and always
 * extends from the last added state, so literal, fuzzy, range, any and zeroOrMore compose in call
 * order; build copies the chain and marks its tail with a produced value. merge folds such
 * automata into one and shares matching prefixes, and freeze lays the states out in index order.
 * Transitions refer to their targets by index into states.
 */
package net.elsaza.pipes.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.elsaza.pipes.types.BinaryIterator;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Preconditions;

/** This class is not thread-safe. */
public class BuildingAutomaton {
    private final Type type;
    /**
     * Index 0 is the initial state; states are only appended, so an index never changes once
     * assigned.
     */
    private final List<State> states;
    /** How many transitions lead into each state; counted at the first merge, then kept by merge. */
    private List<Integer> incoming;

    public BuildingAutomaton() {
        this(Type.STRING);
    }

    public BuildingAutomaton(Type type) {
        this(type, makeInitial());
    }

    private static List<State> makeInitial() {
        List<State> list = new ArrayList<>();
        list.add(new State()); // initial
        return list;
    }

    private BuildingAutomaton(Type type, List<State> list) {
        this.type = type;
        this.states = list;
    }

    public Type type() {
        return type;
    }

    /**
     * Two passes: the first totals transitions and produced values to size the arrays, the second
     * gives each state a contiguous slice. For states with 2, 0 and 3 transitions, nStart becomes
     * 0, 2, 2 and nSize 2, 0, 3, so state i owns next[nStart[i]] through next[nStart[i] + nSize[i]
     * - 1]; pStart and pSize index produces the same way.
     */
    public FinalAutomaton freeze() {
        int totalNext = 0, totalProduces = 0;
        for (State state : states) {
            totalNext += state.transitions.size();
            totalProduces += state.produces.size();
        }

        int size = states.size();
        int[] nStart = new int[size], nSize = new int[size],
                pStart = new int[size], pSize = new int[size],
                produces = new int[totalProduces];
        long[] next = new long[totalNext];

        for (int i = 0; i < size; i++) {
            State state = states.get(i);

            // Each slice starts where the previous one ended, so the sizes of state i - 1 must
            // already be filled in when state i is placed.
            nStart[i] = i > 0 ? nStart[i - 1] + nSize[i - 1] : 0;
            pStart[i] = i > 0 ? pStart[i - 1] + pSize[i - 1] : 0;
            nSize[i] = state.transitions.size();
            pSize[i] = state.produces.size();

            for (int j = 0; j < state.transitions.size(); j++)
                next[nStart[i] + j] = state.transitions.get(j).toLong();

            for (int j = 0; j < state.produces.size(); j++)
                produces[pStart[i] + j] = state.produces.get(j);
        }

        return new FinalAutomaton(type, produces, next, nStart, nSize, pStart, pSize);
    }

    /**
     * Walks both automata from their initial states together, reusing transitions that match
     * exactly into states that nothing else leads to, and adding offset to every value morph produces.
     */
    public BuildingAutomaton merge(BuildingAutomaton morph, int offset) {
        // Automata of different types are refused before any state is touched.
        Preconditions.checkArgument(morph.type.equals(this.type), "invalid merging type: %s", morph.type);

        Map<Integer, Integer> converted = new HashMap<>();
        // morph's counts are taken fresh on every call, while this side's come from the field.
        if (incoming == null) incoming = countIncoming();
        // Start by pairing both initial states; converted records which state here each visited
        // morph state became.
        merge(0, morph, 0, offset, converted, morph.countIncoming());
        return this;
    }

    private List<Integer> countIncoming() {
        List<Integer> counts = new ArrayList<>(Collections.nCopies(states.size(), 0));
        for (State state : states)
            for (Transition transition : state.transitions)
                counts.set(transition.next, counts.get(transition.next) + 1);
        return counts;
    }

    /**
     * Depth-first copy of morph's state fromState into toState, with one recursive call for each
     * morph state newly reached.
     */
    private void merge(int toState, BuildingAutomaton morph, int fromState, int offset, Map<Integer, Integer> converted, List<Integer> morphIncoming) {
        // A morph state that is already paired is not visited again, which stops loops such as
        // zeroOrMore's self-transition.
        if (converted.containsKey(fromState)) return;
        converted.put(fromState, toState);

        State to = states.get(toState);
        State from = morph.states.get(fromState);

        // Produced values are shifted by offset, so build(0) merged with offset 3 produces 3 here;
        // values already on toState stay, so one state can produce several.
        for (Integer produce : from.produces)
            to.produces(produce + offset);
        for (int i = 0; i < from.transitions.size(); i++) {
            Transition fromTrans = from.transitions.get(i);

            boolean found = false;
            for (int j = 0; j < to.transitions.size(); j++) {
                Transition toTrans = to.transitions.get(j);
                // matches ignores the target state, so a shared transition leads into the existing
                // branch; only when each side reaches its target by this transition alone, else
                // the other paths into either state would take on the other's continuation.
                if (!fromTrans.matches(toTrans) || incoming.get(toTrans.next) != 1 || morphIncoming.get(fromTrans.next) != 1) continue;
                // Continue inside the existing branch; the two target states are now paired.
                merge(toTrans.next, morph, fromTrans.next, offset, converted, morphIncoming);
                found = true;
                break;
            }

            if (!found) {
                // A morph state reached again by another transition reuses its earlier copy;
                // otherwise a fresh state is appended with zero incoming, which keeps incoming
                // indexed like states.
                int oldNext = fromTrans.next;
                Integer newNext = converted.get(oldNext);
                if (newNext == null) {
                    newNext = add(new State());
                    incoming.add(0);
                }
                // Counted before recursing, so later match checks see this transition.
                incoming.set(newNext, incoming.get(newNext) + 1);
                // toRaw copies the consumes flag, range and identifier but points the transition
                // at the index here.
                to.toRaw(newNext, fromTrans);
                // Returns at once if oldNext was already converted; otherwise it fills in the new
                // state.
                merge(newNext, morph, oldNext, offset, converted, morphIncoming);
            }
        }
    }

    /**
     * The tail of the chain that Builder extends, i.e. the state added most recently.
     */
    private State last() {
        return states.get(lastIdx());
    }

    private int lastIdx() {
        return states.size() - 1;
    }

    private int add(State state) {
        states.add(state);
        return states.size() - 1;
    }

    /**
     * Each State gets new lists, so the copy can gain states, transitions or produced values
     * without changing this automaton; the Transition objects, whose fields are final, are shared.
     */
    public BuildingAutomaton copy() {
        List<State> states = new ArrayList<>();
        for (State state : this.states)
            states.add(state.copy());
        return new BuildingAutomaton(type, states);
    }

    /**
     * Keeps one private automaton whose last state is where the next step attaches; each step
     * appends states and leaves a new last state.
     */
    public static class Builder {
        private final BuildingAutomaton auto;
        private final Type type;

        public Builder() {
            this(Type.STRING);
        }

        public Builder(Type type) {
            this.type = type;
            this.auto = new BuildingAutomaton(type);
        }

        /**
         * Adds one exact transition per code unit, each to a new state; if the iterator rejects
         * the value nothing is added, and later steps continue from the same state.
         */
        public Builder literal(Object s) {
            BinaryIterator it = makeIterator(s);
            if (it == null) return this;

            while (it.moveNext())
                auto.last().to(auto.add(new State()), it.current(), null);
            return this;
        }

        /**
         * Null means the type's iterator could not reset to the value; range treats that as an
         * open bound.
         */
        private BinaryIterator makeIterator(Object s) {
            BinaryIterator it = type.newIterator();
            if (!it.reset(s)) return null;
            return it;
        }

        // Levenshtein-style automaton accepting values within the given number of edits of s
        public Builder fuzzy(Object s, int edits) {
            BinaryIterator it = makeIterator(s);
            if (it == null) return this;

            // After this, edits counts rows: row j holds the states reached after j edits, so one
            // allowed edit gives two rows. The join label below carries this incremented count,
            // e.g. 2 for one allowed edit.
            edits++;
            int[] P = new int[edits], Q = new int[edits];

            // Before any code unit is read, row j is reached by consuming j arbitrary units, each
            // one an insertion.
            P[0] = auto.lastIdx();
            for (int i = 1; i < edits; i++)
                auto.states.get(P[i - 1]).toAny(P[i] = auto.add(new State()), Arrays.asList("fuzzy1"));

            // For each code unit c, Q becomes the next column: a match keeps the row, while an
            // insertion (fuzzy1), skipping c without consuming (fuzzy2) or a substitution (fuzzy3)
            // each move one row down.
            while (it.moveNext()) {
                int c = it.current();
                // Row 0 allows only an exact match of c.
                auto.states.get(P[0]).to(Q[0] = auto.add(new State()), c, null);

                for (int j = 1; j < edits; j++) {
                    Q[j] = auto.add(new State());
                    auto.states.get(Q[j - 1]).toAny(Q[j], Arrays.asList("fuzzy1"));

                    auto.states.get(P[j]).to(Q[j], c, null);
                    auto.states.get(P[j - 1]).toNonConsuming(Q[j], Arrays.asList("fuzzy2"));
                    auto.states.get(P[j - 1]).toAny(Q[j], Arrays.asList("fuzzy3"));
                }

                // Swap so that P is the column after c; the old P array is reused as Q, and every
                // entry of it is overwritten in the next round.
                int[] T = Q;
                Q = P;
                P = T;
            }
            // Every row reaches the join state, which becomes last. With one allowed edit and a
            // two-unit value this method adds 1 + 2 * 2 + 1 = 6 states.
            int join = auto.add(new State());
            for (int i = 0; i < edits; i++)
                auto.states.get(P[i]).toNonConsuming(join, Arrays.asList("fuzzy", s, edits));
            return this;
        }

        /**
         * Accepts values between a and b in code-unit order; a null or rejected bound leaves that
         * side open. After a shared prefix it builds a's tail, the codes strictly between the
         * bounds and b's tail, and records every accepting end in toLink. All of those ends join a
         * final rendezvous state that becomes last.
         */
        public Builder range(Object a, Object b, boolean includeA, boolean includeB) {
            BinaryIterator ita = makeIterator(a), itb = makeIterator(b);
            int state = auto.lastIdx();

            boolean hasA = ita != null, hasB = itb != null,
                    moreA = hasA && ita.moveNext(),
                    moreB = hasB && itb.moveNext();
            List<Integer> toLink = new ArrayList<>();

            // Shared leading code units become plain exact transitions; the loop stops at the
            // first difference or when either value ends.
            while (moreA && moreB && ita.current() == itb.current()) {
                int newState = auto.add(new State());
                auto.states.get(state).to(newState, ita.current(), null);
                state = newState;

                moreA = ita.moveNext();
                moreB = itb.moveNext();
            }
            // a equals b and both ends are inclusive: the exact chain just built is the whole
            // range, with no rendezvous.
            if (hasA && hasB && !moreA && !moreB && (includeA && includeB))
                return this;

            // b is exhausted (it equals a or is a prefix of it) or below a, so no value fits; the
            // new unreachable state becomes last, and later steps hang off it.
            if (hasB && !moreB || moreA && moreB && ita.current() > itb.current()) {
                auto.add(new State());
                return this;
            }

            // The defaults mark a bound with no diverging code unit: -1 lies below every unit and
            // Character.MAX_VALUE + 1 above every unit. For example, a = "ad" and b = "ag" give ca
            // = 'd' and cb = 'g' after the shared 'a'.
            int ca = -1, cb = Character.MAX_VALUE + 1;
            ca = moreA ? ita.current() : ca;
            cb = moreB ? itb.current() : cb;

            // A value that follows a's path and then takes a higher code unit is above a, so each
            // step of a's tail sends nca + 1 and above through hardMulti to anything after it.
            if (ca >= 0) {
                int stateA = auto.add(new State());
                auto.states.get(state).to(stateA, ca, null);

                while (ita.moveNext()) {
                    int newStateA = auto.add(new State());

                    int nca = ita.current();
                    auto.states.get(stateA).to(newStateA, nca, null);
                    // At Character.MAX_VALUE no code unit is higher, so no range is added.
                    if (nca < Character.MAX_VALUE)
                        auto.states.get(stateA).toRange(hardMulti(toLink), nca + 1, Integer.MAX_VALUE, null);
                    stateA = newStateA;
                }

                // Inclusive: a itself and any extension of it, through softMulti; exclusive: at
                // least one more code unit after a.
                if (includeA)
                    softMulti(toLink, stateA);
                else
                    auto.states.get(stateA).toAny(hardMulti(toLink), null);
            } else if (!hasA || includeA) // a is a prefix of b, or absent: the prefix itself fits
                toLink.add(state);

            // With ca = 'd' and cb = 'g' this covers 'e' and 'f', each followed by anything; when
            // a has no diverging unit, ca = -1 makes the range start at 0.
            if (ca + 1 <= cb - 1) // characters strictly between a and b
                auto.states.get(state).toRange(hardMulti(toLink), ca + 1, cb - 1, null);

            // Mirror of a's tail: at each step along b, the lower code units 0 through ncb - 1
            // lead to anything after them.
            if (cb <= Character.MAX_VALUE) {
                int stateB = auto.add(new State());

                auto.states.get(state).to(stateB, cb, null);
                while (itb.moveNext()) {
                    int newStateB = auto.add(new State()), ncb = itb.current();

                    auto.states.get(stateB).to(newStateB, ncb, null);
                    // The path read so far is a proper prefix of b, so it sorts below b, and it
                    // has already passed a.
                    toLink.add(stateB);

                    if (ncb > 0)
                        auto.states.get(stateB).toRange(hardMulti(toLink), 0, ncb - 1, null);
                    stateB = newStateB;
                }

                if (includeB)
                    toLink.add(stateB);
            }

            // Every accepting end joins here through a range-labelled step; this state becomes
            // last.
            int rendezvous = auto.add(new State());
            for (Integer link : toLink) {
                auto.states.get(link).toNonConsuming(rendezvous, Arrays.asList("range", a, b, includeA, includeB));
            }

            return this;
        }

        /**
         * Returns an entry state with a non-consuming step to a state that loops on any code unit.
         * Callers enter it by consuming one unit, so that unit is required. Each call appends two
         * states and registers the loop state for the rendezvous.
         */
        private int hardMulti(List<Integer> toLink) {
            int pre = auto.add(new State()),
                    multi = auto.add(new State());
            auto.states.get(multi).toAny(multi, null);

            auto.states.get(pre).toNonConsuming(multi, Arrays.asList("zeroOrMore"));
            toLink.add(multi);
            return pre;
        }

        /**
         * Like hardMulti but attached directly to fromState, so fromState's own value is accepted
         * as well as any extension of it; range ignores the returned index.
         */
        private int softMulti(List<Integer> toLink, int fromState) {
            int multi = auto.add(new State());
            auto.states.get(multi).toAny(multi, null);

            auto.states.get(fromState).toNonConsuming(multi, Arrays.asList("zeroOrMore"));
            toLink.add(multi);
            return multi;
        }

        /**
         * A non-consuming step into a new last state that loops on any code unit, so the steps
         * that follow match after zero or more arbitrary units.
         */
        public Builder zeroOrMore() {
            auto.last().toNonConsuming(auto.add(new State()), Arrays.asList("zeroOrMore"));
            auto.last().toAny(auto.lastIdx(), null);
            return this;
        }

        public Builder any() {
            auto.last().toAny(auto.add(new State()), null);
            return this;
        }

        /**
         * Marks the tail of a copy, not of this builder's automaton, so the builder can keep
         * growing or build again with another value.
         */
        public BuildingAutomaton build(int produce) {
            BuildingAutomaton copy = auto.copy();
            copy.last().produces(produce);
            return copy;
        }
    }

    /**
     * Edge label: to gives lo and hi the same code unit, toAny uses lo 0 and hi -1, and
     * non-consuming edges use 0 and 0. matches compares identifier, so equal ranges added by
     * different builder steps stay distinct.
     */
    private static class Transition {
        private final boolean consumes;
        private final int next;
        private final int hi;
        private final int lo;
        private final List identifier;

        public Transition(boolean consumes, int next, int lo, int hi, List identifier) {
            this.consumes = consumes;
            this.next = next;
            this.lo = lo;
            this.hi = hi;
            this.identifier = identifier;
        }

        /**
         * Compares everything except next, so merge decides separately whether the two targets may
         * be shared.
         */
        public boolean matches(Transition o) {
            return this.consumes == o.consumes
                    && this.hi == o.hi
                    && this.lo == o.lo
                    && Objects.equals(this.identifier, o.identifier);
        }

        /**
         * Packs the edge into one long with FinalAutomaton's masks: next shifted by 32, hi by 16,
         * lo unshifted, plus the CONSUMES flag; bits outside each mask are dropped.
         */
        public long toLong() {
            long value = 0L;
            if (consumes) value |= FinalAutomaton.CONSUMES;
            value |= (((long)next) << 32) & FinalAutomaton.NEXT;
            value |= (((long)hi) << 16) & FinalAutomaton.HI;
            value |= (((long)lo)) & FinalAutomaton.LO;
            return value;
        }
    }

    /**
     * Holds the produced values and outgoing edges of one state; the mutators return the index of
     * the element they added.
     */
    private static class State {
        private final List<Integer> produces = new ArrayList<>();
        private final List<Transition> transitions = new ArrayList<>();

        public int produces(int value) {
            produces.add(value);
            return produces.size() - 1;
        }

        public int to(int state, int exact, List id) {
            return toRange(state, exact, exact, id);
        }

        public int toRange(int state, int lo, int hi, List id) {
            return add(new Transition(true, state, lo, hi, id));
        }

        public int toRaw(int state, Transition raw) {
            return add(new Transition(raw.consumes, state, raw.lo, raw.hi, raw.identifier));
        }

        public int toAny(int state, List id) {
            return add(new Transition(true, state, 0, -1, id));
        }

        public int toNonConsuming(int state, List id) {
            return add(new Transition(false, state, 0, 0, id));
        }

        private int add(Transition transition) {
            transitions.add(transition);
            return transitions.size() - 1;
        }

        public State copy() {
            State copy = new State();
            copy.produces.addAll(this.produces);
            copy.transitions.addAll(this.transitions);
            return copy;
        }
    }
}
