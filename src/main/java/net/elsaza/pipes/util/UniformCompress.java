/*
 * Thins sets of (x, y, object) points down to a bounded number of representative points spread
 * along x. Each Sequence keeps its points in a doubly linked chain of x-ordered Intervals, and
 * each Interval keeps only its extreme points in x and in y. Every interval that has a right
 * neighbour sits in its sequence's local heap, keyed by the distance between the two midpoints,
 * and sequences sit in a global heap keyed by their closest pair. Compressing merges the closest
 * pair while the shared count is above the target, and output merges the surviving points of all
 * sequences in x order.
 */
package net.elsaza.pipes.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class UniformCompress {
    /**
     * Sum of every sequence's localPointCount; addPointCount and subPointCount change both, so an
     * interval's pointCount is subtracted before it changes and added back afterwards.
     */
    private int globalPointCount;
    private final IntrusivePriorityQueue<Sequence> globalHeap =
            new IntrusivePriorityQueue<>(SequenceHeapComparator.INSTANCE, GlobalHeapFields.INSTANCE);
    private final Collection<Sequence> sequences = new ArrayList<>();
    /**
     * Pool of discarded intervals, reused from the end of the list by getFreeInterval.
     */
    private final List<Interval> freeIntervals = new ArrayList<>();

    public Sequence newSequence() {
        Sequence sequence = new Sequence(sequences.size());
        sequences.add(sequence);
        globalHeap.add(sequence);
        return sequence;
    }

    private Interval getFreeInterval() {
        return freeIntervals.isEmpty() ?
                new Interval() :
                freeIntervals.remove(freeIntervals.size() - 1);

    }

    private void freeInterval(Interval interval) {
        interval.clearReferences();
        freeIntervals.add(interval);
    }

    public void compress(int globalPoints) {
        Sequence sequence;
        Interval interval;
        // The top sequence holds the closest pair across all sequences; sequences without pairs
        // sort last, so an empty local heap at the top ends the loop even above the target.
        while (globalPointCount > globalPoints &&
                (sequence = globalHeap.peek()) != null &&
                (interval = sequence.localHeap.peek()) != null) {

            sequence.mergeIntervalInHeap(interval);
        }
    }

    public void output(Consumer<Object> consumer) {
        if (sequences.isEmpty())
            return;

        // One cursor per sequence ordered by current x, so the queue performs a k-way merge of
        // sequences that are each already in x order.
        PriorityQueue<SequencePointIterator> iterators = sequences.stream()
                .map(SequencePointIterator::new)
                .collect(Collectors.toCollection(() -> new PriorityQueue<>(sequences.size())));
        while (true) {
            SequencePointIterator iterator = iterators.remove();

            // Exhausted cursors report null and sort after live ones with equal x, so a null at
            // the head means every cursor is done, even when some points have x equal to positive
            // infinity.
            if (iterator.current() == null)
                break;

            consumer.accept(iterator.current());

            // The cursor was taken out before its key changed, so re-adding it keeps the queue's
            // order valid.
            iterator.next();
            iterators.add(iterator);
        }
    }

    public class Sequence {
        private int localPointCount;
        private int heapIndex;
        private final IntrusivePriorityQueue<Interval> localHeap =
                new IntrusivePriorityQueue<>(IntervalHeapComparator.INSTANCE, LocalHeapFields.INSTANCE);
        /**
         * Built lazily, once a point falls outside both end fast paths; IntervalListComparator
         * treats overlapping ranges as equal, so floor and ceiling of a one-point interval return
         * the interval containing x or its two neighbours.
         */
        private NavigableSet<Interval> intervals;
        private Interval first;
        private Interval last;
        private final int sequenceIndex;

        private Sequence(int sequenceIndex) {
            this.sequenceIndex = sequenceIndex;
        }

        public void addPoint(double x, double y, Object object) {
            Preconditions.checkArgument(!Double.isNaN(x), "point X is NaN");
            Preconditions.checkArgument(!Double.isNaN(y), "point Y is NaN");
            Preconditions.checkArgument(object != null, "object is null");
            Interval interval = getFreeInterval();
            interval.reset(x, y, object);

            Interval prevInterval, nextInterval;
            // Fast paths at the ends: with last covering 3..5, x = 4 gives prev and next both last
            // and joins it, while x = 7 gives next = null and a new last interval; the
            // first-interval branch mirrors this on the left.
            if (last != null && x >= last.minXX) {
                prevInterval = last;
                nextInterval = x > last.maxXX ? null : last;
            } else if (first != null && x <= first.maxXX) {
                prevInterval = x < first.minXX ? null : first;
                nextInterval = first;
            } else if (first == null && last == null) {
                prevInterval = null;
                nextInterval = null;
            } else {
                if (intervals == null)
                    initIntervals();

                prevInterval = intervals.floor(interval);
                nextInterval = intervals.ceiling(interval);
            }
            // The same interval on both sides means x lies inside it; its x range, and so its
            // midpoint and its place in the chain and set, stays the same, so no pair needs
            // updating.
            if (prevInterval == nextInterval && prevInterval != null) {
                mergeInterval(prevInterval, interval);
                return;
            }

            if (intervals != null)
                intervals.add(interval);

            addPointCount(interval);
            updateIntervalPairs(prevInterval, interval, nextInterval);
        }

        private void initIntervals() {
            intervals = new TreeSet<>(IntervalListComparator.INSTANCE);
            // The chain from first is already in x order, so the set starts out complete.
            for (Interval interval = first; interval != null; interval = interval.next)
                intervals.add(interval);
        }

        /**
         * Merges within this sequence only, closest pair first, until its own count reaches
         * localPoints or no pair remains; globalPointCount drops with it.
         */
        public void compress(int localPoints) {
            Interval interval;
            while (localPointCount > localPoints &&
                    (interval = localHeap.peek()) != null) {

                mergeIntervalInHeap(interval);
            }
        }

        /**
         * Local heap entries are the left member of a pair, so this absorbs prevInterval's right
         * neighbour into it.
         */
        private void mergeIntervalInHeap(Interval prevInterval) {
            Interval interval = prevInterval.next;
            Interval nextInterval = interval.next;

            // The absorbed interval leaves the set; prevInterval stays and grows only into the
            // range it vacates, so the set's order still holds.
            if (intervals != null)
                intervals.remove(interval);

            // Counted out here because mergeInterval only re-counts the surviving interval.
            subPointCount(interval);
            removeIntervalFromHeap(interval);
            mergeInterval(prevInterval, interval);
            // prevInterval's midpoint moved, so both of its pairs get fresh distances and heap
            // positions.
            updateIntervalPairs(prevInterval.prev, prevInterval, nextInterval);
        }

        private void mergeInterval(Interval intoInterval, Interval fromInterval) {
            subPointCount(intoInterval);
            intoInterval.merge(fromInterval);
            addPointCount(intoInterval);
            freeInterval(fromInterval);
        }

        private void removeIntervalFromHeap(Interval interval) {
            // An interval is in the local heap exactly when its next is set; clearing next keeps
            // that rule.
            if (interval.next != null) {
                localHeap.remove(interval);
                interval.next = null;
            }
        }

        private void updateIntervalPairs(Interval prevInterval, Interval interval, Interval nextInterval) {
            if (prevInterval == null)
                first = interval;
            if (nextInterval == null)
                last = interval;
            updateIntervalPair(prevInterval, interval);
            updateIntervalPair(interval, nextInterval);
            // Changed pair distances may change the local heap's top, which is this sequence's key
            // in the global heap.
            globalHeap.update(this);
        }

        private void updateIntervalPair(Interval prevInterval, Interval nextInterval) {
            if (prevInterval == null)
                return;
            // A null next marks prevInterval as not yet in the local heap, which chooses between
            // add, update and remove below.
            boolean add = prevInterval.next == null;
            prevInterval.next = nextInterval;
            if (nextInterval != null) {
                nextInterval.prev = prevInterval;
                // cachedDistance is the heap key, so it is set before the heap is touched.
                prevInterval.cacheDistance();
            }

            if (add) {
                if (nextInterval != null)
                    localHeap.add(prevInterval);
            } else if (nextInterval != null) {
                localHeap.update(prevInterval);
            } else {
                localHeap.remove(prevInterval);
            }

            if (nextInterval != null)
                dropUninterestingPoints(prevInterval, nextInterval);
        }

        /**
         * When neighbouring intervals nearly touch, the points at their shared edge leave the
         * output: the gap from prev's largest x to next's smallest x is compared with the wider
         * interval. Ranges 0..4 and 5..7 give gap 1 against width 4, so both edge points drop;
         * with next at 10..12 the gap is 6 and both stay.
         */
        private void dropUninterestingPoints(Interval prevInterval, Interval nextInterval) {
            if (prevInterval.maxXO == null && nextInterval.minXO == null) // both boundary points already dropped
                return;
            if (nextInterval.minXX - prevInterval.maxXX > Math.max(prevInterval.size(), nextInterval.size()))
                return;

            subPointCount(prevInterval);
            subPointCount(nextInterval);

            // A null edge object is skipped by countPoints and by the output cursor, while its
            // coordinates still bound the interval.
            prevInterval.maxXO = null;
            nextInterval.minXO = null;
            prevInterval.countPoints();
            nextInterval.countPoints();

            addPointCount(prevInterval);
            addPointCount(nextInterval);
        }

        private void addPointCount(Interval interval) {
            localPointCount += interval.pointCount;
            globalPointCount += interval.pointCount;
        }

        private void subPointCount(Interval interval) {
            localPointCount -= interval.pointCount;
            globalPointCount -= interval.pointCount;
        }
    }

    /**
     * A run of adjacent points summarised by four extremes, smallest and largest x and smallest
     * and largest y, each with its coordinates and object; pointCount is how many distinct ones
     * are output.
     */
    private static class Interval {
        private double cachedDistance;
        private int heapIndex;

        private double minXX, maxXX, minXY, maxXY;
        private Object minXO, maxXO;
        private double minYX, maxYX, minYY, maxYY;
        private Object minYO, maxYO;

        private int pointCount;
        private Interval prev, next;

        private double midX() {
            // Halving each end first keeps the sum from overflowing to infinity when both ends are
            // near the largest double.
            return minXX / 2 + maxXX / 2;
        }

        private double size() {
            return maxXX - minXX;
        }

        private void cacheDistance() {
            // Valid only once next is set.
            cachedDistance = next.midX() - midX();
        }

        public void reset(double x, double y, Object object) {
            minXX = maxXX = x;
            minXY = maxXY = y;
            minXO = maxXO = object;
            minYX = maxYX = x;
            minYY = maxYY = y;
            minYO = maxYO = object;
            pointCount = 1;
            prev = null;
            next = null;
        }

        private void clearReferences() {
            // Releases caller objects and neighbours so a pooled interval holds no references
            // while idle.
            minXO = maxXO = minYO = maxYO = null;
            prev = next = null;
        }

        public void merge(Interval other) {
            // Ties on the main coordinate fall to the other one, so with equal x the lower-y point
            // becomes the minimum and the higher-y point the maximum.
            if (compare(other.minXX, minXX, other.minXY, minXY) <= 0) {
                minXX = other.minXX;
                minXY = other.minXY;
                minXO = other.minXO;
            }
            if (compare(other.maxXX, maxXX, other.maxXY, maxXY) >= 0) {
                maxXX = other.maxXX;
                maxXY = other.maxXY;
                maxXO = other.maxXO;
            }
            if (compare(other.minYY, minYY, other.minYX, minYX) <= 0) {
                minYX = other.minYX;
                minYY = other.minYY;
                minYO = other.minYO;
            }
            if (compare(other.maxYY, maxYY, other.maxYX, maxYX) >= 0) {
                maxYX = other.maxYX;
                maxYY = other.maxYY;
                maxYO = other.maxYO;
            }
            countPoints();
        }

        private void countPoints() {
            // Walks the extremes in x order (minimum x, the two y extremes in the order they
            // occur, maximum x) and counts each that differs by identity from the one before it,
            // skipping dropped x extremes; a single point has four identical objects and counts 1.
            pointCount = minXO != null ? 1 : 0;
            if (compare(minYX, maxYX, minYY, maxYY) <= 0) {
                if (minYO != minXO) pointCount++;
                if (maxYO != minYO) pointCount++;
                if (maxXO != maxYO && maxXO != null) pointCount++;
            } else {
                if (maxYO != minXO) pointCount++;
                if (minYO != maxYO) pointCount++;
                if (maxXO != minYO && maxXO != null) pointCount++;
            }
        }
    }

    /**
     * Cursor over one sequence's output points, expanding each interval into the same points, in
     * the same order, that countPoints counts.
     */
    private static class SequencePointIterator implements Comparable<SequencePointIterator> {
        private double currentX;
        private Object currentO;

        private int currentI;
        private final double[] currentXs = new double[4];
        private final Object[] currentOs = new Object[4];
        private int currentLength;
        private Interval interval;

        private final int sequenceIndex;

        public SequencePointIterator(Sequence sequence) {
            sequenceIndex = sequence.sequenceIndex;
            nextInterval(sequence.first);
        }

        public Object current() {
            return currentO;
        }

        public void next() {
            if (++currentI < currentLength) {
                currentX = currentXs[currentI];
                currentO = currentOs[currentI];
            } else {
                nextInterval(interval.next);
            }
        }

        private void nextInterval(Interval nextInterval) {
            currentI = 0;
            currentLength = 0;
            interval = nextInterval;

            if (interval == null) {
                // Positive infinity with a null object sorts an exhausted cursor after every live
                // one.
                currentX = Double.POSITIVE_INFINITY;
                currentO = null;
                return;
            }

            if (interval.minXO != null)
                add(interval.minXX, interval.minXO);
            if (compare(interval.minYX, interval.maxYX, interval.minYY, interval.maxYY) <= 0) {
                if (interval.minYO != interval.minXO) add(interval.minYX, interval.minYO);
                if (interval.maxYO != interval.minYO) add(interval.maxYX, interval.maxYO);
                if (interval.maxXO != interval.maxYO && interval.maxXO != null) add(interval.maxXX, interval.maxXO);
            } else {
                if (interval.maxYO != interval.minXO) add(interval.maxYX, interval.maxYO);
                if (interval.minYO != interval.maxYO) add(interval.minYX, interval.minYO);
                if (interval.maxXO != interval.minYO && interval.maxXO != null) add(interval.maxXX, interval.maxXO);
            }
            assert currentLength == interval.pointCount;
            currentX = currentXs[currentI];
            currentO = currentOs[currentI];
        }

        private void add(double x, Object o) {
            currentXs[currentLength] = x;
            currentOs[currentLength] = o;
            currentLength++;
        }

        @Override
        public int compareTo(SequencePointIterator o) {
            int result = Double.compare(this.currentX, o.currentX);
            // On equal x a live cursor comes before an exhausted one, and the sequence index then
            // makes ties deterministic.
            if (result == 0) result = Boolean.compare(this.currentO == null, o.currentO == null);
            if (result == 0) result = Integer.compare(sequenceIndex, o.sequenceIndex);
            return result;
        }
    }

    private static int compare(double a1, double a2, double b1, double b2) {
        int result = Double.compare(a1, a2);
        if (result == 0) result = Double.compare(b1, b2);
        return result;
    }

    private static final class SequenceHeapComparator implements Comparator<Sequence> {
        public static final SequenceHeapComparator INSTANCE = new SequenceHeapComparator();

        @Override
        public int compare(Sequence o1, Sequence o2) {
            Interval i1 = o1.localHeap.peek();
            Interval i2 = o2.localHeap.peek();
            // Sequences with no pair sort after those that have one, so the global heap's top has
            // a pair whenever any sequence does.
            if (i1 == null || i2 == null)
                return Boolean.compare(i1 == null, i2 == null);

            int result = IntervalHeapComparator.INSTANCE.compare(i1, i2);
            if (result == 0) result = Integer.compare(o1.sequenceIndex, o2.sequenceIndex);
            return result;
        }
    }

    private static final class IntervalHeapComparator implements Comparator<Interval> {
        public static final IntervalHeapComparator INSTANCE = new IntervalHeapComparator();

        @Override
        public int compare(Interval o1, Interval o2) {
            int result = Double.compare(o1.cachedDistance, o2.cachedDistance);
            // Equal distances fall back to the leftmost pair.
            if (result == 0) result = Double.compare(o1.minXX, o2.minXX);
            return result;
        }
    }

    private static final class IntervalListComparator implements Comparator<Interval> {
        public static final IntervalListComparator INSTANCE = new IntervalListComparator();

        @Override
        public int compare(Interval o1, Interval o2) {
            // Ranges that overlap, including at a shared endpoint, compare equal, which is how a
            // one-point probe inside an interval finds that interval.
            if (o1.maxXX < o2.minXX) return -1;
            if (o1.minXX > o2.maxXX) return 1;
            return 0;
        }
    }

    private static final class GlobalHeapFields implements IntrusivePriorityQueue.Fields<Sequence> {
        public static final GlobalHeapFields INSTANCE = new GlobalHeapFields();

        @Override
        public void setHeapIndex(Sequence element, int index) {
            element.heapIndex = index;
        }

        @Override
        public int getHeapIndex(Sequence element) {
            return element.heapIndex;
        }
    }

    private static final class LocalHeapFields implements IntrusivePriorityQueue.Fields<Interval> {
        public static final LocalHeapFields INSTANCE = new LocalHeapFields();

        @Override
        public void setHeapIndex(Interval element, int index) {
            element.heapIndex = index;
        }

        @Override
        public int getHeapIndex(Interval element) {
            return element.heapIndex;
        }
    }
}
