package net.elsaza.pipes;

import net.elsaza.pipes.types.Type;

/**
 * A Cacheable that gives the type its function returns (bound through TypeParam).
 */
public interface TypedCacheable<T> extends Cacheable {
    Type<T> type();
}
