/*
 * Runs many pipes behind one shared filter runtime. Each registration takes a fresh numeric id,
 * registers its filter under that id with FilterRuntime, and pairs it with a PipeInstance through
 * PipeSendingValve, which forwards whatever the runtime hands it to that instance. The returned
 * RuntimeValve is also kept in a set so size and destroy can reach every live registration. Text
 * commands go through one compiler bound to the property source, and full pipes are split into
 * their filter chain and the unfiltered pipe before registering. Online registrations are started
 * at once on a fresh scheduler context.
 */
package net.elsaza.pipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.elsaza.pipes.filters.AndFilter;
import net.elsaza.pipes.filters.Filter;
import net.elsaza.pipes.filters.FilterOptimizer;
import net.elsaza.pipes.filters.FilterRuntime;
import net.elsaza.pipes.filters.ObjectSink;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import net.elsaza.pipes.stateful.FullPipeImpl;
import net.elsaza.pipes.stateless.EmptyPipe;
import net.elsaza.pipes.time.DefaultScheduler;
import net.elsaza.pipes.time.Scheduler;
import net.elsaza.pipes.time.SchedulerContext;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.util.AutomatonRepr;
import net.elsaza.pipes.util.ThreadFactories;

public class PipeRuntime {
    private static final ThreadFactories FACTORIES = new ThreadFactories("pipes");
    /**
     * incrementAndGet means the first id is 1 and ids are never reused within one runtime.
     */
    private final AtomicLong queries = new AtomicLong(0);
    private final PropertySource source;
    private final Scheduler scheduler;
    private final FilterRuntime.Default runtime;
    /**
     * Only touched from synchronized methods, which guard this plain HashSet.
     */
    private final Set<RuntimeValve> valves;
    private final PipeCompiler<FullPipe> compiler;

    public PipeRuntime() {
        this(new MapPropertySource(), new DefaultScheduler());
    }

    public PipeRuntime(PropertySource source, Scheduler scheduler) {
        this(source, scheduler, true);
    }

    public PipeRuntime(PropertySource source, Scheduler scheduler, boolean autoFlush) {
        this.source = source;
        this.scheduler = scheduler;
        this.runtime = new FilterRuntime.Default(autoFlush);
        this.valves = Sets.newHashSet();
        // Built once; newCompiler hands out this same instance on every call.
        this.compiler = PipeCompilers.get().withSource(source);
    }

    public AutomatonRepr repr(boolean simplify) {
        return runtime.repr(simplify);
    }

    public void forceUpdate() {
        runtime.forceUpdate();
    }

    public int flow(Object obj) {
        return runtime.flow(obj);
    }

    public int flowMany(Iterable obj) {
        return runtime.flowMany(obj);
    }

    public Valve addOnline(String command, Sink sink) throws PipeException {
        return addOnline(newCompiler().compile(command), sink);
    }

    public Valve addOnline(Pipe pipe, Sink sink) throws PipeException {
        return add(true, pipe, sink);
    }

    public Valve addOffline(String command, Sink sink) throws PipeException {
        return addOffline(newCompiler().compile(command), sink);
    }

    public Valve addOffline(Pipe pipe, Sink sink) throws PipeException {
        return add(false, pipe, sink);
    }

    /**
     * Registered offline; the empty RAW pipe passes raw events to FilterSinkSink, which adapts
     * them for the ObjectSink.
     */
    public Valve addFilter(Filter filter, ObjectSink sink) {
        return add(false, filter, new EmptyPipe(Metadata.RAW), new FilterSinkSink(sink));
    }

    public PipeCompiler<FullPipe> newCompiler() {
        return compiler;
    }

    /**
     * Peels nested full pipes: FullPipe(f1, FullPipe(f2, p)) yields filters [f1, f2] and pipe p,
     * which are ANDed and optimized. A plain pipe gives an empty filter list.
     */
    public Valve add(boolean online, Pipe pipe, Sink sink) throws PipeException {
        List<Filter> filters = new ArrayList<>();
        while (pipe instanceof FullPipe) {
            FullPipe full = (FullPipe) pipe;
            filters.add(full.filter());
            pipe = full.unfiltered();
        }
        Filter filter = FilterOptimizer.optimize(new AndFilter(filters));
        return add(online, filter, pipe, sink);
    }

    public synchronized Valve add(boolean online, Filter filter, Pipe pipe, Sink sink) {
        // A null sink is replaced with an anonymous empty sink so newInstance always gets one.
        if (sink == null) sink = new Sink.Empty() {};
        PipeInstance instance = pipe.newInstance(sink);
        // The instance is started before it is registered, so it is running before the runtime can
        // send it anything.
        if (online) turnOnDefault(instance);
        return add(instance, filter, pipe);
    }

    public synchronized Valve add(boolean online, Valve valve) {
        // Detaching unregisters from this runtime and must find the valve in its set; a valve from
        // another runtime or already detached is rejected. The instance itself is reused, not
        // destroyed.
        if (!valve.dettach()) throw new IllegalArgumentException("Cannot add an already dettached valve");
        PipeInstance instance = valve.instance();
        if (online) turnOnDefault(instance);
        return add(instance, valve.filter(), valve.pipe());
    }

    public synchronized Valve add(PipeInstance instance, Filter filter, Pipe pipe) {
        // Re-adding a detached valve returns a new RuntimeValve with a new id.
        long id = queries.incrementAndGet();
        runtime.register(id, filter, new PipeSendingValve(instance));
        RuntimeValve valve = new RuntimeValve(filter, pipe, instance, id);
        valves.add(valve);
        return valve;
    }

    /**
     * Shares source and scheduler but starts with no valves and with autoFlush on, whatever this
     * runtime uses.
     */
    public PipeRuntime isolate() {
        return new PipeRuntime(source, scheduler);
    }

    public class RuntimeValve implements Valve {
        private final Filter filter;
        private final Pipe pipe;
        private final PipeInstance instance;
        private final long query;

        public RuntimeValve(Filter filter, Pipe pipe, PipeInstance instance, long query) {
            this.filter = filter;
            this.pipe = pipe;
            this.instance = instance;
            this.query = query;
        }

        public long id() {
            return query;
        }

        @Override
        public Filter filter() {
            return filter;
        }

        @Override
        public Pipe pipe() {
            return pipe;
        }

        @Override
        public PipeInstance instance() {
            return instance;
        }

        public Metadata metadata() {
            return pipe.metadata();
        }

        public void flowUnfiltered(Object obj) {
            instance.flow(obj);
        }

        public void flowManyUnfiltered(Iterable obj) {
            instance.flowMany(obj);
        }

        public void turnOn() {
            turnOnDefault(instance);
        }

        public void turnOn(SchedulerContext schedulerContext) {
            instance.turnOn(schedulerContext);
        }

        public void advanceTo(long time) {
            instance.advanceTo(time);
        }

        @Override
        public boolean dettach() {
            // Unregistering happens even if the valve is no longer in the set; the result reflects
            // only set removal.
            runtime.unregister(query);
            return remove(this);
        }

        @Override
        public boolean destroy() {
            // Only the call that actually removes the valve destroys the instance, so a second
            // destroy returns false without destroying it again.
            if (!dettach()) return false;
            instance.destroy();
            return true;
        }

        @Override
        public String toString() {
            return FullPipeImpl.makeString(filter, pipe);
        }
    }

    private synchronized boolean remove(Valve valve) {
        return valves.remove(valve);
    }

    public synchronized int size() {
        return valves.size();
    }

    public synchronized void destroy() {
        // Iterates over a copy because each destroy removes its valve from the set, which would
        // break iteration over the set itself.
        for (Valve valve : Lists.newArrayList(valves)) {
            valve.destroy();
        }
    }

    /**
     * Every instance gets its own scheduler context, which is turned on before it is started.
     */
    private void turnOnDefault(PipeInstance instance) {
        SchedulerContext schedulerContext = scheduler.newContext();
        instance.turnOn(schedulerContext);
        schedulerContext.start();
    }

    public void flush() {
        runtime.flush();
    }

    public PropertySource source() {
        return source;
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    private static class PipeSendingValve implements ObjectSink {
        private final PipeInstance instance;

        public PipeSendingValve(PipeInstance instance) {
            this.instance = instance;
        }

        @Override
        public void onSingle(Object obj) {
            instance.flow(obj);
        }

        @Override
        public void onBatch(Iterable obj) {
            instance.flowMany(obj);
        }
    }

    private static class FilterSinkSink extends Sink.Empty {
        private final ObjectSink sink;

        public FilterSinkSink(ObjectSink sink) {
            this.sink = sink;
        }

        @Override
        public void onRaw(RawEvent raw) {
            // Each raw event is forwarded whole as one batch.
            sink.onBatch(raw);
        }
    }

}
