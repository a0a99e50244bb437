// Stand-in for the host runtime: a step of a flow that processes one event at a time.
package org.mule.runtime.core.api.processor;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.rx.Exceptions;
import org.mule.runtime.core.internal.util.rx.Operators;
import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;

public interface Processor extends ReactiveProcessor {

  CoreEvent process(CoreEvent event) throws MuleException;

  @Override
  default Publisher<CoreEvent> apply(Publisher<CoreEvent> publisher) {
    return Flux.from(publisher).handle(Operators.nullSafeMap(Exceptions.checkedFunction(this::process)));
  }
}
