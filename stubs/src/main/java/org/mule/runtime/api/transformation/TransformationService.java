// Stand-in for the host runtime: turns a message's payload into bytes.
package org.mule.runtime.api.transformation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;

public class TransformationService {

  /**
   * Takes String, byte[] and InputStream payloads to {@link DataType#BYTE_ARRAY}, the one target here.
   */
  public Message transform(Message message, DataType target) {
    // Other targets throw here; Mule looks up a transformer for them.
    if (target != DataType.BYTE_ARRAY) {
      throw new IllegalArgumentException("Only byte[] is a target here");
    }
    Object payload = message.getPayload().getValue();
    byte[] bytes;
    if (payload instanceof byte[]) {
      bytes = (byte[]) payload;
    } else if (payload instanceof String) {
      bytes = ((String) payload).getBytes(StandardCharsets.UTF_8);
    } else if (payload instanceof InputStream) {
      try {
        bytes = ((InputStream) payload).readAllBytes();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    } else {
      throw new IllegalArgumentException("Can't turn " + payload + " into bytes");
    }
    return Message.builder(message).value(bytes).build();
  }
}
