// Stand-in for the host runtime's HTTP connector: the attributes of a response.
package org.mule.extension.http.api;

import org.mule.runtime.api.util.MultiMap;

public class HttpResponseAttributes {

  private final int statusCode;
  /**
   * Kept, but unlike the connector's class no getter returns it.
   */
  private final String reasonPhrase;
  private final MultiMap<String, String> headers;

  public HttpResponseAttributes(int statusCode, String reasonPhrase, MultiMap<String, String> headers) {
    this.statusCode = statusCode;
    this.reasonPhrase = reasonPhrase;
    this.headers = headers;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public MultiMap<String, String> getHeaders() {
    return headers;
  }
}
