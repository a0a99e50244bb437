// Stand-in for the host runtime: an event that goes through a flow.
package org.mule.runtime.core.api.event;

import java.util.Map;

import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;

public interface CoreEvent {

  EventContext getContext();

  Message getMessage();

  Map<String, TypedValue<?>> getVariables();

  static PrivilegedEvent.Builder builder(CoreEvent event) {
    return PrivilegedEvent.builder(event);
  }

  /**
   * Starts the first event of a flow; it needs a message before it is built.
   */
  static PrivilegedEvent.Builder builder(EventContext context) {
    return PrivilegedEvent.builder(context);
  }
}
