// Stand-in for the host runtime: the media type of a value.
package org.mule.runtime.api.metadata;

public final class MediaType {

  /**
   * Values here are given with no media type, so they are of any type.
   */
  public static final MediaType ANY = new MediaType("*/*");

  private final String rfcString;

  private MediaType(String rfcString) {
    this.rfcString = rfcString;
  }

  public String toRfcString() {
    return rfcString;
  }
}
