package com.garletia.mule.runtime.cache.internal.responsegenerator;

import com.garletia.mule.runtime.cache.api.response.ResponseGenerator;

import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;

/**
 * Creates a copy of a {@link CoreEvent} used for obtaining the cache key (referenced as requestedEvent) by reusing the
 * message of a second {@link CoreEvent} (referenced as cachedResponseEvent) and returning the generated response.
 */
public class DefaultResponseGenerator implements ResponseGenerator {

  @Override
  public CoreEvent create(CoreEvent requestedEvent, CoreEvent cachedResponseEvent) {
    // The result keeps the requesting event's context and variables but carries the cached
    // response message.
    return PrivilegedEvent.builder(requestedEvent)
        .message(cachedResponseEvent.getMessage())
        .build();
  }
}
