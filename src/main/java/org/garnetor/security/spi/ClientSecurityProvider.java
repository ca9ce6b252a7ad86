package org.garnetor.security.spi;

import java.util.Map;
import java.util.Properties;

import org.garnetor.security.PrincipalAuthenticator;

/**
 * The interface of the client providers. 
 * The client providers manages the security on the client side.
 *
 * The client providers are to be registered through the service discovery
 * mechanism via the resource META-INF/services/org.garnetor.security.spi.ClientSecurityProvider.
 */
public interface ClientSecurityProvider extends org.garnetor.security.spi.SecurityProvider{
  /**
   * Gets the names of the provider
   */
  public String[] getNames() ;

  /**
   * Returns the properties for this provider
   */
  public Properties getProperties();

  /*
   * Returns the authenticator for this provider
   */
  public PrincipalAuthenticator getAuthenticator();

  /*
   * Sets this provider as current
   */
  public void setCurrent(Map properties);

  /*
   * UnSets this provider as current
   */
  public void unsetCurrent(Map properties);

  /**
   * Resets the contexts of this providers (resets the credentials)
   *
   * @params properties properties
   */
  public void resetContexts(Map properties);
};
