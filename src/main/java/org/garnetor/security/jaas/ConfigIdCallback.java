package org.garnetor.security.jaas;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler for the id of the security configuration.
 */
public class ConfigIdCallback implements Callback {
  private String configId = null;

  public void setConfigId(String configId) {
    this.configId = configId;
  }

  public String getConfigId() {
    return configId;
  }
}
