// Stand-in for the host runtime: a failure to initialise a component.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

public class InitialisationException extends MuleException {

  private static final long serialVersionUID = 1L;

  /**
   * The component is ignored here, unlike the runtime's exception, which keeps it.
   */
  public InitialisationException(I18nMessage message, Initialisable component) {
    super(message);
  }
}
