import java.security.AccessControlException;
import java.security.AllPermission;
import java.security.Permission;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.server.Current;
import org.ixretia.security.perm.AllWSManagePermission;
import org.ixretia.security.perm.DelegateServiceEndpointPermission;
import org.ixretia.security.perm.WASPPermissions;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.perm.WSStatePermission;
import org.ixretia.security.policy.AcceptingUpdateablePolicy;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.security.policy.WASPAccessController;

import com.ixretia.security.permutil.PermissionAdder;
import com.ixretia.security.permutil.PermissionFactory;
import com.ixretia.security.permutil.RecursivePermissionRemover;
import com.ixretia.security.policy.Acl2JavaAcl;
import com.ixretia.security.policy.AclPolicy;
import com.ixretia.security.policy.MemAcl;
import com.ixretia.security.policy.PolicyAccessController;

/**
 * Shows the jobs of the library on input of its own and prints what it did.
 * The in-memory Acl and the policy kept in it (MemAcl, AclPolicy) are the caller's part.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // permissions and their collections
        WASPPermissions perms = new WASPPermissions();
        perms.add(new WSInvokePermission("NamedQueries", "queryType1"));
        perms.add(new DelegateServiceEndpointPermission("org.ixretia.*, http://host.example/*"));
        perms.add(PermissionFactory.createPermission("org.ixretia.security.perm.WSStatePermission", "*", "get"));
        Permission[] asked = {new WSInvokePermission("NamedQueries", "queryType1"),
            new DelegateServiceEndpointPermission("org.ixretia.Echo"),
            new WSStatePermission("Echo", "get"), new WSStatePermission("Echo", "stop")};
        for (int i = 0; i < asked.length; i++)
            System.out.println("permissions: " + asked[i] + " -> " + perms.implies(asked[i]));
        perms.add(new AllWSManagePermission());
        System.out.println("permissions: after AllWSManagePermission " + asked[3] + " -> " + perms.implies(asked[3]));

        // ACL conversion
        MemAcl acl = new MemAcl();
        acl.grant(WASPPrincipal.class.getName(), "alice").perm("org.ixretia.security.perm.WASPRole", "admin", null);
        acl.role("admin").perm(WSInvokePermission.class.getName(), "svc", "get,put");
        WASPPrincipal alice = new WASPPrincipal("alice"), bob = new WASPPrincipal("bob");
        Permission get = new WSInvokePermission("svc", "get");
        java.security.Permissions filled = new java.security.Permissions();
        new Acl2JavaAcl(acl).fillPermissions(alice, filled, true);
        System.out.println("acl: alice may invoke svc.get through role admin: " + filled.implies(get));

        // updateable policies and permission processors
        UpdateablePolicy accepting = UpdateablePolicy.initSingleton(
            Map.of(UpdateablePolicy.WASP_POLICY_IMPL, AcceptingUpdateablePolicy.class.getName()));
        System.out.println("policy: " + accepting.getClass().getSimpleName() + " grants all: "
            + accepting.getPermissions(null, null).implies(new AllPermission()));
        UpdateablePolicy aclPolicy = new AclPolicy(acl);
        new PermissionAdder().process(aclPolicy, null, bob, get);
        new RecursivePermissionRemover().process(aclPolicy, null, alice, get);
        System.out.println("processors: bob holds svc.get after the recursive removal: "
            + aclPolicy.getPrincipalPermissions(null, bob).implies(get));

        // access control
        acl.grant(WASPPrincipal.class.getName(), "alice").perm(WSInvokePermission.class.getName(), "svc", "get");
        System.setProperty("current.server.provider", "org.garnetor.security.server.CurrentImpl");
        final Subject subject = new Subject(false, Set.of(alice), Set.of(), Set.of());
        Current.getInstance().setReceivedCredentials(() -> subject);
        new PolicyAccessController(aclPolicy).checkPermission(subject, get);
        System.out.println("access: the acl policy lets alice invoke svc.get");
        try {
            WASPAccessController.checkPermission(get);
        } catch (AccessControlException e) {
            System.out.println("access: the JVM policy (JAASAccessController) denies alice: " + e.getMessage());
        }
    }
}
