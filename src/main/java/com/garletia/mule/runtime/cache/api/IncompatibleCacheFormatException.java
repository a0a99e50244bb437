/*
 * Defines an unchecked Mule runtime exception for cached entries that cannot be deserialized
 * because of an incompatible format, with constructors that turn plain strings into static i18n
 * messages.
 */
package com.garletia.mule.runtime.cache.api;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.i18n.I18nMessageFactory;

public class IncompatibleCacheFormatException extends MuleRuntimeException {

  private static final long serialVersionUID = 8402708927183118635L;

  /**
   * Takes one %s placeholder, the cache key, so callers fill it with String.format before passing
   * the text to a constructor.
   */
  public static final String UNABLE_TO_DESERIALIZE_AFTER_DOWNGRADE_ERROR_MESSAGE_TEMPLATE =
      "Unable to deserialize cached entry for key '%s'. "
          + "The cache contains data from a newer Mule runtime version that is incompatible with the current version. "
          + "To resolve this issue, clear the cache object store or upgrade to the mule runtime version >= 4.13. "
          + "For more information, see the Mule Runtime release notes.";

  /**
   * Wraps the text as a static message and delegates, keeping the cause.
   */
  public IncompatibleCacheFormatException(String message, Throwable cause) {
    this(I18nMessageFactory.createStaticMessage(message), cause);
  }

  public IncompatibleCacheFormatException(String message) {
    this(I18nMessageFactory.createStaticMessage(message));
  }

  public IncompatibleCacheFormatException(I18nMessage message, Throwable cause) {
    super(message, cause);
  }

  public IncompatibleCacheFormatException(I18nMessage message) {
    super(message);
  }

}
