package com.garletia.mule.runtime.cache.internal.eventcopier;

import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.Optional;

import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Makes a copy of the {@link CoreEvent} assuming that its payload is serializable.
 * <p>
 * The copier makes a serialization/deserialization cycle using the {@link ObjectSerializer} to ensure that a deep copy is
 * performed, not only a shallow one.
 */
public class SerializableMuleEventCopier extends AbstractMuleEventCopier {

  private ObjectSerializer serializer;

  @Override
  public CoreEvent createEventCopy(CoreEvent original, EventContext eventContext) {
    final Object payload = original.getMessage().getPayload().getValue();

    // Only Serializable payloads can go through the serializer round trip below; anything else is
    // rejected before serializing.
    if (!(payload instanceof Serializable)) {
      throw new IllegalArgumentException("Object must implement serializable");
    }

    // The serialize and deserialize cycle gives the copy its own payload object, so changes to the
    // cached copy never reach the original.
    byte[] serializedPayload = serializer.getInternalProtocol().serialize(payload);
    Object newPayload = serializer.getInternalProtocol().deserialize(serializedPayload);

    // The rebuilt message keeps the original attributes and metadata and swaps only the payload
    // value.
    Message message =
        Message.builder(original.getMessage()).value(newPayload).build();

    return getEventBuilder(original, true)
        .message(message)
        .clearVariables()
        .error(null)
        .itemSequenceInfo(Optional.empty())
        .securityContext(null)
        .build();
  }

  /**
   * Set by injection; createEventCopy fails if called before the serializer is set.
   */
  @Inject
  public void setSerializer(ObjectSerializer serializer) {
    this.serializer = serializer;
  }
}
