/*
 * Exports JVM and host metrics as functions named sys.*, such as CPU load, memory, heap, threads,
 * disks, file descriptors, properties, version and uptime. Each exported method takes a spec
 * object and returns what that spec's get() returns. Each spec constructor declares the result
 * type, as a row, a sequence of rows or a map. Each spec reads from a static ValueCache shared by
 * all instances of its class, so every caller sees the same snapshot until the cache reloads. Most
 * caches extend MXBeanCache, which looks up the management beans once and passes them to a
 * four-argument load.
 */
package net.elsaza.pipes.functions;

import com.sun.management.OperatingSystemMXBean;
import com.sun.management.ThreadMXBean;
import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.net.InetAddress;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.Cacheable;
import net.elsaza.pipes.ConstantPropertySink;
import net.elsaza.pipes.DoNotOptimize;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.TypeParam;
import net.elsaza.pipes.TypedConstant;
import net.elsaza.pipes.Version;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.MapType;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.ValueCache;

public abstract class SystemOps {

    /**
     * Millisecond periods passed to the caches as their ttl: ONE_MINUTE for properties and
     * version, FIVE_SECONDS for the thread list and disks, and HALF_SECOND as the MXBeanCache
     * default.
     */
    public static final int ONE_MINUTE = 60000;
    public static final int FIVE_SECONDS = 5000;
    public static final int HALF_SECOND = 500;
    /**
     * Host name shared by every hostname() call, looked up through InetAddress; the ttl is 3600000
     * ms, which is 60 × ONE_MINUTE, and the placeholder string is handed to ValueCache next to it.
     */
    private static ValueCache<String> hostname = new ValueCache<String>(3600000L, "<unknown host>") {
        @Override
        public String load() throws Exception {
            return InetAddress.getLocalHost().getHostName();
        }
    };

    @Help(key = "scalar-sys-timestamp")
    @DoNotOptimize
    @Export("sys.timestamp")
    public static Double timestamp() {
        // Wall-clock milliseconds since the epoch, widened to Double like the other numeric
        // results here.
        return (double) System.currentTimeMillis();
    }

    @Help(key = "scalar-sys-hostname")
    @DoNotOptimize
    @Export("sys.hostname")
    public static String hostname() {
        return hostname.get();
    }

    @Help(key = "scalar-sys-cpu")
    @TypeParam
    @DoNotOptimize
    @Export("sys.cpu")
    public static Row cpu(@TypeParam CpuSpec cpu) {
        return cpu.get();
    }

    @Help(key = "scalar-sys-memory")
    @TypeParam
    @DoNotOptimize
    @Export("sys.memory")
    public static Row memory(@TypeParam MemorySpec heap) {
        return heap.get();
    }

    @Help(key = "scalar-sys-heap")
    @TypeParam
    @DoNotOptimize
    @Export("sys.heap")
    public static Row heap(@TypeParam HeapSpec heap) {
        return heap.get();
    }

    @Help(key = "scalar-sys-threads")
    @TypeParam
    @DoNotOptimize
    @Export("sys.threads")
    public static Row threads(@TypeParam ThreadsSpec threads) {
        return threads.get();
    }

    @Help(key = "scalar-sys-threadlist")
    @TypeParam
    @DoNotOptimize
    @Export("sys.threadlist")
    public static Iterable threadlist(@TypeParam ThreadListSpec threads) {
        return threads.get();
    }

    @Help(key = "scalar-sys-disks")
    @TypeParam
    @DoNotOptimize
    @Export("sys.disks")
    public static Iterable disks(@TypeParam DisksSpec disks) {
        return disks.get();
    }

    @Help(key = "scalar-sys-fds")
    @TypeParam
    @DoNotOptimize
    @Export("sys.fds")
    public static Row fds(@TypeParam FdsSpec fds) {
        return fds.get();
    }

    @Help(key = "scalar-sys-properties")
    @TypeParam
    @DoNotOptimize
    @Export("sys.properties")
    public static Object properties(@TypeParam SysPropsSpec props) {
        return props.get();
    }

    @Help(key = "scalar-sys-version")
    @TypeParam
    @DoNotOptimize
    @Export("sys.version")
    public static Row version(@TypeParam VersionSpec spec) {
        return spec.get();
    }

    @Help(key = "scalar-sys-uptime")
    @DoNotOptimize
    @Export("sys.uptime")
    public static Double uptime(UptimeSpec spec) {
        return spec.get();
    }

    /**
     * Supplies sys.cpu as a four-number row; the order of values in load must match the order of
     * FieldInfo entries in the constructor.
     */
    public static class CpuSpec extends TypedConstant<Row> implements ConstantPropertySink {
        private static final long serialVersionUID = 1L;
        private static ValueCache<Row> cache = new MXBeanCache<Row>() {
            @Override
            public Row load(OperatingSystemMXBean os, MemoryMXBean memory, ThreadMXBean thread, RuntimeMXBean runtime) {
                // Process and system load are fractions in 0..1, or negative when the platform
                // cannot report them; the load average is negative when unavailable; the core
                // count is widened to double.
                return new ArrayRow(os.getProcessCpuLoad(), os.getSystemCpuLoad(), os.getSystemLoadAverage(), (double) os.getAvailableProcessors());
            }
        };

        /**
         * The queue is not read, so sys.cpu takes no user arguments; the same holds for every spec
         * constructor in this file.
         */
        public CpuSpec(ArgQueue queue) {
            super(new RowType(new RowFields(null, null, new ClauseInfo(
                    new FieldInfo("process", Type.NUMBER),
                    new FieldInfo("system", Type.NUMBER),
                    new FieldInfo("loadavg", Type.NUMBER),
                    new FieldInfo("cores", Type.NUMBER)
            ))));
        }

        public Row get() {
            return cache.get();
        }
    }

    public static class UptimeSpec implements Cacheable, ConstantPropertySink {
        private static final long serialVersionUID = 1L;
        private static ValueCache<Double> cache = new MXBeanCache<Double>() {
            @Override
            public Double load(OperatingSystemMXBean os, MemoryMXBean memory, ThreadMXBean thread, RuntimeMXBean runtime) {
                // Milliseconds since JVM start, as reported by the RuntimeMXBean.
                return (double) runtime.getUptime();
            }
        };

        public UptimeSpec(ArgQueue queue) {
        }

        public Double get() {
            return cache.get();
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class MemorySpec extends TypedConstant<Row> implements ConstantPropertySink {
        private static final long serialVersionUID = 1L;
        private static ValueCache<Row> cache = new MXBeanCache<Row>() {
            @Override
            public Row load(OperatingSystemMXBean os, MemoryMXBean memory, ThreadMXBean thread, RuntimeMXBean runtime) {
                // Used amounts are derived as total minus free, e.g. total 16e9 and free 4e9 give
                // used 12e9; swap follows the same rule.
                long free = os.getFreePhysicalMemorySize();
                long total = os.getTotalPhysicalMemorySize();
                long freeswap = os.getFreeSwapSpaceSize();
                long totalswap = os.getTotalSwapSpaceSize();
                return new ArrayRow((double) (total - free), (double) total, (double) (totalswap - freeswap), (double) totalswap);
            }
        };

        public MemorySpec(ArgQueue queue) {
            super(new RowType(new RowFields(null, null, new ClauseInfo(
                    new FieldInfo("used", Type.NUMBER),
                    new FieldInfo("total", Type.NUMBER),
                    new FieldInfo("usedswap", Type.NUMBER),
                    new FieldInfo("totalswap", Type.NUMBER)
            ))));
        }

        public Row get() {
            return cache.get();
        }
    }

    public static class HeapSpec extends TypedConstant<Row> implements ConstantPropertySink {
        private static final long serialVersionUID = 1L;
        private static ValueCache<Row> cache = new MXBeanCache<Row>() {
            @Override
            public Row load(OperatingSystemMXBean os, MemoryMXBean memory, ThreadMXBean thread, RuntimeMXBean runtime) {
                // getMax() is -1 when the heap has no defined maximum, so the max field can be
                // -1.0.
                MemoryUsage usage = memory.getHeapMemoryUsage();
                return new ArrayRow((double) usage.getUsed(), (double) usage.getMax(), (double) usage.getCommitted());
            }
        };

        public HeapSpec(ArgQueue queue) {
            super(new RowType(new RowFields(null, null, new ClauseInfo(
                    new FieldInfo("used", Type.NUMBER),
                    new FieldInfo("max", Type.NUMBER),
                    new FieldInfo("committed", Type.NUMBER)
            ))));
        }

        public Row get() {
            return cache.get();
        }
    }

    public static class ThreadsSpec extends TypedConstant<Row> implements ConstantPropertySink {
        private static final long serialVersionUID = 1L;
        /**
         * Unlike the other caches this one is public, so code outside the class can reach the same
         * snapshot.
         */
        public static ValueCache<Row> cache = new MXBeanCache<Row>() {
            @Override
            public Row load(OperatingSystemMXBean os, MemoryMXBean memory, ThreadMXBean thread, RuntimeMXBean runtime) {
                // findDeadlockedThreads returns null when no thread is deadlocked, which the row
                // reports as 0.
                long[] deadlocked = thread.findDeadlockedThreads();
                return new ArrayRow((double) thread.getThreadCount(), (double) thread.getPeakThreadCount(),
                        (double) thread.getTotalStartedThreadCount(),
                        (double) thread.getDaemonThreadCount(),
                        (double) (deadlocked != null ? deadlocked.length : 0));
            }
        };

        public ThreadsSpec(ArgQueue queue) {
            super(new RowType(new RowFields(null, null, new ClauseInfo(
                    new FieldInfo("running", Type.NUMBER),
                    new FieldInfo("peak", Type.NUMBER),
                    new FieldInfo("total", Type.NUMBER),
                    new FieldInfo("daemon", Type.NUMBER),
                    new FieldInfo("deadlocked", Type.NUMBER)
            ))));
        }

        public Row get() {
            return cache.get();
        }
    }

    public static class ThreadListSpec extends TypedConstant<Iterable> implements ConstantPropertySink {
        private static final long serialVersionUID = 1L;
        /**
         * Uses FIVE_SECONDS in place of the half-second MXBeanCache default.
         */
        public static ValueCache<Iterable> cache = new MXBeanCache<Iterable>(FIVE_SECONDS) {
            @Override
            public Iterable load(OperatingSystemMXBean os, MemoryMXBean memory, ThreadMXBean thread, RuntimeMXBean runtime) {
                // Dumps all live threads without monitor or synchronizer detail; the ids are
                // gathered so that one getThreadCpuTime call returns times aligned index-for-index
                // with infos.
                ThreadInfo[] infos = thread.dumpAllThreads(false, false);
                long[] ids = new long[infos.length];
                for (int i = 0; i < infos.length; i++)
                    ids[i] = infos[i].getThreadId();
                long[] times = thread.getThreadCpuTime(ids);

                List<Row> list = new ArrayList<Row>();
                for (int i = 0; i < infos.length; i++) {
                    ThreadInfo info = infos[i];
                    // cputime converts nanoseconds to seconds, e.g. 2500000000 ns gives 2.5; an
                    // unavailable time (-1) gives -1e-9. lockname and lockowner are null and
                    // lockownerid is -1 when the thread waits on no owned lock.
                    list.add(new ArrayRow(
                            (double) ids[i],
                            info.getThreadName(),
                            (double) times[i] / 1e9,
                            String.valueOf(info.getThreadState()),
                            info.getLockName(), (double) info.getLockOwnerId(), info.getLockOwnerName()
                    ));
                }
                return list;
            }
        };

        public ThreadListSpec(ArgQueue queue) {
            super(new SeqType(new RowType(new RowFields(null, null, new ClauseInfo(
                    new FieldInfo("id", Type.NUMBER),
                    new FieldInfo("name", Type.STRING),
                    new FieldInfo("cputime", Type.NUMBER),
                    new FieldInfo("state", Type.STRING),
                    new FieldInfo("lockname", Type.STRING),
                    new FieldInfo("lockownerid", Type.NUMBER),
                    new FieldInfo("lockowner", Type.STRING)
            )))));
        }

        public Iterable get() {
            return cache.get();
        }
    }

    public static class DisksSpec extends TypedConstant<Iterable> implements ConstantPropertySink {
        private static final long serialVersionUID = 1L;
        /**
         * Uses a plain ValueCache because no MXBean is needed; the empty list is passed to
         * ValueCache alongside the ttl.
         */
        private static ValueCache<Iterable> cache = new ValueCache<Iterable>(FIVE_SECONDS, Collections.emptyList()) {
            @Override
            public Iterable load() throws Exception {
                List<Row> list = new ArrayList<Row>();
                FileSystem fs = FileSystems.getDefault();
                // One row per file store of the default file system; unallocated counts all free
                // bytes, while usable counts the free bytes this JVM may write.
                for (FileStore store : fs.getFileStores())
                    list.add(new ArrayRow(
                            store.name(),
                            store.type(),
                            store.isReadOnly(),
                            (double) store.getUnallocatedSpace(),
                            (double) store.getUsableSpace(),
                            (double) store.getTotalSpace()
                    ));
                return list;
            }
        };

        public DisksSpec(ArgQueue queue) {
            super(new SeqType(new RowType(new RowFields(null, null, new ClauseInfo(
                    new FieldInfo("name", Type.STRING),
                    new FieldInfo("type", Type.STRING),
                    new FieldInfo("readonly", Type.BOOLEAN),
                    new FieldInfo("unallocated", Type.NUMBER),
                    new FieldInfo("usable", Type.NUMBER),
                    new FieldInfo("total", Type.NUMBER)
            )))));
        }

        public Iterable get() {
            return cache.get();
        }
    }

    public static class FdsSpec extends TypedConstant<Row> implements ConstantPropertySink {
        private static final long serialVersionUID = 1L;
        private static ValueCache<Row> cache = new MXBeanCache<Row>() {
            @Override
            public Row load(OperatingSystemMXBean os, MemoryMXBean memory, ThreadMXBean thread, RuntimeMXBean runtime) {
                return makeValue(os);
            }
        };

        public FdsSpec(ArgQueue queue) {
            super(new RowType(new RowFields(null, null, new ClauseInfo(
                    new FieldInfo("open", Type.NUMBER),
                    new FieldInfo("max", Type.NUMBER)
            ))));
        }

        /**
         * Returns a row of open and maximum descriptor counts only when the OS bean is the Unix
         * variant; otherwise the cached value, and so sys.fds, is null.
         */
        public static Row makeValue(OperatingSystemMXBean os) {
            if (os instanceof UnixOperatingSystemMXBean) {
                UnixOperatingSystemMXBean unix = (UnixOperatingSystemMXBean) os;
                return new ArrayRow(unix.getOpenFileDescriptorCount(), unix.getMaxFileDescriptorCount());
            }
            return null;
        }

        public Row get() {
            return cache.get();
        }
    }

    public static class SysPropsSpec extends TypedConstant<Map> implements ConstantPropertySink {
        private static final long serialVersionUID = 1L;
        private static ValueCache<Map> cache = new ValueCache<Map>(ONE_MINUTE) {
            @Override
            public Map load() throws Exception {
                // Copies the live system properties into an insertion-ordered map, so the cached
                // value does not change when properties are set later.
                return new LinkedHashMap<Object, Object>(System.getProperties());
            }
        };

        public SysPropsSpec(ArgQueue queue) {
            super(new MapType(Type.STRING, Type.OBJECT));
        }

        public Map get() {
            return cache.get();
        }

    }

    public static class VersionSpec extends TypedConstant<Row> implements ConstantPropertySink {
        private static final long serialVersionUID = 1L;
        private static ValueCache<Row> cache = new ValueCache<Row>(ONE_MINUTE) {
            @Override
            public Row load() throws Exception {
                Version current = Version.current();
                // Row order is major, minor, patch, then the release flag, matching the NUMBER,
                // NUMBER, NUMBER, BOOLEAN fields declared below.
                return new ArrayRow(current.major(), current.minor(), current.patch(), current.release());
            }
        };

        public VersionSpec(ArgQueue queue) {
            super(new RowType(new RowFields(null, null, new ClauseInfo(
                    new FieldInfo("major", Type.NUMBER),
                    new FieldInfo("minor", Type.NUMBER),
                    new FieldInfo("patch", Type.NUMBER),
                    new FieldInfo("release", Type.BOOLEAN)
            ))));
        }

        public Row get() {
            return cache.get();
        }
    }

    /**
     * Base for caches that read management beans; subclasses implement only the four-argument
     * load.
     */
    private static abstract class MXBeanCache<T> extends ValueCache<T> implements ConstantPropertySink {
        private final OperatingSystemMXBean os;
        private final MemoryMXBean memory;
        private final ThreadMXBean thread;
        private final RuntimeMXBean runtime;

        public MXBeanCache() {
            this(HALF_SECOND);
        }

        public MXBeanCache(long ttl) {
            super(ttl);
            // The casts require the platform beans to implement the com.sun.management interfaces;
            // if they do not, building the cache throws ClassCastException during static
            // initialisation of the enclosing spec.
            os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            memory = ManagementFactory.getMemoryMXBean();
            thread = (ThreadMXBean) ManagementFactory.getThreadMXBean();
            runtime = ManagementFactory.getRuntimeMXBean();
        }

        public abstract T load(OperatingSystemMXBean os, MemoryMXBean memory, ThreadMXBean thread, RuntimeMXBean runtime);

        /**
         * Bridges ValueCache's no-argument load to the subclass's load, passing the beans captured
         * in the constructor.
         */
        @Override
        public T load() throws Exception {
            return load(os, memory, thread, runtime);
        }
    }
}
