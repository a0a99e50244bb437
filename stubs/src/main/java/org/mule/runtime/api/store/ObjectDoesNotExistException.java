// Stand-in for the host runtime: a key that is not in the store.
package org.mule.runtime.api.store;

import org.mule.runtime.api.i18n.I18nMessage;

public class ObjectDoesNotExistException extends ObjectStoreException {

  private static final long serialVersionUID = 1L;

  public ObjectDoesNotExistException(I18nMessage message) {
    super(message);
  }
}
