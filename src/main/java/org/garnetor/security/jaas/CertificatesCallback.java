package org.garnetor.security.jaas;

import java.security.cert.X509Certificate;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler for the certificates presented by the user.
 */
public class CertificatesCallback implements Callback {
  private X509Certificate[] certificates = null;

  public void setCertificates(X509Certificate[] certificates) {
    this.certificates = certificates;
  }

  public X509Certificate[] getCertificates() {
    return certificates;
  }
}
