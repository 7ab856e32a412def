/*
 * Stores a WnwApp connection for the URL in the inherited field and returns 0, or -1 on an
 * exception.
 */
package WNW4;

import unnamed.HttpConnector;

public final class UrlOpenHandler extends HttpConnector {

  public final int open(String url) {
    try {
      this.connection = WnwApp.getInstance2().getWNWConnection(url);
      return 0;
    } catch (Exception ex) {
      return -1;
    }
  }

}
