// Stand-in for the host runtime: a failure of an object store.
package org.mule.runtime.api.store;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

public class ObjectStoreException extends MuleException {

  private static final long serialVersionUID = 1L;

  public ObjectStoreException(I18nMessage message) {
    super(message);
  }
}
