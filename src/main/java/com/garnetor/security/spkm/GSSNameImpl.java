/*
 * Represents a GSS-API name as an X.500 distinguished name plus a display string, with an X.509
 * certificate only when it is a mechanism name (MN). String input is either parsed as a full DN or
 * turned into a CN= name according to its name type, byte input must be an exported name, and the
 * X500Name constructors take an already parsed DN. Equality and hashing rest on the X500Name.
 * export() yields the bytes that the byte-array constructor reads back.
 */
package com.garnetor.security.spkm;

import com.garnetor.debug.Category;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.x509.RDN;
import com.garnetor.security.x509.X500Name;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSNameImpl implements GSSName {
  Category dbg = Category.getCategory(GSSNameImpl.class.getName());

  private X500Name name;
  private X509Certificate cert;
  private String nameStr;
  private boolean isMN;

  public GSSNameImpl(String nameStr, Oid oid) throws GSSException {
    // Any string containing "CN=" is tried as a DN first; if parsing fails, control falls through
    // to the name-type branches below, which prefix it with "CN=" again.
    if (nameStr.indexOf("CN=") != -1) {
      // the nameStr is already a distinguished name
      try {
        name = new X500Name(nameStr);
        this.nameStr = name.getName();
        return;
      } catch (Asn1Exception e) {}
    }

    if (oid.equals(GSSName.NT_USER_NAME)) {
      String dn = "CN="+nameStr;
      try {
        name = new X500Name(dn);
      } catch (Asn1Exception e) {
        throw new GSSException(GSSException.BAD_NAME, 2,
                               e.getMessage());
      }
      this.nameStr = nameStr;
    } else if (oid.equals(GSSName.NT_HOSTBASED_SERVICE)) {
      String dn = "CN="+nameStr;
      try {
        name = new X500Name(dn);
      } catch (Asn1Exception e) {
        throw new GSSException(GSSException.BAD_NAME, 2,
                               e.getMessage());
      }
      this.nameStr = nameStr;
    } else if (oid.equals(GSSName.NT_ANONYMOUS)) {
      try {
        name = new X500Name("CN="+"Anonymous");
      } catch (Asn1Exception e) {
      }
      this.nameStr = "Anonymous";
    } else {
      // Only user-name, host-based-service and anonymous types are accepted for string names.
      throw new GSSException(GSSException.BAD_NAMETYPE);
    }
    isMN = false;
  }

  public GSSNameImpl(byte[] name, Oid oid) throws GSSException {
    if (oid.equals(GSSName.NT_EXPORT_NAME)) {
      try {
        this.name = new X500Name(name);
        ArrayList rdns = this.name.getRDNs();
        RDN rdn = (RDN)rdns.get(0);
        String strRDN = rdn.getName();
        // The display string is the value of the first RDN when that RDN is a CN, e.g. "CN=alice"
        // gives "alice"; otherwise the whole DN string is used.
        if (strRDN.startsWith("CN=")) {
          nameStr = strRDN.substring(3);
        } else {
          nameStr = this.name.getName();
        }
      } catch (Asn1Exception e) {
        throw new GSSException(GSSException.BAD_NAME, 2,
                               e.getMessage());
      }
    } else {
      throw new GSSException(GSSException.BAD_NAMETYPE);
    }
  }

  /**
   * Only this constructor sets isMN to true and stores a certificate, so getCert() returns null
   * for names built any other way.
   */
  public GSSNameImpl(X500Name name, X509Certificate cert) {
    isMN = true;
    this.name = name;
    this.cert = cert;
    ArrayList rdns = this.name.getRDNs();
    RDN rdn = (RDN)rdns.get(0);
    String strRDN = rdn.getName();
    if (strRDN.startsWith("CN=")) {
      nameStr = strRDN.substring(3);
    } else {
      nameStr = this.name.getName();
    }
  }

  public GSSNameImpl(X500Name name) {
    this.name = name;
    isMN = false;
    ArrayList rdns = this.name.getRDNs();
    RDN rdn = (RDN)rdns.get(0);
    String strRDN = rdn.getName();
    if (strRDN.startsWith("CN=")) {
      nameStr = strRDN.substring(3);
    } else {
      nameStr = this.name.getName();
    }
  }

  public boolean equals(GSSName another) throws GSSException {
    if (another instanceof GSSNameImpl) {
      GSSNameImpl other = (GSSNameImpl)another;
      // The certificate is compared only when both names are MNs; in every other case two names
      // are equal when their X500Names are equal.
      if (isMN) {
        if (other.isMN) {
          return (name.equals(other.name) && cert.equals(other.cert));
        } else {
          return name.equals(other.name);
        }
      } else {
        return name.equals(other.name);
      }
    }
    return false;
  }
  public boolean equals(Object another) {
    if (another instanceof GSSNameImpl) {
      try {
        return equals((GSSName)another);
      } catch (GSSException e) {
        return false;
      }
    }
    return false;
  }
  
  /**
   * Uses only the X500Name, which stays consistent with equals because equal names always have
   * equal X500Names.
   */
  public int hashCode() {
    return name.hashCode();
  }
  
  /**
   * A null mechanism or the Spkm_1 OID returns this same object unchanged; any other mechanism
   * throws BAD_MECH.
   */
  public GSSName canonicalize(Oid mech) throws GSSException {
    if (mech == null || GSSManagerImpl.Spkm_1.equals(mech)) {
      return this;
    }
    throw new GSSException(GSSException.BAD_MECH);
  }

  public byte[] export() throws GSSException {
    return name.encode();
  }

  public String toString() {
    return nameStr;
  }

  public Oid getStringNameType() throws GSSException {
    return null;
  }

  /**
   * Compares against a freshly parsed "CN=Anonymous", the same DN the anonymous name type builds.
   */
  public boolean isAnonymous() {
    try {
      return new X500Name("CN=Anonymous").equals(name);
    } catch (Asn1Exception e) {
      return false;
    }
  }

  public boolean isMN() {
    return isMN;
  }

  public X500Name getX500Name() {
    return name;
  }

  public X509Certificate getCert() {
    return cert;
  }

  public String getName() {
    return nameStr;
  }

}
