package com.garletia.mule.runtime.cache.api.response;

import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Generates the Mule Event response from a mule event returned by the cache or an underlying execution.
 * This response generator has access to both (request <tt>CoreEvent</tt> and resource <tt>CoreEvent</tt>).
 */
public interface ResponseGenerator
{
    /**
     * Creates the response <tt>CoreEvent</tt>.
     * @param event the request <tt>CoreEvent</tt>.
     * @param resource the <tt>CoreEvent</tt> to build the response from.
     * @return the response <tt>CoreEvent</tt>.
     */
    CoreEvent create(CoreEvent event, CoreEvent resource);
}
