package org.ixretia.security.policy;

import java.lang.reflect.Constructor;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.AuthPermission;
import javax.security.auth.Policy;
import javax.security.auth.Subject;

import org.garnetor.security.Config;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * <p>Abstract extension of <code>javax.security.auth.Policy</code>
 * intended to provide consistent API for updateable security policies.
 *
 * <p>To get singleton of security policy:
 * <code>UpdateablePolicy.getUpdateablePolicy()</code> is
 * expected to be called. This method will check necessary permission
 * and return instance of security policy or throw an exception.
 *
 * <p>Singleton initialization should be done with call
 * <code>UpdateablePolicy.initSingleton(Map configurationParameters)</code>.
 * The following parameters are recognized:
 * <ul><li>Wasp policy implementation class - <code>WASP_POLICY_IMPL</code> (<code>wasp.policy.impl</code>)
 *                      should specify class name of updateable policy implementation. This class will be instantiated using
 *                      <code>UpdateablePolicy(Map configurationParameters)</code>. Therefore the policy implementation
 *                      should have appropriate constructor. The class is loaded via
 *                      <code>Config.getImplClassLoader()</code>.</li>
 *          <li> Wasp policy checker (optional) - <code>WASP_POLICY_CHECKER</code> (<code>wasp.policy.checker</code>)
 *                      property with values <code>java</code> and <code>wasp</code> selects whether the
 *                      Java <code>AccessController</code> or the <code>WASPAccessController</code> checks the permission
 *                      to get the policy. If not set then no check is performed.
 *          </ul>
 *
 * @see java.security.AccessController
 */
public abstract class UpdateablePolicy extends Policy {

  /**
   * Keys read from the map given to initSingleton, or from the system properties on lazy
   * initialization.
   */
  public final static String WASP_POLICY_IMPL = "wasp.policy.impl";
  public final static String WASP_POLICY_CHECKER = "wasp.policy.checker";

  private final static Class[] DEF_CONSTR_PARMS = {Map.class};

  private static final Permission CAN_GET_POLICY = new AuthPermission("getPolicy");
  private static final Permission CAN_SET_POLICY = new AuthPermission("setPolicy");

  /**
   * Guarded by the class lock; every static method that touches it is synchronized.
   */
  private static UpdateablePolicy CURRENT_POLICY = null;

  private static final int NO_CHECKER = 0;
  private static final int JAVA_CHECKER = 1;
  private static final int WASP_CHECKER = 2;

  /**
   * Set by initSingleton; stays NO_CHECKER, meaning no check in getUpdateablePolicy, unless "java"
   * or "wasp" was configured.
   */
  private static int checkerType = NO_CHECKER;

  /**
   * Parameters are ignored here; implementations created by initSingleton receive the same map.
   */
  public UpdateablePolicy(Map parameters) {
  }

  public static synchronized UpdateablePolicy getUpdateablePolicy() {
    // Lazy initialization happens only when the wasp.policy.impl system property is set; otherwise
    // null is returned after the check below. All system properties are passed, so
    // wasp.policy.checker is read from them too.
    if( CURRENT_POLICY == null ) {
        try{
            // try initialization based on system properties
            if( System.getProperty( WASP_POLICY_IMPL ) != null) {
                UpdateablePolicy.initSingleton(System.getProperties());
            }
        } catch( Exception e) {
            // Any failure, including the SecurityException from initSingleton, is rethrown
            // unchecked.
            throw new RuntimeWrappedException("Unable to initialize Updateable Policy!", e);
        }
    }

    // The check runs on every call and after initialization, so the first caller initializes the
    // policy even if it then fails the check.
    if (checkerType == JAVA_CHECKER) {
      AccessController.checkPermission(CAN_GET_POLICY);
    } else if (checkerType == WASP_CHECKER) {
      // The subject comes from the received credentials of the current call; with none, the
      // controller is asked with a null subject.
      Current current = Current.getInstance();
      ReceivedCredentials creds = current.getReceivedCredentials();
      WASPAccessController contr = WASPAccessController.getInstance();
      
      if (creds != null) {
        contr.checkPermission(creds.getSubject(), CAN_GET_POLICY);
      } else {
        contr.checkPermission(null, CAN_GET_POLICY);
      }
    }

    return CURRENT_POLICY;
  }

  public static final synchronized UpdateablePolicy initSingleton(Map configurationParameters) throws SecurityException {
    // Only one initialization; setUpdateablePolicy(null) is the only way to allow another.
    if (CURRENT_POLICY != null) {
      throw new SecurityException("Singleton of WASPAccessController is already initialized!");
    }

    // Values are matched case-sensitively; any other value leaves the previous checker type. The
    // type is set before instantiation, so it stays set even if instantiation below fails.
    Object checkerStr = configurationParameters.get(WASP_POLICY_CHECKER);
    if (checkerStr != null) {
      if (checkerStr.equals("java")) {
        checkerType = JAVA_CHECKER;
      } else if (checkerStr.equals("wasp")) {
        checkerType = WASP_CHECKER;
      }
    }

    try {
      // A non-String value fails the cast and ends up as a SecurityException like any other
      // failure below.
      String implClass = (String) configurationParameters.get(WASP_POLICY_IMPL);
      if (implClass == null) {
        throw new Exception("Unable to get updateatable policy implementation class out of " + WASP_POLICY_IMPL + " init parameter.");
      }

      // Loaded and initialized through the implementation class loader; the class needs a public
      // constructor taking a Map and must extend UpdateablePolicy, or the cast fails.
      Class impl = Class.forName(implClass, true, Config.getImplClassLoader());
      Constructor constr = impl.getConstructor(DEF_CONSTR_PARMS);
      CURRENT_POLICY = (UpdateablePolicy) constr.newInstance(new Object[]{configurationParameters});
      return CURRENT_POLICY;
    } catch (Exception e) {
      // Only the class name and message of the cause reach the SecurityException.
      e.printStackTrace();
      throw new SecurityException( "Unable to instantiate "
                                  + "updateable policy,\n Root cause:"
                                  + e.getClass().getName() + ", "
                                  + e.getMessage());
    }
  }

  public static synchronized void setUpdateablePolicy(UpdateablePolicy policy) {
    // Always checked through AccessController, whatever checker is configured. A null policy is
    // accepted and lets the next getUpdateablePolicy or initSingleton initialize again.
    AccessController.checkPermission(CAN_SET_POLICY);
    CURRENT_POLICY = policy;
  }

  /**
   * Indicates whether this policy can be updated.
   * @return boolean
   */
  public abstract boolean isUpdatable();

  /**
   * Indicates whether this UpdateablePolicy supports managing roles,
   * i.e. creating, deleting and changing roles.
   * When this mehod returns <code>true</code> then other API related
   * to role management must behave accordingly to the
   * interface contract.
   * @return boolean <code>true</code> if policy supports role management.
   */
  public abstract boolean isRoleManager();

  /**
   * Refreshes and reloads the Policy. This method causes this object to refresh/reload its current Policy.
   * This is implementation-dependent. For example, if the Policy is stored in a file,
   * calling refresh will cause the file to be re-read.
   */
  public abstract void refresh();




  /**
   * Retrieves the (often non-signer) specific permissions for the given code
   * source based on the subject that is currently authenticated.
   *
   * @param subj        - the subject (user or other entity) for which a given permission should be granted
   * @param cs          - the code source
   * @return PermissionCollection
   */
  public abstract PermissionCollection getPermissions(Subject subj, CodeSource cs);

  /**
   * Adds permissions permissions from given set of permissions to given Principal
   * in the object representing the current security policy.
   * @param cs source code base to which permissions are granted
   * @param pr Principal to which permission are granted
   * @param permissions Set of permission that should be granted to pricipall from code base.
   */
  public abstract void addPermissions(CodeSource cs, Principal pr, PermissionCollection permissions) throws AccessControlException;


  /**
   * Adds one permission to Set of permissions that from one source code base are granted
   * to given Principal in object representing the current security policy.
   * @param cs source code base to which permissions are granted
   * @param pr Principal to which permission are granted
   * @param permission Permission to add.
   */
  public abstract boolean addPermission(CodeSource cs, Principal pr, Permission permission) throws AccessControlException;

  /**
   * Removes one permison from Set of permissions that from one source code base are granted
   * to given Principal in object representing current security policy.
   * It is not error when permission is not present in the Principal's set of permissions.
   *
   * @param cs source code base to which permissions are granted
   * @param pr Principal to which permission are granted
   * @param permission Permission to remove.
   * @return true if permission was removed, false otherwise.
   */
  public abstract boolean removePermission(CodeSource cs, Principal pr, Permission permission)  throws AccessControlException;


  /**
   * Retrieves permissions stored in the policy for given principal for given code source.
   * @param cs code source
   * @param principal
   * @return PermissionCollection.
   */
  public abstract PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal) throws AccessControlException;

  /**
   * Retrieves permissions stored in the policy for given principal for given code source.
   * @param cs code source
   * @param principal
   * @param inheritted - when <code>true</code> then method returns
   * union of principal's individually granted permissions and
   * permissions granted to the principal via his roles.
   * @return PermissionCollection.
   */
  public abstract PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean inheritted) throws AccessControlException;

  /**
   * Method returns iterator over all principals in the policy.
   */
  public abstract PrincipalEntries getPrincipalEntries() throws AccessControlException;

  /**
   * Method returns iterator over all principals that have given permission
   * in set of their permissions.
   * @param perm Permission.
   */
  public abstract PrincipalEntries getPrincipalEntries(Permission perm) throws AccessControlException;

  /**
   * Returns Iterator over role names in this security policy;
   * @return Iterator
   */
  public abstract Iterator getRoleNames();

  /**
   * Add new permission to given role.
   * @param roleName Role name.
   * @param permission Permission to add to role.
   * @return true if the permission was not previously added
   */
  public abstract boolean addPermissionToRole(String roleName, Permission permission) throws AccessControlException;

  public boolean createRole(String roleName) throws AccessControlException {
    // A null permission stands for creating the role with no permissions; implementations of
    // addPermissionToRole must accept it.
    return addPermissionToRole(roleName, null);
  }

  /**
   * Remove permission from given role.
   * @param roleName Role name.
   * @param permission Permission to remove to role.
   * @return true if the permission was previoulsy present in role.
   * @throws AccessControlException if role was not found.
   */
  public abstract boolean removePermissionFromRole(String roleName, Permission permission) throws AccessControlException;

  /**
   * Remove role and with it all its permissions.
   * @param roleName name of role to remove
   * @return true if role was previously present and is removed.
   * @throws AccessControlException if role was not found.
   */
  public boolean deleteRole(String roleName) throws AccessControlException {
    // A null permission stands for removing the whole role; implementations of
    // removePermissionFromRole must accept it.
    return removePermissionFromRole(roleName, null);
  }

  /**
   * Get permissions assigned to given role according to
   * policy. This permissions does not include permissions
   * granted to Principals and Role which parent role
   * is specified role is not included.
   * @param roleName role name
   * @return PermissionCollection
   * @throws AccessControlException if role was not found.
   */
  public abstract PermissionCollection getRolePermissions(String roleName) throws AccessControlException;

  /**
   * Does nothing by default.
   */
  public void destroy() {}
}
