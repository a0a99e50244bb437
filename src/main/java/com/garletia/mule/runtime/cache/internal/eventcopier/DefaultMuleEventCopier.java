/*
 * Copies an event by starting a shallow builder from it, then clearing variables, error, item
 * sequence info and security context before building.
 */
package com.garletia.mule.runtime.cache.internal.eventcopier;

import java.util.Optional;

import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.core.api.event.CoreEvent;

public class DefaultMuleEventCopier extends AbstractMuleEventCopier {

  @Override
  public CoreEvent createEventCopy(CoreEvent original, EventContext eventContext) {
    return getEventBuilder(original, true)
        .clearVariables()
        .error(null)
        .itemSequenceInfo(Optional.empty())
        .securityContext(null)
        .build();
  }
}
