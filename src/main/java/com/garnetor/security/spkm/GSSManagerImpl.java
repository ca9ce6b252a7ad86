/*
 * Implements a GSS-API manager for one mechanism, the Spkm_1 OID, by building this package's name,
 * credential and context types. Mechanism arguments to the create methods are accepted but not
 * used. Credentials and contexts cast their arguments to GSSNameImpl and GSSCredentialImpl, so
 * callers must pass objects made here or get a ClassCastException. A static map shared by all
 * instances lets package code register, look up and remove contexts by their byte-array
 * identifier.
 */
package com.garnetor.security.spkm;

import java.security.Provider;
import java.util.HashMap;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSManagerImpl extends GSSManager {

  final static Oid Spkm_1 = getOidInstance("1.3.6.1.5.5.1.1");

  /**
   * Returns null instead of throwing when the string is not a valid OID, so static initialisation
   * of the class cannot fail here.
   */
  private static Oid getOidInstance(String strVal)
  {
    Oid retVal = null;
    try {
      retVal = new Oid(strVal);
    } catch (Exception ex) {}
    return retVal;
  }

  final static Oid[] mechs = {Spkm_1};

  public Oid[] getMechs() {
    return mechs;
  }

  public Oid[] getNamesForMech(Oid mech) throws GSSException {
    return null;
  }

  public Oid[] getMechsForName(Oid nameType) {
    return null;
  }

  public GSSName createName(String nameStr, Oid nameType) throws GSSException {
    return new GSSNameImpl(nameStr, nameType);
  }

  public GSSName createName(byte[] name, Oid nameType) throws GSSException {
    return new GSSNameImpl(name, nameType);
  }

  public GSSName createName(String nameStr, Oid nameType, Oid mech) throws GSSException {
    return new GSSNameImpl(nameStr, nameType);
  }

  public GSSName createName(byte[] name, Oid nameType, Oid mech) throws GSSException {
    return new GSSNameImpl(name, nameType);
  }

  /**
   * The default credential's name is the JVM's user.name system property as a user-name type,
   * which GSSNameImpl turns into a CN= name, and its lifetime is 0.
   */
  public GSSCredential createCredential(int usage) throws GSSException {
    GSSName name = createName(System.getProperty("user.name"), GSSName.NT_USER_NAME);
    return new GSSCredentialImpl((GSSNameImpl)name, 0, usage);
  }

  public GSSCredential createCredential(GSSName aName, int lifetime,
                                        Oid mech, int usage)
    throws GSSException
  {
    return new GSSCredentialImpl((GSSNameImpl)aName, lifetime, usage);
  }

  public GSSCredential createCredential(GSSName aName, int lifetime, 
                                        Oid[] mechs, int usage) 
    throws GSSException
  {
    return new GSSCredentialImpl((GSSNameImpl)aName, lifetime, usage);
  }

  public GSSContext createContext(GSSName peer, Oid mech, GSSCredential myCred,
                                  int lifetime) 
    throws GSSException
  {
    return new GSSContextImpl((GSSNameImpl)peer,
                              (GSSCredentialImpl)myCred, lifetime);
  }

  public GSSContext createContext(GSSCredential myCred) throws GSSException {
    return new GSSContextImpl((GSSCredentialImpl)myCred);
  }

  public GSSContext createContext(byte[] interProcessToken) throws GSSException {
    return null;
  }

  /**
   * One instance is created when the class loads and is rethrown by both provider methods, so its
   * stack trace shows class initialisation rather than the caller.
   */
  private static GSSException GSS_OPERATION_UNAVAILABLE =
                                     new GSSException(GSSException.UNAVAILABLE);
  public void addProviderAtFront(Provider p, Oid mech) 
    throws GSSException {
    throw GSS_OPERATION_UNAVAILABLE;
  }

  public void addProviderAtEnd(Provider p, Oid mech) 
    throws GSSException {
    throw GSS_OPERATION_UNAVAILABLE;
  }

  /**
   * Wrapping keys in ContextKey makes lookups match on array contents; a raw byte[] key would only
   * match the same array object.
   */
  private static HashMap id2Context = new HashMap(11, 0.75f);

  static void addContext(byte[] contextId, GSSContextImpl context) {
    id2Context.put(new ContextKey(contextId), context);
  }

  static GSSContextImpl getContext(byte[] contextId) {
    return (GSSContextImpl)id2Context.get(new ContextKey(contextId));
  }

  static GSSContextImpl removeContext(byte[] contextId) {
    return (GSSContextImpl)id2Context.remove(new ContextKey(contextId));
  }

  private static class ContextKey {
    private byte[] id;
    private int hashCode;

    /**
     * The hash is the XOR of all bytes, so byte order does not affect it: {1,2,3} gives 1^2=3,
     * then 3^3=0, the same as {3,2,1} or an empty array; equals then compares the bytes in order.
     */
    ContextKey(byte[] id) {
      this.id = id;
      if (this.id != null) {
        for (int i=0; i<this.id.length; i++) {
          hashCode ^= this.id[i];
        }
      }
    }

    public int hashCode() {
      return hashCode;
    }

    public boolean equals(Object other) {
      if (other instanceof ContextKey) {
        ContextKey another = (ContextKey)other;
        if (another.hashCode == hashCode && another.id.length == id.length) {
          for (int i=0; i<id.length; i++) {
            if (another.id[i] != id[i]) {
              return false;
            }
          }
          return true;
        }
      }
      return false;
    }
  }
}
