package com.garnetor.security.pstore;

import java.security.cert.Certificate;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.KeyEntry;

/**
 * An immutable key store entry, made by KeyEntryManager from its Data.
 *
 */
public class KeyEntryImpl implements KeyEntry {

  /**
   * The parts of an entry: the encrypted key with its algorithm, format
   * and salt, and the certificate chain.
   */
  static class Data {
    byte[] algorithm;
    byte[] encodedKey;
    byte[] format;
    byte[] salt;
    Certificate[] certChain;
  }

  private Data data;

  KeyEntryImpl(Data data) {
    this.data = data;
  }

  public byte[] getAlgorithm() {
    return data.algorithm;
  }

  public byte[] getEncodedKey() {
    return data.encodedKey;
  }

  public byte[] getFormat() {
    return data.format;
  }

  public byte[] getSalt() {
    return data.salt;
  }

  public Certificate[] getCertificateChain() {
    return data.certChain;
  }

  /**
   * Tells whether this is a key entry or a certificate entry.
   */
  int entryType() {
    return data.encodedKey != null ? AliasEntry.KEY_ENTRY
                                   : AliasEntry.CERTIFICATE_ENTRY;
  }
}
