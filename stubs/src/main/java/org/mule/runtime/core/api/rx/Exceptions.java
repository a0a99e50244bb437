// Stand-in for the host runtime: carries checked exceptions through reactor and back.
package org.mule.runtime.core.api.rx;

import java.util.function.Consumer;
import java.util.function.Function;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

public class Exceptions {

  public interface CheckedFunction<T, R> {

    R apply(T t) throws Exception;
  }

  public interface CheckedConsumer<T> {

    void accept(T t) throws Exception;
  }

  public static <T, R> Function<T, R> checkedFunction(CheckedFunction<T, R> function) {
    return t -> {
      try {
        return function.apply(t);
      } catch (Exception e) {
        throw reactor.core.Exceptions.propagate(e);
      }
    };
  }

  public static <T> Consumer<T> checkedConsumer(CheckedConsumer<T> consumer) {
    return t -> {
      try {
        consumer.accept(t);
      } catch (Exception e) {
        throw reactor.core.Exceptions.propagate(e);
      }
    };
  }

  /**
   * Unwraps reactor's wrapper; what is not a MuleException then becomes the cause of one.
   */
  public static MuleException rxExceptionToMuleException(Throwable throwable) {
    Throwable cause = reactor.core.Exceptions.unwrap(throwable);
    return cause instanceof MuleException ? (MuleException) cause
        : new MuleException(I18nMessageFactory.createStaticMessage(String.valueOf(cause.getMessage())), cause);
  }
}
