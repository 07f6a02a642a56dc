/*
 * Holds one AtomicReference for a URL, which starts out holding null. Callers can change its
 * content, but the private setter keeps the reference itself fixed.
 */
package jetbrains.charisma.teamcity.rest;

import java.util.concurrent.atomic.AtomicReference;

public class ServerUnderTesting {
  private AtomicReference<String> myUrl;

  public ServerUnderTesting() {
    setUrl(new AtomicReference<String>());
  }

  public AtomicReference<String> getUrl() {
    return myUrl;
  }

// setters

  private void setUrl(AtomicReference<String> value) {
    myUrl = value;
  }

}
