package org.garnetor.security.pstore;

import java.security.cert.Certificate;

/**
 * An entry of a key store: a key encrypted under its password, with the
 * salt of that encryption, and a certificate chain. A certificate entry has
 * no key.
 */
public interface KeyEntry {

  /**
   * Returns the name of the key's algorithm.
   */
  public byte[] getAlgorithm();

  /**
   * Returns the encrypted encoding of the key, null for a certificate entry.
   */
  public byte[] getEncodedKey();

  /**
   * Returns the name of the key's encoding format.
   */
  public byte[] getFormat();

  public byte[] getSalt();

  public Certificate[] getCertificateChain();
}
