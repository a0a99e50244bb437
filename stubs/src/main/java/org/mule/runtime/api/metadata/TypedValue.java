// Stand-in for the host runtime: a value with its data type.
package org.mule.runtime.api.metadata;

public final class TypedValue<T> {

  private final T value;
  private final DataType dataType;

  public TypedValue(T value) {
    this.value = value;
    this.dataType = DataType.fromObject(value);
  }

  public T getValue() {
    return value;
  }

  public DataType getDataType() {
    return dataType;
  }
}
