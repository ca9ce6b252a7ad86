package org.garnetor.security.spi;

import java.util.Map;
import java.util.Properties;

import org.garnetor.security.PrincipalAuthenticator;

/**
 * The interface of the server providers. 
 * The server providers manages the security on the server side.
 *
 * The server providers are to be registered through the service discovery
 * mechanism via the resource META-INF/services/org.garnetor.security.spi.ServerSecurityProvider .
 */
public interface ServerSecurityProvider extends  org.garnetor.security.spi.SecurityProvider {

  /**
   * Gets the names of the provider
   */
  public String[] getNames() ;

  /*
   * Returns the authenticator for this provider
   */
  public PrincipalAuthenticator getAuthenticator();

  /**
   * Returns the properties for this provider
   */
  public Properties getProperties();

  /*
   * Sets this provider current as the initiating of the chain
   */
  public void setCurrentInitiating(Map properties);

  /*
   * Sets this provider current as the receiving of the chain
   */
  public void setCurrentAccepting(Map properties);

  /*
   * UnSets this provider as current or initiating from the chain
   */
  public void unsetCurrentInitiating(Map properties);

  /*
   * UnSets this provider as current or receiving from the chain
   */
  public void unsetCurrentAccepting(Map properties);

  /**
   * Resets the contexts of this providers (resets the credentials)
   *
   * @params properties properties
   */
  public void resetContexts(Map properties);
};
