package com.garletia.mule.runtime.cache.api;

/**
 * A caching strategy that allows the invalidation of all cache entries or specific entries
 */
public interface InvalidatableCachingStrategy {

    /**
     * Invalidates all entries in the cache
     */
    void invalidate();

    /**
     * Invalidates a specific cache entry with the given key
     */
    void invalidate(String key) throws InvalidateCacheException;

}
