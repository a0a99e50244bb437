// Stand-in for the host runtime: a key that is already in the store.
package org.mule.runtime.api.store;

import org.mule.runtime.api.i18n.I18nMessage;

public class ObjectAlreadyExistsException extends ObjectStoreException {

  private static final long serialVersionUID = 1L;

  public ObjectAlreadyExistsException(I18nMessage message) {
    super(message);
  }
}
