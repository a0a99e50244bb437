// Stand-in for the host runtime's HTTP connector: the attributes of a request it received.
package org.mule.extension.http.api;

import org.mule.runtime.api.util.MultiMap;

/**
 * Has only four fields; the connector's class also has query and URI parameters.
 */
public class HttpRequestAttributes {

  private final String method;
  private final String scheme;
  private final String requestUri;
  private final MultiMap<String, String> headers;

  public HttpRequestAttributes(String method, String scheme, String requestUri, MultiMap<String, String> headers) {
    this.method = method;
    this.scheme = scheme;
    this.requestUri = requestUri;
    this.headers = headers;
  }

  public String getMethod() {
    return method;
  }

  public String getScheme() {
    return scheme;
  }

  public String getRequestUri() {
    return requestUri;
  }

  public MultiMap<String, String> getHeaders() {
    return headers;
  }
}
