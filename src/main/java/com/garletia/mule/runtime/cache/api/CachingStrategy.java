/*
 * Declares how a caching component runs a processor for one event, and adapts that blocking call
 * into a reactive processor so the same strategy can sit inside an event stream.
 */
package com.garletia.mule.runtime.cache.api;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.processor.ReactiveProcessor;
import org.mule.runtime.core.api.rx.Exceptions;
import org.mule.runtime.core.internal.util.rx.Operators;

import reactor.core.publisher.Flux;

/**
 * A caching component that wraps an underlying component execution an provides caching functionality.
 */
public interface CachingStrategy
{

    CoreEvent process(CoreEvent event, Processor messageProcessor) throws MuleException;

    default ReactiveProcessor transformProcessor(Processor processor)
    {
        // Each incoming event goes through process; checked exceptions are wrapped so they travel
        // down the error channel, and a null result emits no element instead of failing the
        // stream.
        return publisher -> Flux.from(publisher)
                .handle(Operators.nullSafeMap(Exceptions.checkedFunction(request -> process(request, processor))));
    }
}
