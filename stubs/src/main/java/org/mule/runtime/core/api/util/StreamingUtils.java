// Stand-in for the host runtime: there are no repeatable streams here, so an event is given back as it is.
package org.mule.runtime.core.api.util;

import org.mule.runtime.core.api.event.CoreEvent;

public class StreamingUtils {

  public static CoreEvent consumeRepeatablePayload(CoreEvent event) {
    return event;
  }
}
