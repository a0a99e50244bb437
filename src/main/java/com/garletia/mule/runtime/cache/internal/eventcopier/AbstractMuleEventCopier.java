/*
 * Gives event copiers a shared way to start a PrivilegedEvent builder from an existing event, with
 * the caller choosing whether the copy is shallow.
 */
package com.garletia.mule.runtime.cache.internal.eventcopier;

import com.garletia.mule.runtime.cache.api.response.MuleEventCopier;

import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;

public abstract class AbstractMuleEventCopier implements MuleEventCopier {

  protected PrivilegedEvent.Builder getEventBuilder(CoreEvent original, boolean shallowCopy) {
    return PrivilegedEvent.builder(original, shallowCopy);
  }
}
