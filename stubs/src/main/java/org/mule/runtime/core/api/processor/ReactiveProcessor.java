// Stand-in for the host runtime: a step of a flow over a stream of events.
package org.mule.runtime.core.api.processor;

import java.util.function.Function;

import org.mule.runtime.core.api.event.CoreEvent;
import org.reactivestreams.Publisher;

public interface ReactiveProcessor extends Function<Publisher<CoreEvent>, Publisher<CoreEvent>> {

  default ProcessingType getProcessingType() {
    return ProcessingType.CPU_LITE;
  }

  enum ProcessingType {
    /**
     * Mule has more types, such as CPU_INTENSIVE and IO_RW.
     */
    CPU_LITE, BLOCKING
  }
}
