/*
 * Stand-in for javax.security.auth.Policy, which the JDK no longer holds (Java 17
 * has none). It is compiled on its own and patched into java.base
 * (--patch-module java.base=target/java.base). Only the members the library calls:
 * the default policy answers from java.security.Policy for a ProtectionDomain
 * that carries the subject's principals.
 */
package javax.security.auth;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.util.Enumeration;

public abstract class Policy {

    private static Policy policy;

    protected Policy() {
    }

    /**
     * Returns the installed policy, the default one when none was set.
     */
    public static synchronized Policy getPolicy() {
        // Unlike the JDK class, this stub checks no AuthPermission("getPolicy") when a security
        // manager is installed.
        if (policy == null) {
            policy = new Policy() {
                public PermissionCollection getPermissions(Subject subject, CodeSource cs) {
                    Principal[] principals = subject == null ? new Principal[0]
                            : subject.getPrincipals().toArray(new Principal[0]);
                    ProtectionDomain domain = new ProtectionDomain(cs, null, null, principals);
                    PermissionCollection granted = java.security.Policy.getPolicy().getPermissions(domain);
                    Permissions ret = new Permissions();
                    for (Enumeration e = granted.elements(); e.hasMoreElements(); ) {
                        ret.add((Permission) e.nextElement());
                    }
                    return ret;
                }

                public void refresh() {
                    java.security.Policy.getPolicy().refresh();
                }
            };
        }
        return policy;
    }

    public abstract PermissionCollection getPermissions(Subject subject, CodeSource cs);

    public abstract void refresh();
}
