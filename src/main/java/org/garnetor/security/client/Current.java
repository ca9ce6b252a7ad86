package org.garnetor.security.client;

import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.Properties;

import org.garnetor.security.Config;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.spi.ClientSecurityProvider;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * Interface for managing security contexts of the method invocation in the client. 
 *
 * The client security information can be set on three levels - global, thread and 
 * webservice specific. At any point of the invocation at most one is used. The algorhithm
 * of choosing is as follows:
 * <ul>
 * <li> if there is webservice specific set and enabled, use it.
 * <li> otherwise if there is thread specific set and enabled, use it
 * <li> otherwise if there is global set and enabled use it
 * <li> otherwise no client security is set and method is invoked without the subject.
 * </ul>
 * <p>
 * Note: disabling of some contexts are done only by switching the provider and 
 * then the context is not used.
 *
 */

public abstract class Current {

  /**
   * The field is volatile so that the double-checked locking below works: a thread that sees a
   * non-null reference also sees a fully constructed provider.
   */
  private static volatile Current provider = null;

  /**
   * Returns the instance of the provider
   */
  public static Current getInstance() {

    // Once the provider is set, this unlocked check lets callers skip the lock. The second check
    // under the lock stops two racing threads from each creating an instance.
    if (provider == null) { 
      synchronized(Current.class) {
        if (provider == null) {
          try {

            // The implementation class name is read from configuration. A missing entry means the
            // provider was never configured.
            String providerClass = Config.getProperty("current.client.provider");
            if (providerClass == null) {
              throw new RuntimeException("client.Current provider not configured,SecurityModule is not started.");
            }

      // The class of the provider are to be loaded from the ImplementationClassLoader
      Class clazz = Class.forName(providerClass, true, Config.getImplClassLoader());
            // The class is loaded and initialized through the implementation class loader. It
            // needs a public no-argument constructor and must extend this client Current, or the
            // cast fails.
            provider = (Current) clazz.newInstance();
          } catch (Exception e) {
            // The catch also wraps the "not configured" RuntimeException thrown above, so callers
            // always get a RuntimeWrappedException. The field stays null, so the next call tries
            // again.
            throw new RuntimeWrappedException("Exception during current provider instantiation", e);
          }
        }
      }
    }
    return provider;
  }
  
  // Provider related
  public abstract String[] getProviders();
  
  /**
   * Registers the security provider class under given name.
   *
   * @param name short string without spaces
   * @param providerClass class which implements the given security provider.
   */
  public abstract void registerProvider(String name, String providerClass);
      
  /**
   * returns the properties of the provider represented by given name
   *
   * @param name short string without spaces
   */
  public abstract Properties getProviderProperties(String name) throws NoSuchProviderException;
      
  /** 
   * Returns name of the current provider 
   */
  public abstract String getCurrentProvider();
  
  /**
   * Sets the name of the current security provider
   */
  public abstract void setCurrentProvider(String name) throws NoSuchProviderException;
 
  /**
   * Sets the name of the current provider and sets given properties to it
   */
  public abstract void setCurrentProvider(String name, Map properties) throws NoSuchProviderException ;
    
  /**
   * returns provider instance with given name
   */
  public abstract ClientSecurityProvider getProvider(String name) throws NoSuchProviderException;

  // Authenticator related
  /**
   * returns the current authenticator of current provider
   */
  public abstract PrincipalAuthenticator  getAuthenticator();
  
  /**
   * returns the authenticator of given provider
   *
   * @throws NoSuchProviderException if there is no such provider 
   */
  public abstract PrincipalAuthenticator  getAuthenticator(String providerName) throws NoSuchProviderException;
    
  // Credentials related
  /**
   * Returns credentials of the caller object with current provider
   */
  public abstract Credentials[] getCredentials();
    
  /**
   * Sets the current credentials in the WebService specific client context
   * for the current provider.
   *
   * The current credentials are sent to the accepting server provider wrapped inside of 
   * the credentials wrapper.
   *
   *
   * @param credentials the current credentials to be set.
   */
  public abstract void setCredentials(Credentials[] credentials);
  
  /**
   * Sets the given credentials in the WebService specific client context 
   * for the current provider and sets given properties.
   *
   * The current credentials are sent to the accepting server provider wrapped inside of 
   * the credentials wrapper.
   *
   *
   * @param credentials the current credentials to be set.
   * @param properties the properties to be set (null if no properties).
   */
  public abstract void setCredentials(Credentials[] credentials, Map properties);
  
  /**
   * Sets the current credentials in the thread-specific context (i.e. only when
   * there is no context set for the WebService level).
   *
   * @param credentials the current credentials to be set.
   */
  public abstract void setCurrentThreadCredentials(Credentials[] credentials);
  
  /** 
   * Resets(removes) the current context from the webservice-specfic level for 
   * current provider.
   */
  public abstract void resetCredentials();
}
