// Stand-in for the host runtime: reactor operators of the runtime.
package org.mule.runtime.core.internal.util.rx;

import java.util.function.BiConsumer;
import java.util.function.Function;

import reactor.core.publisher.SynchronousSink;

public class Operators {

  /**
   * A map for handle() that emits nothing where the function returns null.
   */
  public static <T, R> BiConsumer<T, SynchronousSink<R>> nullSafeMap(Function<T, R> mapper) {
    return (value, sink) -> {
      R result = mapper.apply(value);
      if (result != null) {
        sink.next(result);
      }
    };
  }
}
