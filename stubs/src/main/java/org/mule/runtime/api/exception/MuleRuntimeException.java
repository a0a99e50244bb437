// Stand-in for the host runtime: the unchecked exception of the runtime.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public class MuleRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MuleRuntimeException(I18nMessage message) {
    super(message.getMessage());
  }

  public MuleRuntimeException(I18nMessage message, Throwable cause) {
    super(message.getMessage(), cause);
  }
}
