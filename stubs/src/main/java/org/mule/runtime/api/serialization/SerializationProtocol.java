// Stand-in for the host runtime: turns objects into bytes and back with java.io serialization.
package org.mule.runtime.api.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationProtocol {

  public byte[] serialize(Object object) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    } catch (IOException e) {
      // Throws IllegalArgumentException here, where Mule's protocol throws SerializationException.
      throw new IllegalArgumentException("Unable to serialize " + object, e);
    }
    return bytes.toByteArray();
  }

  @SuppressWarnings("unchecked")
  public <T> T deserialize(byte[] bytes) {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      return (T) in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalArgumentException("Unable to deserialize", e);
    }
  }
}
