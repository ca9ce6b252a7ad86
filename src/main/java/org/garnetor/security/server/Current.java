package org.garnetor.security.server;

import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.Properties;

import org.garnetor.security.Config;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.spi.ServerSecurityProvider;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * Interface for managing security contexts of the method invocation in the server.
 *
 */

public abstract class Current {

  /**
   * This must stay volatile for the double-checked locking in getInstance to publish a fully
   * constructed instance to other threads.
   */
  private static volatile Current provider = null;

  /**
   * Returns the instance of the provider
   */
  public static Current getInstance() {
    // The first, unlocked test is the fast path. The test repeated under the class lock ensures
    // only one instance is ever created.
    if (provider == null) {
      synchronized(Current.class) {
        if (provider == null) {
          try {
            // This reads a different key from the client-side Current, so the client and server
            // implementations are configured separately.
            String providerClass = Config.getProperty("current.server.provider");
            if (providerClass == null) {
              throw new RuntimeException("server.Current provider not configured.\n SecurityModule is not started.");
            }
      // The class of the provider are to be loaded from the ImplementationClassLoader
      Class clazz = Class.forName(providerClass, true, Config.getImplClassLoader());
            // The class is initialized by the implementation class loader. It must have a public
            // no-argument constructor and must be a subclass of this server Current, or the cast
            // throws.
            provider = (Current) clazz.newInstance();
          } catch (Exception e) {
            // The missing-property RuntimeException is caught here too and wrapped like any other
            // failure. On failure the field is left null, so the next call retries.
            throw new RuntimeWrappedException("Exception during current provider instantiation", e);
          }
        }
      }
    }
    return provider;
  }

  // General administration methods

  /**
   * Returns the names of all registered providers
   */
  public abstract String[] getProviders();
      
  /** 
   * Registers given provider class under given name.
   *
   * @param name short string without spaces
   * @param providerClass provider class that implements given provider.
   */
  public abstract void registerProvider(String name, String providerClass);
  
  /**
   * Returns properties of the provider registered under given name
   *
   * @param name short string without spaces
   */
  public abstract Properties getProviderProperties(String name) throws NoSuchProviderException;
      
  /**
   * Sets the name of the current security provider
   */
  public abstract void setCurrentProvider(String name) throws NoSuchProviderException;
      
      
  // General methods (for current provider)
  /**
   * Get the name of the current initiating provider (i.e. the one, that is 
   * used if the credentials are to be send out).
   */
  public abstract String getCurrentInitiatingProvider();

  /**
   * Sets current provider name and sets the given properties to it.
   */
  public abstract void setCurrentInitiatingProvider(String name, Map properties) throws NoSuchProviderException;

  /**
   * Sets current provider (i.e. the one that is used if the credentials are
   * to be sent out) to provider with given name.
   */
  public abstract void setCurrentInitiatingProvider(String name) throws NoSuchProviderException;
  /**
   * Get the names of the accepting protocols(for current provider)
   */
  public abstract String[] getCurrentAcceptingProviders();

  /**
   * Sets the names of the current accepting protocols (for current provider)
   * and sets their properties
   */
  public abstract void setCurrentAcceptingProviders(String[] names, Map properties) throws NoSuchProviderException;

  /**
   * Sets the names of the current accepting protocols (for current provider)
   */
  public abstract void setCurrentAcceptingProviders(String[] names) throws NoSuchProviderException;
  /**
   * Returns provider with given name
   */
  public abstract ServerSecurityProvider getProvider(String name) throws NoSuchProviderException;

  // Authenticator related

  /**
   * Returns the authenticator of the current provider
   */
  public abstract PrincipalAuthenticator  getAuthenticator();
  
  /**
   * Returns the authenticator of the provider with given name
   */
  public abstract PrincipalAuthenticator getAuthenticator(String name) throws NoSuchProviderException;
      
  // Credentials related

  /**
   * Returns the accepted credential for current provider.
   */
  public abstract Credentials[] getCredentials();
  
  /**
   * Sets given credentials to the context for current provider
   * 
   */
  public abstract void setCredentials(Credentials[] credentials, Map properties);
    
  /**
   * Sets given credentials to the context for current provider
   * 
   */
  public abstract void setCredentials(Credentials[] credentials);
    
  /**
   * Remove all provider context for current provider.
   */
  public abstract void resetCredentials();

  /**
   * Remove all provider context for current provider.
   */
  public abstract void resetCredentials(Map properties);
      
  /**
   * Returns NON-NULL value, which contains the ReceivedCredentials of the current 
   * triplet. For exact AcceptingContext and InitiatingContext
   * consult the ReceivedCredentials
   */
  public abstract ReceivedCredentials getReceivedCredentials();
  
  /**
   * Sets the received credentials.
   */
  public  abstract void setReceivedCredentials(ReceivedCredentials rcred);
}
