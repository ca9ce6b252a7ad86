package org.garnetor.security.pstore;

import java.util.Map;

/**
 * A user of a user store with its properties.
 */
public interface UserEntry {

  public String getUserId();

  public Map getProperties();

  public Object getProperty(String key);
}
