package com.garletia.mule.runtime.cache.api;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

/**
 * Thrown when the entries of a cache, or one entry, can't be invalidated.
 */
public class InvalidateCacheException extends MuleRuntimeException {

  private static final long serialVersionUID = -3613529618430734522L;

  /**
   * The text becomes a static message, and the cause is kept so the failure behind the
   * invalidation is not lost.
   */
  public InvalidateCacheException(String message, Throwable cause) {
    super(I18nMessageFactory.createStaticMessage(message), cause);
  }

}
