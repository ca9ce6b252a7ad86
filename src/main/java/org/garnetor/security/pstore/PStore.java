package org.garnetor.security.pstore;

import java.lang.reflect.InvocationTargetException;

import org.garnetor.security.Config;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * The protected store of the JVM: a key store and a user store. Their
 * classes are named by the properties "wasp.pstore.keystore" and
 * "wasp.pstore.userstore" of the configuration and created through their
 * (String password) constructors.
 */
public class PStore {
  public static final String KEY_STORE_KEY = "wasp.pstore.keystore";
  public static final String USER_STORE_KEY = "wasp.pstore.userstore";

  private static PStore instance = null;

  private KeyStore keyStore;
  private UserStore userStore;

  private PStore(String password) throws BadPasswordException {
    keyStore = (KeyStore) create(Config.getProperty(KEY_STORE_KEY,
        "com.garnetor.security.pstore.KeyStoreImpl"), password);
    userStore = (UserStore) create(Config.getProperty(USER_STORE_KEY,
        "com.garnetor.security.pstore.UserStoreImpl"), password);
  }

  /**
   * Returns the store of the JVM, created with the password on the first call.
   */
  public static synchronized PStore getInstance(String password)
      throws BadPasswordException {
    if (instance == null) {
      instance = new PStore(password);
    }
    return instance;
  }

  public KeyStore getKeyStore() {
    return keyStore;
  }

  public UserStore getUserStore() {
    return userStore;
  }

  private static Object create(String className, String password)
      throws BadPasswordException {
    try {
      Class clazz = Class.forName(className, true, Config.getImplClassLoader());
      return clazz.getConstructor(new Class[] {String.class})
          .newInstance(new Object[] {password});
    } catch (InvocationTargetException e) {
      if (e.getTargetException() instanceof BadPasswordException)
        throw (BadPasswordException) e.getTargetException();
      throw new RuntimeWrappedException("Cannot create " + className,
                                        e.getTargetException());
    } catch (Exception e) {
      throw new RuntimeWrappedException("Cannot create " + className, e);
    }
  }
}
