package org.ixretia.security.policy;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * <p>Default access controller. The permissions of a subject are those
 * the JVM's security policy grants to its principals: the permission is
 * checked by <code>AccessController</code> within
 * <code>Subject.doAsPrivileged</code>.
 */
public class JAASAccessController extends WASPAccessController {

  /**
   * Public constructor used for instantiation using reflection.
   * @param configurationParameters configuration parameters.
   */
  public JAASAccessController(Map configurationParameters) {
    super(configurationParameters);
  }

  public void checkPermission(Subject subject, final Permission perm) throws AccessControlException {
    Subject.doAsPrivileged(subject, new PrivilegedAction() {
      public Object run() {
        AccessController.checkPermission(perm);
        return null;
      }
    }, null);
  }
}
