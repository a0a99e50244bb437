// Stand-in for the host runtime: the checked exception of the runtime.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public class MuleException extends Exception {

  private static final long serialVersionUID = 1L;

  public MuleException(I18nMessage message) {
    super(message.getMessage());
  }

  public MuleException(I18nMessage message, Throwable cause) {
    super(message.getMessage(), cause);
  }
}
