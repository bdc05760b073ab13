/*
 * Hands out Guava thread factories for daemon threads, named after the given name, a per-factory
 * number from this object's counter and a per-thread number: for "io" the first factory names
 * threads io-0-0, io-0-1 and the second starts at io-1-0.
 */
package net.elsaza.pipes.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

public class ThreadFactories {

    private final AtomicLong count = new AtomicLong(0);
    private final String name;

    public ThreadFactories(String name) {
        this.name = name;
    }

    public ThreadFactory get() {
        // The name becomes part of the format string, so a % in it is read as a format specifier.
        return new ThreadFactoryBuilder()
                .setNameFormat(name + "-" + count.getAndIncrement() + "-%d")
                .setDaemon(true)
                .build();
    }

}
