/*
 * Exercises the WASP permission classes through their own collections and through WASPPermissions,
 * which holds several kinds at once. The tests cover name wildcards, comma-separated action and
 * method lists that combine across several grants, serialization, read-only collections, and
 * collections that reject permissions of another kind.
 */
package org.ixretia.security.perm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Permission;
import java.security.PermissionCollection;

import org.junit.jupiter.api.Test;

class WASPPermissionsTest {

    /**
     * The collection comes from the first permission, so every element must be of a kind it
     * accepts, and an empty array throws ArrayIndexOutOfBoundsException.
     */
    private static PermissionCollection of(Permission[] ps) {
        PermissionCollection c = ps[0].newPermissionCollection();
        for (int i = 0; i < ps.length; i++)
            c.add(ps[i]);
        return c;
    }

    @Test
    void grantsThroughOwnCollections() {
        WASPPermissions w = new WASPPermissions();
        w.add(new WASPGetPermission("pkg"));
        w.add(new WSInvokePermission("Svc", "a"));
        w.add(new WSInvokePermission("Svc", "b"));
        w.add(new WASPRole("admin"));
        w.add(new DelegatePackagePermission("org.ixretia.*"));
        assertTrue(w.implies(new WASPGetPermission("pkg")));
        assertFalse(w.implies(new WASPGetPermission("other")));
        // "a" and "b" come from two separate grants, yet "b,a" is implied, so methods for the same
        // service combine across grants.
        assertTrue(w.implies(new WSInvokePermission("Svc", "b,a")));
        assertTrue(w.implies(new WASPRole("admin")));
        assertTrue(w.implies(new DelegatePackagePermission("org.ixretia.perm")));
        assertFalse(w.implies(new WSStatePermission("Svc", "stop")));

        // Once added, AllWSManagePermission covers state and undeploy permissions, but not invoke
        // or WSBManage permissions.
        w.add(new AllWSManagePermission());
        assertTrue(w.implies(new WSStatePermission("Svc", "stop")));
        assertTrue(w.implies(new WASPUndeployPermission("x")));
        assertFalse(w.implies(new WSInvokePermission("Other")));
        assertFalse(w.implies(new WSBManagePermission("x")));

        // After setReadOnly, add throws SecurityException and the rejected role is not added.
        w.setReadOnly();
        assertThrows(SecurityException.class, () -> w.add(new WASPRole("root")));
        assertFalse(w.implies(new WASPRole("root")));
        // A fresh, empty collection implies nothing.
        PermissionCollection none = new AllWSManagePermission().newPermissionCollection();
        assertFalse(none.implies(new WSStatePermission("Svc", "stop")));
    }

    @Test
    void namesAndActionMasks() {
        PermissionCollection c = of(new Permission[] {
            new WSStatePermission("*", "get"), new WSStatePermission("S", "start"),
            new WSStatePermission("S", "stop")});
        // Actions are parsed without regard to case or spaces, and S gets get from the "*" grant
        // plus start and stop from its own grants.
        assertTrue(c.implies(new WSStatePermission("S", "get, START,stop")));
        assertTrue(c.implies(new WSStatePermission("T", "get")));
        assertFalse(c.implies(new WSStatePermission("T", "start")));
        // "all" asks for more than get, start and stop together.
        assertFalse(c.implies(new WSStatePermission("S", "all")));
        c = of(new Permission[] {new WSMonitoringPermission("M", "get,clean")});
        assertTrue(c.implies(new WSMonitoringPermission("M", "clean")));
        assertFalse(c.implies(new WSMonitoringPermission("M", "enable")));
        // B with get,set is implied only if the entry with null actions supplies set, because the
        // "*" entry gives only get.
        c = of(new Permission[] {new WSBManagePermission("*", "get"), new WSBManagePermission("B", null)});
        assertTrue(c.implies(new WSBManagePermission("B", "get,set")));
        assertFalse(c.implies(new WSBManagePermission("C", "set")));
        // An empty name covers "q" here, unlike "p".
        c = of(new Permission[] {new WASPUndeployPermission(""), new WASPUndeployPermission("p")});
        assertTrue(c.implies(new WASPUndeployPermission("q")));
        c = of(new Permission[] {new WASPRole("a")});
        // A concrete role does not imply the wildcard role "*".
        assertFalse(c.implies(new WASPRole("*")));
        c = of(new Permission[] {new ACLPermission("perm", "get"), new ACLPermission("perm", "modify"),
            new ACLPermission("role", "get")});
        // get and modify together make up all for "perm", but actions do not carry over from one
        // name to another, and a name "all" is not implied by single names.
        assertTrue(c.implies(new ACLPermission("perm", "all")));
        assertFalse(c.implies(new ACLPermission("role", "modify")));
        assertFalse(c.implies(new ACLPermission("all", "get")));
        // The hash is computed from the set of names, and "all" gives the same value as
        // "role,perm".
        assertEquals(new ACLPermission("role,perm", "get").hashCode(), new ACLPermission("all", "get").hashCode());
    }

    @Test
    void serializedKeepTheirActions() throws Exception {
        // A round trip through serialization must keep equality and implies, so the action masks
        // survive it.
        Permission[] ps = {new WSStatePermission("S", "start"), new WSMonitoringPermission("M", "get")};
        for (int i = 0; i < ps.length; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(ps[i]);
            out.close();
            Permission back = (Permission) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            assertEquals(ps[i], back);
            assertTrue(back.implies(ps[i]));
        }
    }

    @Test
    void methodLists() {
        PermissionCollection c = of(new Permission[] {
            new WSInvokePermission("S", "c, a"), new WSInvokePermission("S", "b,c"),
            new WSInvokePermission("*", "x")});
        assertTrue(c.implies(new WSInvokePermission("S", "a,b,c")));
        assertTrue(c.implies(new WSInvokePermission("T", "x")));
        assertFalse(c.implies(new WSInvokePermission("S", "d")));
        // An invoke permission with no methods is not implied by method lists, but once granted it
        // implies any method, such as "d".
        assertFalse(c.implies(new WSInvokePermission("S")));
        c.add(new WSInvokePermission("S"));
        assertTrue(c.implies(new WSInvokePermission("S", "d")));
        c.add(new WSInvokePermission("S", "e"));
        assertTrue(c.implies(new WSInvokePermission("S")));
        // The array constructor is equivalent to a comma list.
        WSInvokePermission fromArray = new WSInvokePermission("Orders", new String[] {"create", "cancel"});
        assertTrue(fromArray.implies(new WSInvokePermission("Orders", "cancel")));
    }

    @Test
    void delegateNameLists() {
        // The list is split on commas with spaces trimmed, and a trailing "*" matches any suffix,
        // while "{urn:a}b" must match exactly, so "bc" fails.
        DelegateServiceEndpointPermission p =
            new DelegateServiceEndpointPermission("org.ixretia.* , http://host.example/*,{urn:a}b");
        assertTrue(p.implies(new DelegateServiceEndpointPermission("{urn:a}b,org.ixretia.x")));
        assertFalse(p.implies(new DelegateServiceEndpointPermission("{urn:a}bc")));
        // A different delegate subclass is never implied, even with the same name.
        assertFalse(p.implies(new DelegatePackagePermission("{urn:a}b")));
        // Equality and hash ignore the order of names and the spaces between them.
        assertEquals(new DelegateServiceInstancePermission("a,b"), new DelegateServiceInstancePermission("b, a"));
        assertEquals(new DelegateServiceInstancePermission("a,b").hashCode(),
            new DelegateServiceInstancePermission("b, a").hashCode());
        assertNotEquals(new DelegateServiceInstancePermission("a"), new DelegatePackagePermission("a"));
        DelegatePermission plain = new DelegatePermission("a") {};
        assertFalse(plain.implies(new DelegatePackagePermission("a")) || plain.implies(null));
        assertFalse(plain.equals(new DelegatePackagePermission("a")) || plain.equals(null) || plain.equals(new WASPGetPermission()));

        PermissionCollection c = of(new Permission[] {
            new DelegateServiceInstancePermission("a,b*"), new DelegateServiceInstancePermission("c")});
        // Each name is matched on its own: "c" from the second grant, "bx" through "b*" and "a"
        // from the first; "d" has no match.
        assertTrue(c.implies(new DelegateServiceInstancePermission("c,bx,a")));
        assertFalse(c.implies(new DelegateServiceInstancePermission("c,d")));
        c = of(new Permission[] {new DelegatePackagePermission("*")});
        assertTrue(c.implies(new DelegatePackagePermission("any,thing")));
    }

    @Test
    void refusedPermissions() {
        Permission[] ps = {new WSInvokePermission(), new WASPRole("r"), new WASPUndeployPermission(),
            new WSStatePermission("*", WSStatePermission.ENABLE),
            new WSMonitoringPermission("*", WSMonitoringPermission.ENABLE), new WSBManagePermission("*"),
            new ACLPermission("all", null), new DelegatePackagePermission("*")};
        // Each collection throws IllegalArgumentException for a foreign kind and implies nothing
        // for it, and once read-only it throws SecurityException even for its own kind.
        for (int i = 0; i < ps.length; i++) {
            PermissionCollection c = ps[i].newPermissionCollection();
            assertThrows(IllegalArgumentException.class, () -> c.add(new WASPGetPermission()));
            assertFalse(c.implies(new WASPGetPermission()));
            c.setReadOnly();
            Permission p = ps[i];
            assertThrows(SecurityException.class, () -> c.add(p));
        }
        // Unknown actions and unknown ACL names are refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new WSStatePermission("S", "run"));
        assertThrows(IllegalArgumentException.class, () -> new ACLPermission("acl", "get"));
    }
}
