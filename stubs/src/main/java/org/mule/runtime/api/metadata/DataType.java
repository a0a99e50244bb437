// Stand-in for the host runtime: the Java type and media type of a value.
package org.mule.runtime.api.metadata;

import java.io.InputStream;

public final class DataType {

  public static final DataType BYTE_ARRAY = new DataType(byte[].class);

  private final Class<?> type;

  private DataType(Class<?> type) {
    this.type = type;
  }

  static DataType fromObject(Object value) {
    return value == null ? new DataType(Object.class) : new DataType(value.getClass());
  }

  public boolean isStreamType() {
    return InputStream.class.isAssignableFrom(type);
  }

  /**
   * Always ANY here; the runtime's DataType reports the value's own media type.
   */
  public MediaType getMediaType() {
    return MediaType.ANY;
  }
}
