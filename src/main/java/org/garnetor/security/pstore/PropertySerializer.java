package org.garnetor.security.pstore;

/**
 * Converts the value of a user property to bytes and back, so that it can be
 * kept by a <code>UserStoreSource</code> or a directory.
 */
public interface PropertySerializer {

  /**
   * Encodes the property into bytes.
   */
  public byte[] encode(Object property);

  /**
   * Decodes the property from its bytes.
   */
  public Object decode(byte[] encoded);

  /**
   * Returns a human readable description of the property.
   */
  public String getPropertyDescription();

  /**
   * Returns the class of the values this serializer accepts.
   */
  public Class getAcceptingClass();

  /**
   * Returns the MIME type of the encoded property.
   */
  public String getType();
}
