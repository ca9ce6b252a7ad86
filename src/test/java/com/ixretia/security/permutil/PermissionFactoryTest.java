/*
 * Drives PermissionFactory.createPermission, which builds a Permission from a class name, a name
 * and an actions string, any of which may be null. The first test checks built objects through
 * equals and implies; the second checks that a missing class, an unfitting argument set and a
 * throwing constructor each surface as their own reflective exception.
 */
package com.ixretia.security.permutil;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.security.Permission;

import org.ixretia.security.perm.AllWSManagePermission;
import org.ixretia.security.perm.WASPPermissions;
import org.ixretia.security.perm.WSStatePermission;
import org.junit.jupiter.api.Test;

class PermissionFactoryTest {

    @Test
    void createsByClassNameNameAndActions() throws Exception {
        Permission p = PermissionFactory.createPermission(
            "org.ixretia.security.perm.WSStatePermission", "S", "get,stop");
        // The actions string get,stop becomes the bit mask GET | STOP.
        assertEquals(new WSStatePermission("S", WSStatePermission.GET | WSStatePermission.STOP), p);
        WASPPermissions w = new WASPPermissions();
        w.add(PermissionFactory.createPermission("org.ixretia.security.perm.WSInvokePermission", "Svc", null));
        w.add(PermissionFactory.createPermission("org.ixretia.security.perm.AllWSManagePermission", null, null));
        // The collection holds no WSStatePermission of its own, yet implies one.
        assertTrue(w.implies(p));
        // Null actions on WSInvokePermission imply a request with any actions string, here any.
        assertTrue(w.implies(PermissionFactory.createPermission(
            "org.ixretia.security.perm.WSInvokePermission", "Svc", "any")));
    }

    @Test
    void errors() {
        assertThrows(ClassNotFoundException.class,
            () -> PermissionFactory.createPermission("no.Such", null, null));
        assertThrows(NoSuchMethodException.class, () -> PermissionFactory.createPermission(
            AllWSManagePermission.class.getName(), "x", null));
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
            () -> PermissionFactory.createPermission(WSStatePermission.class.getName(), "S", "run"));
        assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
}
