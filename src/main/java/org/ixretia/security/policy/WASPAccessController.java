package org.ixretia.security.policy;

import java.lang.reflect.Constructor;
import java.security.AccessControlException;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.garnetor.security.Config;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;

/**
 * <p>Wasp access controller performs access control for a given subject.
 * The singleton implementation is instantiated from the class named by
 * <code>wasp.ac.impl</code> using a constructor taking a <code>Map</code>
 * of configuration parameters. When no singleton is set,
 * <code>JAASAccessController</code> is used.
 *
 * <p>The static <code>checkPermission(Permission)</code> takes the subject
 * from the received credentials of <code>Current</code>, if any.
 */
public abstract class WASPAccessController {

  public static final String WASP_AC_IMPL = "wasp.ac.impl";
  public static final String WASP_POLICY_INSTANCE = "wasp.ac.policy.instance";

  private static WASPAccessController SINGLETON = null;
  private final static Class[] DEF_CONSTR_PARMS = {Map.class};

  /**
   * Installs JAASAccessController when none was set, so setSingleton and initSingleton throw once
   * any caller has used getInstance or the static checkPermission.
   */
  public static final synchronized WASPAccessController getInstance() {
    if (SINGLETON == null) {
      // Only the implementation key is given; the default controller receives no other parameters.
      Map map = new HashMap(11);

      // prepare default access controller
      map.put(WASP_AC_IMPL, "org.ixretia.security.policy.JAASAccessController");
      WASPAccessController.initSingleton(map);
    }
    return SINGLETON;
  }

  /**
   * Must run before the first getInstance, which would otherwise install the default.
   */
  public static final synchronized void setSingleton(WASPAccessController singleton) throws SecurityException {
    if (SINGLETON == null) {
      SINGLETON = singleton;
    } else {
      throw new java.lang.SecurityException("Singleton of WASPAccessController is already initialized!");
    }
  }

  public static final synchronized void initSingleton(Map configurationParameters) throws SecurityException {
    if (SINGLETON != null) {
      throw new SecurityException("Singleton of WASPAccessController is already initialized!");
    }

    try {
      String implClass = (String) configurationParameters.get(WASP_AC_IMPL);
      if (implClass == null) {
        throw new Exception("Unable to get implementation class out of " + WASP_AC_IMPL + " init parameter.");
      }

      // The class needs a public constructor taking a Map and must extend WASPAccessController, or
      // the cast fails.
      Class impl = Class.forName(implClass, true, Config.getImplClassLoader());
      Constructor constr = impl.getConstructor(DEF_CONSTR_PARMS);
      SINGLETON = (WASPAccessController) constr.newInstance(new Object[]{configurationParameters});
    } catch (Exception e) {
      e.printStackTrace();
      // Only the class name and message of the cause are kept.
      throw new SecurityException(e.getClass().getName() + ", " + e.getMessage());
    }
  }

  protected WASPAccessController(Map configurationParameters) {
  }

  public abstract void checkPermission(Subject subject, final Permission perm) throws AccessControlException;

  public static final void checkPermission(final Permission perm) throws AccessControlException
  {
    // findWASPAccessController
    WASPAccessController wac = getInstance();
    // findCurrent
    Current cur = Current.getInstance();
    // Stays null without received credentials; the instance decides how a null subject is treated.
    Subject subj = null;
    ReceivedCredentials creds = cur.getReceivedCredentials();
    if (creds != null) {
      subj = creds.getSubject();
    }

    // ask access controller if permission is permitted
    wac.checkPermission(subj, perm);
  }
}
