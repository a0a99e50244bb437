package com.garletia.mule.runtime.cache.internal;

import com.garletia.mule.runtime.cache.api.InvalidatableCachingStrategy;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.processor.ReactiveProcessor;

/**
 * This message processor invalidates a cache for the given caching strategy. It will effectively clear the entirety of the cache of
 * a caching strategy.
 */
public class InvalidateCacheMessageProcessor extends AbstractComponent implements Processor
{

    /**
     * Must be set before the first event arrives.
     */
    private InvalidatableCachingStrategy cachingStrategy;

    /**
     * Clears every entry of the strategy and returns the same event unchanged, so the flow
     * continues as if this step were absent.
     */
    @Override
    public CoreEvent process(CoreEvent event) throws MuleException
    {
        cachingStrategy.invalidate();
        return event;
    }

    public InvalidatableCachingStrategy getCachingStrategy()
    {
        return cachingStrategy;
    }

    public void setCachingStrategy(InvalidatableCachingStrategy cachingStrategy)
    {
        this.cachingStrategy = cachingStrategy;
    }

    @Override
    public ReactiveProcessor.ProcessingType getProcessingType()
    {
        // Invalidating the cache may block, so it runs as a blocking operation.
        return ReactiveProcessor.ProcessingType.BLOCKING;
    }
}
