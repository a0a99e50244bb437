// Stand-in for the host runtime: gives the serialization protocol.
package org.mule.runtime.api.serialization;

public class ObjectSerializer {

  private final SerializationProtocol internalProtocol = new SerializationProtocol();

  public SerializationProtocol getInternalProtocol() {
    return internalProtocol;
  }
}
