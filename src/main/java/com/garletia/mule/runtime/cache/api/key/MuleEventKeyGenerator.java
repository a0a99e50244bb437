package com.garletia.mule.runtime.cache.api.key;

import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Used to generate cache keys for a given {@link CoreEvent}.
 */
public interface MuleEventKeyGenerator
{

    /**
     * Used to generate cache keys for a given {@link CoreEvent}.
     *
     * @param event the target event for which it will generate the key.
     * @return The key in a String representation.
     */
    String generateKey(CoreEvent event);
}
