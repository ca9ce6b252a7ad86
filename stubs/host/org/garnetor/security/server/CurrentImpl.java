/*
 * Stand-in for the hosting server's implementation of server.Current, named by
 * the config property current.server.provider. It keeps the received
 * credentials per thread and nothing else: it has no providers, authenticators
 * or credentials of its own.
 */
package org.garnetor.security.server;

import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.Properties;

import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.spi.ServerSecurityProvider;

public class CurrentImpl extends Current {

  private static ThreadLocal received = new ThreadLocal();

  public ReceivedCredentials getReceivedCredentials() {
    return (ReceivedCredentials) received.get();
  }

  public void setReceivedCredentials(ReceivedCredentials rcred) {
    received.set(rcred);
  }

  public String[] getProviders() {
    return new String[0];
  }

  public void registerProvider(String name, String providerClass) {
    throw new UnsupportedOperationException("No providers in the stand-in");
  }

  public Properties getProviderProperties(String name) throws NoSuchProviderException {
    throw new NoSuchProviderException(name);
  }

  public void setCurrentProvider(String name) throws NoSuchProviderException {
    throw new NoSuchProviderException(name);
  }

  public String getCurrentInitiatingProvider() {
    return null;
  }

  public void setCurrentInitiatingProvider(String name, Map properties) throws NoSuchProviderException {
    throw new NoSuchProviderException(name);
  }

  public void setCurrentInitiatingProvider(String name) throws NoSuchProviderException {
    throw new NoSuchProviderException(name);
  }

  public String[] getCurrentAcceptingProviders() {
    return new String[0];
  }

  public void setCurrentAcceptingProviders(String[] names, Map properties) throws NoSuchProviderException {
    throw new NoSuchProviderException();
  }

  public void setCurrentAcceptingProviders(String[] names) throws NoSuchProviderException {
    throw new NoSuchProviderException();
  }

  public ServerSecurityProvider getProvider(String name) throws NoSuchProviderException {
    throw new NoSuchProviderException(name);
  }

  public PrincipalAuthenticator getAuthenticator() {
    return null;
  }

  public PrincipalAuthenticator getAuthenticator(String name) throws NoSuchProviderException {
    throw new NoSuchProviderException(name);
  }

  public Credentials[] getCredentials() {
    return new Credentials[0];
  }

  public void setCredentials(Credentials[] credentials, Map properties) {
  }

  public void setCredentials(Credentials[] credentials) {
  }

  public void resetCredentials() {
  }

  public void resetCredentials(Map properties) {
  }
}
