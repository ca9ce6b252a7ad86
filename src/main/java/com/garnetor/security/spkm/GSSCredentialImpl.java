/*
 * Acquires an SPKM credential from the Subject bound to the current access control context by
 * taking one private key and one X.509 certificate chain from its credential sets. The constructor
 * derives the credential's name from the chain's first certificate and rejects a requested name
 * that differs. It sets the expiry to that certificate's notAfter, shortened by any explicit
 * lifetime. The lifetime and usage getters read this state, and dispose clears it.
 */
package com.garnetor.security.spkm;

import com.garnetor.debug.Category;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.x509.X500Name;

import java.security.AccessController;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * SPKM credential: the private key and the X.509 certificate chain
 * (the user's certificate first) held by the Subject of the caller.
 */
public class GSSCredentialImpl implements GSSCredential {
  private static Category dbg = Category.getCategory(GSSCredentialImpl.class.getName());

  private GSSNameImpl name;
  private PrivateKey privateKey;
  private X509Certificate[] certChain;
  private int usage;
  private long expires;

  /**
   * Acquires the credential of the given name (the Subject's own when null)
   * from the Subject of the current access control context.
   */
  public GSSCredentialImpl(GSSNameImpl name, int lifetime, int usage) throws GSSException {
    // Returns null when no Subject is bound to the context, which leads to the NO_CRED failure
    // below.
    Subject subject = Subject.getSubject(AccessController.getContext());
    if (subject != null) {
      Iterator keys = subject.getPrivateCredentials(PrivateKey.class).iterator();
      Iterator chains = subject.getPublicCredentials(X509Certificate[].class).iterator();
      // A key and a chain are both required; if either is missing, privateKey stays null and the
      // check below throws.
      if (keys.hasNext() && chains.hasNext()) {
        privateKey = (PrivateKey)keys.next();
        certChain = (X509Certificate[])chains.next();
      }
    }
    if (privateKey == null) {
      throw new GSSException(GSSException.NO_CRED, 0, "no private key and certificate chain in the Subject");
    }
    try {
      this.name = new GSSNameImpl(new X500Name(certChain[0].getSubjectX500Principal().getEncoded()),
                                  certChain[0]);
    } catch (Asn1Exception e) {
      throw new GSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, e.getMessage());
    }
    // A null requested name accepts whatever credential the Subject holds; a different name throws
    // NO_CRED.
    if (name != null && !name.equals(this.name)) {
      throw new GSSException(GSSException.NO_CRED, 0, "no credential of " + name);
    }
    this.usage = usage;
    expires = certChain[0].getNotAfter().getTime();
    // For lifetime 3600 the cap is now + 3,600,000 ms, and the earlier of that and notAfter wins;
    // the 1000L keeps the product in long arithmetic.
    if (lifetime != DEFAULT_LIFETIME && lifetime != INDEFINITE_LIFETIME) {
      expires = Math.min(expires, System.currentTimeMillis() + lifetime * 1000L);
    }
    dbg.debug("credential of " + this.name.getX500Name().getName());
  }

  PrivateKey getPrivateKey() {
    return privateKey;
  }

  X509Certificate[] getCertChain() {
    return certChain;
  }

  public void dispose() throws GSSException {
    // Setting expires to 0 makes every remaining-lifetime getter return 0 afterwards.
    privateKey = null;
    expires = 0;
  }

  public GSSName getName() throws GSSException {
    return name;
  }

  public GSSName getName(Oid mech) throws GSSException {
    return name.canonicalize(mech);
  }

  public int getRemainingLifetime() throws GSSException {
    // If expires is 90,500 ms ahead this gives 90; a past expiry gives 0. The min with
    // INDEFINITE_LIFETIME keeps the int cast in range.
    long left = Math.max(0, (expires - System.currentTimeMillis()) / 1000);
    return (int)Math.min(left, INDEFINITE_LIFETIME);
  }

  public int getRemainingInitLifetime(Oid mech) throws GSSException {
    return getUsage(mech) == ACCEPT_ONLY ? 0 : getRemainingLifetime();
  }

  public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
    return getUsage(mech) == INITIATE_ONLY ? 0 : getRemainingLifetime();
  }

  public int getUsage() throws GSSException {
    return usage;
  }

  public int getUsage(Oid mech) throws GSSException {
    // The canonicalized name is discarded; the usage returned is the same for every mech.
    name.canonicalize(mech);
    return usage;
  }

  public Oid[] getMechs() throws GSSException {
    return GSSManagerImpl.mechs;
  }

  /**
   * SPKM-1 is the only mechanism: there is no element to add.
   */
  public void add(GSSName name, int initLifetime, int acceptLifetime,
                  Oid mech, int usage) throws GSSException {
    throw new GSSException(GSSException.UNAVAILABLE);
  }
}
