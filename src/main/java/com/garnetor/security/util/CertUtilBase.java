package com.garnetor.security.util;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.garnetor.security.pstore.KeyStore;

/**
 * Comparison of certificates and trust of certificates and chains against
 * the certificates a key store holds.
 */
public class CertUtilBase {

  /**
   * Tells whether both certificates are the same (have the same encoding).
   */
  public static boolean compareCert(Certificate cert1, Certificate cert2)
  {
    return cert1 != null && cert1.equals(cert2);
  }

  /**
   * A chain is trusted when each certificate is signed by the next one and
   * one of them is held by the key store.
   */
  public static boolean isCertChainTrusted(Certificate[] certChain, KeyStore kstore)
  {
    if (certChain == null) return false;

    boolean held = false;
    for (int i = 0; i < certChain.length; i++) {
      if (i + 1 < certChain.length) {
        try {
          certChain[i].verify(certChain[i + 1].getPublicKey());
        } catch (Exception ex) {
          return false;
        }
      }
      if (kstore.getAlias(certChain[i]) != null) held = true;
    }
    return held;
  }

  /**
   * A certificate is trusted when the key store holds it.
   */
  public static boolean isCertTrusted(X509Certificate cert, KeyStore kstore)
  {
    return isCertChainTrusted(new Certificate[] {cert}, kstore);
  }
}
