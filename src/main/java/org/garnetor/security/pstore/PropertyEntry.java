package org.garnetor.security.pstore;

/**
 * A user property as handed to a <code>UserStoreSource</code>: its key and its
 * value encoded by the property serializer of the key.
 */
public class PropertyEntry {
  public String key;
  public byte[] value;
}
