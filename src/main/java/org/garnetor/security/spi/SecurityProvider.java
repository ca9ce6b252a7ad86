/*
 * Constants and a contract shared by security providers, used as key names.
 */
package org.garnetor.security.spi;

/**
 * Interface provided for the security providers  
 */

public interface SecurityProvider  {
  public static final String WEBSERVICE_STUB = "WebServiceStub";
  public static final String WEBSERVICE_STUB_INTERFACE = "WebServiceStubIface";
  public static final String WSCONTEXT_KEY = "WSCONTEXT_KEY";	
  public static final String SEC_PROVIDER_PROPERTIES = "SEC_PROVIDER_PROPERTIES";
  public static final String SEC_PROVIDER_CONFIG = "LOCAL_PROVIDER_CONFIG";
  /**
   * Returns the Class that the provider gives as its properties interface.
   */
  public Class getPropertiesIface();
}
