/*
 * Stores certificates in the key store from PStore.getInstance(null), and asks CertUtilBase
 * whether a certificate or chain is trusted against that same store. Each method fetches the store
 * first; if that throws BadPasswordException, the store methods do nothing and the trust checks
 * return false. Entries are saved under the certificate's subject DN as alias, and an existing
 * alias is replaced only when the certificate is self-signed.
 */
package com.garnetor.security.util;

import com.garnetor.debug.Category;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.PStore;

public class CertUtil {

  private static Category dbg = Category.getCategory(CertUtil.class.getName());

  public static void StoreCertificateChain(Certificate[] certChain)
  {
    KeyStore kstore;

    try {
      kstore = PStore.getInstance(null).getKeyStore();
    } catch (BadPasswordException ex1) {
      return;
    }

    // Only the first certificate of the chain names the entry, so an empty array throws
    // ArrayIndexOutOfBoundsException before anything is written.
    String subject = ((X509Certificate)certChain[0]).getSubjectDN().toString();
    String issuer = ((X509Certificate)certChain[0]).getIssuerDN().toString();

    // if both subject and issuer dn's values are equal
    // the certificate entry is self signed,
    // so it can be overwritten
    boolean selfSigned = subject.equals(issuer);

    // Example: subject "CN=a" issued by "CN=b", with alias "CN=a" already present, returns here
    // and keeps the old entry.
    if( ! selfSigned && kstore.containsAlias(subject) ) return;

    // A failing write ends the method quietly, leaving any earlier entry under that alias in
    // place.
    try {
      kstore.setCertificateEntry(subject, certChain);
    } catch (BadPasswordException ex1) {
    } catch (KeyStoreException ex2) {}
  }

  public static void StoreX509Certificate(X509Certificate cert)
  {
    KeyStore kstore;

    try {
      kstore = PStore.getInstance(null).getKeyStore();
    } catch (BadPasswordException ex1) {
      return;
    }

    String subject = cert.getSubjectDN().toString();
    String issuer = cert.getIssuerDN().toString();

    // if both subject and issuer dn's values are equal
    // the certificate entry is self signed,
    // so it can be overwritten
    boolean selfSigned = subject.equals(issuer);    

    if( ! selfSigned && kstore.containsAlias(subject) ) return;

    // The store takes an array, so the single certificate is wrapped as a one-element chain.
    Certificate[] certs = new Certificate[1];
    certs[0] = cert;

    try {
      kstore.setCertificateEntry(subject,certs);
    } catch (BadPasswordException ex1) {
    } catch (KeyStoreException ex2) {
    }
  }

  public static boolean IsCertChainTrusted(Certificate[] certChain)
  {
    KeyStore kstore;
    try {
      kstore = PStore.getInstance(null).getKeyStore();
    } catch (BadPasswordException ex1) {
      return false;
    }

    // The answer rests wholly on CertUtilBase, checked against the store that the methods above
    // write to.
    return CertUtilBase.isCertChainTrusted(certChain,kstore);
  }

  public static boolean IsCertTrusted(X509Certificate cert)
  {
    KeyStore kstore;

    try {
      kstore = PStore.getInstance(null).getKeyStore();
    } catch (BadPasswordException ex1) {
      return false;
    }

    return CertUtilBase.isCertTrusted(cert,kstore);
  }

}
