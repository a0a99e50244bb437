// Stand-in for the host runtime: an immutable message of a payload and its attributes.
package org.mule.runtime.api.message;

import org.mule.runtime.api.metadata.TypedValue;

public final class Message {

  private final TypedValue<Object> payload;
  private final TypedValue<Object> attributes;

  private Message(Object payload, Object attributes) {
    this.payload = new TypedValue<>(payload);
    this.attributes = new TypedValue<>(attributes);
  }

  public TypedValue<Object> getPayload() {
    return payload;
  }

  public TypedValue<Object> getAttributes() {
    return attributes;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(Message message) {
    return new Builder().value(message.payload.getValue()).attributesValue(message.attributes.getValue());
  }

  public static final class Builder {

    private Object value;
    private Object attributesValue;

    public Builder value(Object value) {
      this.value = value;
      return this;
    }

    public Builder attributesValue(Object attributesValue) {
      this.attributesValue = attributesValue;
      return this;
    }

    /**
     * With no value set this builds a null payload; Mule's builder requires a payload before
     * build.
     */
    public Message build() {
      return new Message(value, attributesValue);
    }
  }
}
