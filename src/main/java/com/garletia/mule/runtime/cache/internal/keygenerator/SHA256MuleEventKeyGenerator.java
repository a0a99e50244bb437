package com.garletia.mule.runtime.cache.internal.keygenerator;

import com.garletia.mule.runtime.cache.api.key.MuleEventKeyGenerator;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Generates the key as the hex SHA-256 digest of the event's payload in serialized form, so equal
 * payloads give equal keys. A payload that can't be serialized throws.
 */
public class SHA256MuleEventKeyGenerator implements MuleEventKeyGenerator {

  @Override
  public String generateKey(CoreEvent event) {
    try {
      // A new digest per call, because a MessageDigest holds state between updates and one
      // instance can't serve two threads at once.
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // Closing the stream flushes the serialized payload into the digest before it is read.
      try (ObjectOutputStream out = new ObjectOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
        // Only the payload goes into the key, so events that differ in attributes or variables but
        // carry equal payloads share one key.
        out.writeObject(event.getMessage().getPayload().getValue());
      }
      // SHA-256 gives 32 bytes, so the key is always 64 lowercase hex characters.
      return HexFormat.of().formatHex(digest.digest());
    } catch (IOException | NoSuchAlgorithmException e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Unable to generate a key from the payload"), e);
    }
  }
}
