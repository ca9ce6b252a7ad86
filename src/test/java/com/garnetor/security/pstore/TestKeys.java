/*
 * Gives other tests alice's private key and certificate chain from the test.p12 resource, and
 * turns a UserIterator into a sorted list of user ids.
 */
package com.garnetor.security.pstore;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.*;
import org.garnetor.security.pstore.UserIterator;

/** test.p12 (keytool-made): "ca" (CN=CA), "alice" and "bob" (chains [CN=alice|bob, CN=CA]), "eve" (self-signed), password "secret". */
public class TestKeys {

  /**
   * The PKCS12 file is loaded again on every call, so each caller gets its own objects.
   */
  static java.security.KeyStore load() throws Exception {
    java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
    ks.load(TestKeys.class.getResourceAsStream("/test.p12"), "secret".toCharArray());
    return ks;
  }

  public static X509Certificate[] chain() throws Exception {
    // alice's chain holds two certificates, matching the array size.
    return Arrays.asList(load().getCertificateChain("alice")).toArray(new X509Certificate[2]);
  }

  public static PrivateKey key() throws Exception {
    return (PrivateKey) load().getKey("alice", "secret".toCharArray());
  }

  /**
   * The ids are sorted, so assertions do not depend on the order a store returns users in.
   */
  public static List ids(UserIterator it) {
    List l = new ArrayList();
    while (it.hasNext()) l.add(it.next().getUserId());
    Collections.sort(l);
    return l;
  }
}
