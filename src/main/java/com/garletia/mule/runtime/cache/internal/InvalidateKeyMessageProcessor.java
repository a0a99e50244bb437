/*
 * Removes one cache entry per event: the key generator computes the event's key, the caching
 * strategy invalidates that key, and the event itself passes on unchanged. initialise must run
 * before process so the generator is set up against the injected MuleContext.
 */
package com.garletia.mule.runtime.cache.internal;

import com.garletia.mule.runtime.cache.api.InvalidatableCachingStrategy;
import com.garletia.mule.runtime.cache.api.key.MuleEventKeyGenerator;
import com.garletia.mule.runtime.cache.internal.keygenerator.SHA256MuleEventKeyGenerator;

import javax.inject.Inject;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.processor.Processor;

/**
 * A message processor that invalidates a specific cache value. Instead of delegating to the next message processor it
 * invalidates the cache for the key generated from the event.
 */

public class InvalidateKeyMessageProcessor extends AbstractComponent implements Processor, Initialisable
{

    private InvalidatableCachingStrategy cachingStrategy;

    /**
     * Same default generator type as AbstractCachingStrategy, so by default the computed key
     * matches the key an entry was stored under.
     */
    private MuleEventKeyGenerator keyGenerator = new SHA256MuleEventKeyGenerator();

    @Inject
    private MuleContext muleContext;

    @Override
    public void initialise() throws InitialisationException
    {
        // Initialises the generator only when it needs it; the true flag also injects its
        // dependencies first.
        LifecycleUtils.initialiseIfNeeded(keyGenerator, true, muleContext);
    }

    @Override
    public CoreEvent process(CoreEvent event) throws MuleException
    {
        // A key generation error propagates to the caller here, whereas AbstractCachingStrategy
        // falls back to uncached processing on the same error.
        String key = keyGenerator.generateKey(event);
        // If this throws, the event is not returned and the error reaches the flow.
        cachingStrategy.invalidate(key);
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

    public MuleEventKeyGenerator getKeyGenerator()
    {
        return keyGenerator;
    }

    public void setKeyGenerator(MuleEventKeyGenerator keyGenerator)
    {
        this.keyGenerator = keyGenerator;
    }
}
