/*
 * Keeps registered filter and sink pairs and compiles them lazily into one shared frozen
 * automaton, then runs objects through it and hands each match to the caller's FilterAction with
 * the matching pair's sink. register, unregister and clear change the pair map under the runtime
 * lock and bump masterVersion, either at once when autoFlush is on or later through flush. The
 * next flow, forceUpdate or repr sees the version change and builds a new GlobalAutomata from a
 * copy of the pairs. Each LocalAutomata then rewires its listeners and its instance once for that
 * version. flow and flowMany borrow a LocalAutomata from the pool, while flowSingle always uses
 * the one shared instance.
 */
package net.elsaza.pipes.filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.elsaza.pipes.FilterAction;
import net.elsaza.pipes.util.AutomatonRepr;
import net.elsaza.pipes.util.ObjectPool;

public class FilterRuntime<T> {

    /**
     * Pool of per-run automata built by the factory lambda; flow and flowMany borrow one for the
     * length of a call.
     */
    private final ObjectPool<LocalAutomata> pool;
    private final LocalAutomata single;
    /**
     * Keyed by the caller's id, so registering an id that is already present replaces its pair.
     */
    private final Map<Object, FilterPair> pairs;
    private final FilterRegistrar registrar;
    private final FilterReprBuilder reprBuilder;
    private final boolean autoFlush;
    /**
     * Change counter; the compiled automaton is rebuilt whenever its version differs from this
     * value.
     */
    private volatile long masterVersion;
    /**
     * Current compiled snapshot; it is replaced whole and read without the lock.
     */
    private volatile GlobalAutomata automata;

    /**
     * Runtime whose sinks are ObjectSinks; its flow methods always pass FilterAction.DEFAULT.
     */
    public static class Default extends FilterRuntime<ObjectSink> {

        /**
         * Calls the implicit super(), so autoFlush is on.
         */
        public Default() {

        }

        public Default(boolean autoFlush) {
            super(autoFlush);
        }

        public int flow(Object obj) {
            return flow(obj, FilterAction.DEFAULT);
        }

        public int flowMany(Iterable<?> obj) {
            return flowMany(obj, FilterAction.DEFAULT);
        }

        public int flowSingle(Object obj) {
            return flowSingle(obj, FilterAction.DEFAULT);
        }
    }

    public FilterRuntime() {
        this(true);
    }

    public FilterRuntime(boolean autoFlush) {
        this.autoFlush = autoFlush;
        this.pairs = new HashMap<>();
        this.registrar = new FilterRegistrar();
        this.reprBuilder = new FilterReprBuilder();
        this.masterVersion = 0;
        // Version 0 snapshot, compiled from the empty map.
        this.automata = new GlobalAutomata(masterVersion);

        single = new LocalAutomata();
        pool = new ObjectPool<>(() -> new LocalAutomata());
    }

    /**
     * Returns the new version when autoFlush is on; otherwise returns the unchanged version, and
     * flows ignore the change until flush.
     */
    public synchronized long register(Object id, Filter filter, T sink) {
        pairs.put(id, new FilterPair(id, filter, sink));
        return maybeAutoFlush();
    }

    /**
     * Ids that are not registered are skipped without error.
     */
    public synchronized long unregister(Object... ids) {
        for (Object id : ids)
            pairs.remove(id);
        return maybeAutoFlush();
    }

    public synchronized long clear() {
        pairs.clear();
        return maybeAutoFlush();
    }

    private long maybeAutoFlush() {
        return autoFlush ? flush() : masterVersion;
    }

    /**
     * Only bumps the counter; the rebuild happens lazily on the next flow, forceUpdate or repr.
     */
    public synchronized long flush() {
        return ++masterVersion;
    }

    public synchronized int size() {
        return pairs.size();
    }

    /**
     * Returns the number of onSingle deliveries counted in matchedInt for this object.
     */
    public int flow(Object obj, FilterAction<T> action) {
        try (ObjectPool<LocalAutomata>.Ref ref = pool.acquire()) {
            return ref.obj().flow(obj, action);
        }
    }

    /**
     * Returns how many filters matched at least one element of the iterable.
     */
    public int flowMany(Iterable<?> obj, FilterAction<T> action) {
        try (ObjectPool<LocalAutomata>.Ref ref = pool.acquire()) {
            return ref.obj().flowMany(obj, action);
        }
    }

    public int flowSingle(Object obj, FilterAction<T> action) {
        return single.flow(obj, action);
    }

    /**
     * Compiles the current version now, so the first flow does not pay for the build.
     */
    public void forceUpdate() {
        internalGlobalUpdate();
    }

    public AutomatonRepr repr(boolean simplify) {
        // Brings the build up to date, then holds it so the automaton and the pairs come from it.
        GlobalAutomata saved = internalGlobalUpdate();
        AutomatonRepr repr = saved.automata.repr(simplify);
        AutomatonRepr temp = new AutomatonRepr("");
        // The id is threaded through each build call so node ids stay distinct across filters.
        int id = 0;
        for (int i = 0; i < saved.pairs.size(); i++) {
            FilterPair pair = saved.pairs.get(i);
            id = reprBuilder.build(pair.filter, temp, id);
            temp.addNode("rectangle", "filter_" + i, pair.id);
            temp.addEdge(temp.getStartId(), "filter_" + i, "");
        }
        // The filter graphs are merged under the "f_" prefix so their node names do not clash with
        // the automaton's names.
        repr.merge("f_", temp);
        return repr;
    }
    /**
     * Double-checked update: the volatile field is read without the lock, and the version is
     * checked again inside the lock, so concurrent callers build a version only once.
     */
    private GlobalAutomata internalGlobalUpdate() {
        GlobalAutomata savedAutomata = automata;
        if (savedAutomata.version != masterVersion) {
            synchronized (this) {
                if (automata.version != masterVersion)
                    automata = new GlobalAutomata(masterVersion);
                savedAutomata = automata;
            }
        }
        return savedAutomata;
    }

    /**
     * Ties a caller id to its filter and sink; it is used both to build the shared automaton and
     * to wire the per-run listeners.
     */
    private class FilterPair {
        private final Object id;
        private final Filter filter;
        private final T sink;

        public FilterPair(Object id, Filter filter, T sink) {
            this.id = id;
            this.filter = filter;
            this.sink = sink;
        }

        public void register(BuildingAutomata automata) {
            registrar.register(filter, automata);
        }

        /**
         * Wires a ThreadLocalListener for this pair into listeners through the registrar, so this
         * pair's matches in this LocalAutomata reach its sink.
         */
        public void register(LocalAutomata local, LocalListenersImpl listeners) {
            registrar.register(filter, listeners, new ThreadLocalListener(this, local));
        }
    }

    /**
     * Immutable snapshot: the copied pair list and the automaton built from it share one order,
     * which maybeSync relies on when it registers listeners in the same order.
     */
    private class GlobalAutomata {
        private final FinalAutomata automata;
        private final long version;
        private final List<FilterPair> pairs;

        private GlobalAutomata(long version) {
            List<FilterPair> copied;
            synchronized (FilterRuntime.this) {
                copied = new ArrayList<>(FilterRuntime.this.pairs.values());
            }
            this.version = version;
            this.pairs = copied;
            automata = makeFrozen();
        }

        private FinalAutomata makeFrozen() {
            BuildingAutomata temp = new BuildingAutomata();
            for (FilterPair pair : pairs)
                pair.register(temp);
            return temp.freeze();
        }
    }

    /**
     * Per-run state read back by ThreadLocalListener callbacks: the current element, the action,
     * the mode and the counters.
     */
    private class LocalAutomata {
        /**
         * Listeners that buffered at least one element during the current flowMany; being a set,
         * each one is flushed once.
         */
        private final Set<ThreadLocalListener> matched = new HashSet<>();
        private Object last = null;
        private FilterAction<T> lastAction = null;
        /**
         * Chooses whether a match calls onSingle at once or is buffered for a batch.
         */
        private boolean single;
        /**
         * Number of elements seen in the current flowMany, compared with each buffer's size in
         * flush.
         */
        private volatile int count = 0;
        private volatile int matchedInt = 0;
        private volatile long version = 0;
        private volatile FinalAutomata.Instance instance = null;
        private volatile Iterable<?> lastList;

        public int flow(Object obj, FilterAction<T> action) {
            this.single = true;
            before(action);
            // last is set before the automaton runs so listeners can read the element, and it is
            // cleared afterwards.
            instance.flow(last = obj);
            last = null;
            lastAction = null;
            return matchedInt;
        }

        /**
         * A null list counts as empty: no elements are offered, nothing is flushed, and the result
         * is 0.
         */
        public int flowMany(Iterable<?> list, FilterAction<T> action) {
            this.single = false;
            before(action);
            this.lastList = list;
            if (list != null)
                for (Object obj : list) {
                    count++;
                    instance.flow(last = obj);
                    last = null;
                }

            // Only after every element has run does each matched listener deliver its batch, once.
            for (ThreadLocalListener listener : matched)
                listener.flush();
            lastList = null;
            lastAction = null;

            return matched.size();
        }

        /**
         * Syncs first, so the instance reflects the latest version before the per-run state is
         * reset.
         */
        private void before(FilterAction<T> action) {
            maybeSync();
            matched.clear();
            matchedInt = 0;
            count = 0;
            lastAction = action;
        }

        /**
         * Rebuilds the listeners and the instance on first use or when the global version has
         * moved; listeners are added in the snapshot's pair order.
         */
        private GlobalAutomata maybeSync() {
            GlobalAutomata savedAutomata = internalGlobalUpdate();
            if (savedAutomata.version != version || instance == null) {
                LocalListenersImpl listeners = new LocalListenersImpl();
                for (FilterPair pair : savedAutomata.pairs)
                    pair.register(this, listeners);
                version = savedAutomata.version;
                instance = savedAutomata.automata.newInstance(listeners);
            }
            return savedAutomata;
        }
    }

    /**
     * Receives match callbacks for one pair inside one LocalAutomata.
     */
    private class ThreadLocalListener implements FilterListener {
        private final FilterPair pair;
        private final LocalAutomata local;
        private final List<Object> list;

        public ThreadLocalListener(FilterPair pair, LocalAutomata local) {
            this.pair = pair;
            this.local = local;
            this.list = new ArrayList<>();
        }

        @Override
        public void onMatch(long run, boolean value) {
            // A false value is ignored. In single mode the action runs at once, and in batch mode
            // the element is buffered.
            if (value)
                if (local.single) {
                    try {
                        // Exceptions from the action are logged, and the match is still counted.
                        local.lastAction.onSingle(local.last, pair.sink);
                    } catch (Throwable e) {
                        Logger.getLogger(ThreadLocalListener.class.getName()).log(Level.WARNING, "Uncaught exception", e);
                    }
                    local.matchedInt++;
                } else {
                    list.add(local.last);
                    local.matched.add(this);
                }
        }

        /**
         * When the buffer holds as many entries as elements were seen, the original iterable is
         * passed instead of a copy; for example, 3 elements with 3 buffered passes lastList
         * itself.
         */
        public void flush() {
            try {
                if (list.size() == local.count)
                    local.lastAction.onBatch(local.lastList, pair.sink);
                else
                    local.lastAction.onBatch(new ArrayList<>(list), pair.sink);
            } catch (Throwable e) {
                Logger.getLogger(ThreadLocalListener.class.getName()).log(Level.WARNING, "Uncaught exception", e);
            } finally {
                // The buffer is emptied even when the action throws, so the next run starts empty.
                list.clear();
            }
        }
    }
}
