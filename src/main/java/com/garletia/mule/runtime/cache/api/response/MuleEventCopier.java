package com.garletia.mule.runtime.cache.api.response;

import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Creates a copy of a Mule Event.
 * Used to allow different implementations for different scenarios.
 */
public interface MuleEventCopier
{
    /**
     * Creates a copy of the given <tt>CoreEvent</tt> bound to the given event context.
     * @param event original <tt>CoreEvent</tt>.
     * @param eventContext the context for the copy.
     * @return a copy of the original <tt>CoreEvent</tt>.
     */
    CoreEvent createEventCopy(CoreEvent event, EventContext eventContext);
}
