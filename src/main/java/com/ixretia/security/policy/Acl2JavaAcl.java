package com.ixretia.security.policy;

import com.garnetor.debug.Category;

import java.lang.reflect.Constructor;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.security.auth.Subject;

import org.garnetor.security.WASPPrincipal;
import org.ixretia.security.perm.WASPRole;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.policy.PrincipalEntries;

/**
 * Converts Acl to JavaAcl and vice versa.
 */
public class Acl2JavaAcl {
    private final static Category debug = Category.getCategory(
            "com.ixretia.security.policy.Acl2JavaAcl");

    /**
     * Sentinel key for the default grant, the one that has no principal. PrincipalEntriesImpl
     * tests for it with ==, so it must stay a single shared instance and must never be exposed as
     * a Principal.
     */
    private final static Object NO_PRINC = new Object();
    private final static Class[] STR_ARR1 = new Class[] { String.class };
    private final static Class[] STR_ARR2 = new Class[] { String.class,
            String.class };

    /**
     * Keys are Principal objects or NO_PRINC, and values are GrantEntry. Lookups rely on the
     * principals' equals/hashCode.
     */
    Map princMap = null;
    /**
     * Maps a role name to its RoleEntry. WASPRole permissions are resolved through this map by
     * getName().
     */
    Map roleMap = null;
    Acl acl = null;

    public Acl2JavaAcl(Acl acl) {
        init(acl);
    }

    private void init(Acl acl) {
        princMap = new HashMap(89);
        roleMap = new HashMap(11);
        this.acl = acl;
        Acl.Grant[] grants = acl.getGrant();
        if (grants != null) { // fill the grants
            Object o = null;
            Principal princ = null;
            for (int i = 0; i < grants.length; i++) {
                Acl.Princ gpr = grants[i].getPrinc();
                GrantEntry ge = null;

                if (gpr == null) {
                    o = princMap.get(NO_PRINC);
                    if (o == null) {
                        ge = new GrantEntry();
                        princMap.put(NO_PRINC, ge);
                    } else {
                        ge = (GrantEntry) o;
                    }
                } else {
                    String className = gpr.getClazz().intern();
                    String name = gpr.getN();
                    princ = null;

                    try {
                        // The class name was interned above, so comparing with == against this
                        // literal is a valid identity test. Without the intern() call, this branch
                        // would never match and the reflective path below would be taken instead.
                        if (className == "org.garnetor.security.WASPPrincipal") {
                            if (name == null) {
                                throw new Exception("WASPPrincipal requires its name to be present!");
                            }
                            o = new WASPPrincipal(name);
                        } else {
                            Class c = Class.forName(className);
                            Constructor constr = c.getConstructor(STR_ARR1);
                            // Any other principal class needs a public (String) constructor. The
                            // name is passed even when it is null.
                            o = (Principal) constr.newInstance(new Object[] { name });
                        }
                    } catch (Exception e) {
                        debug.error("Cannot instantiate principal class!", e);
                        // A principal that cannot be built drops the whole grant, including all of
                        // its permissions.
                        continue;
                    }

                    // Grants for equal principals, and all principal-less grants, merge into one
                    // GrantEntry. Permissions are appended without a duplicate check, so
                    // duplicates in the source ACL are kept.
                    Object existing = princMap.get(o);
                    if (existing == null) {
                        princ = (Principal) o;
                        ge = new GrantEntry(princ);
                        princMap.put(princ, ge);
                    } else {
                        ge = (GrantEntry) existing;
                    }
                }

                Acl.Perm[] perms = grants[i].getPerm();
                if (perms != null) {
                    for (int j = 0; j < perms.length; j++) {
                        Acl.Perm perm = perms[j];
                        String className = perm.getClazz().intern();
                        String name = perm.getN();
                        // An empty name or empty actions counts as absent. That choice selects the
                        // no-arg, one-arg or two-arg constructor in getPermission.
                        if (name != null && name.length() == 0)
                            name = null;
                        String actions = perm.getActions();
                        if (actions != null && actions.length() == 0)
                            actions = null;

                        Permission permission = null;
                        try {
                            permission = getPermission(className, name, actions);
                            ge.addPermission(permission);
                        } catch (Exception e) {
                            debug.error("Cannot instantiate permission class!",
                                    e);
                        }
                    }
                }
            }
        }

        Acl.Role[] roles = acl.getRole();
        if (roles != null) {
            for (int i = 0; i < roles.length; i++) {
                String roleName = roles[i].getName();
                // Roles without a name are dropped entirely.
                if (roleName != null) {
                    RoleEntry re = new RoleEntry(roleName);
                    // A repeated role name replaces the earlier RoleEntry, so only the last
                    // definition's permissions survive.
                    roleMap.put(roleName, re);
                    Acl.Perm[] perms = roles[i].getPerm();
                    if (perms != null) {
                        for (int j = 0; j < perms.length; j++) {
                            Acl.Perm perm = perms[j];
                            String className = perm.getClazz().intern();
                            String name = perm.getN();
                            if (name != null && name.length() == 0)
                                name = null;
                            String actions = perm.getActions();
                            if (actions != null && actions.length() == 0)
                                actions = null;

                            Permission permission = null;
                            try {
                                permission = getPermission(className, name, actions);
                                re.addPermission(permission);
                            } catch (Exception e) {
                                debug.error("Cannot instantiate permission class!",
                                        e);
                            }
                        }
                    }

                }
            }
        }
    }

    public static Permission getPermission(String className, String name,
            String actions) throws Exception {
        Class c;
        Constructor constr;
        Permission permission = null;

        // Callers must pass an interned className, such as a literal or an intern() result. A
        // non-interned string with the same text skips these two special cases and falls through
        // to reflection.
        if (className == "org.ixretia.security.perm.WSInvokePermission") {
            if (name == null) {
                permission = new WSInvokePermission();
            } else if (actions == null) {
                permission = new WSInvokePermission(name);
            } else {
                permission = new WSInvokePermission(name, actions);
            }
        } else if (className == "org.ixretia.security.perm.WASPRole") {
            if (name == null) {
                throw new Exception("WASPRole permission must contain name!");
            }
            permission = new WASPRole(name);
        } else {
            c = Class.forName(className);
            // With no name, actions are ignored and a public no-arg constructor is required. A
            // name alone needs a public (String) constructor. A name and actions need a public
            // (String, String) constructor.
            if (name == null) {
                permission = (Permission) c.newInstance();
            } else if (actions == null) {
                constr = c.getConstructor(STR_ARR1);
                permission = (Permission) constr.newInstance(new Object[] { name });
            } else {
                constr = c.getConstructor(STR_ARR2);
                permission = (Permission) constr.newInstance(new Object[] {
                        name, actions });
            }
        }
        return permission;
    }

    public void fillPermissions(Subject subject, PermissionCollection perms) {
        // The default entry applies to everyone, so it is filled even when the subject is null.
        GrantEntry ge = (GrantEntry) princMap.get(NO_PRINC);
        Enumeration permissions;
        if (ge != null) {
            permissions = ge.getPermissions();
            while (permissions.hasMoreElements()) {
                Permission perm = (Permission) permissions.nextElement();
                perms.add(perm);
                // A WASPRole grant is added itself and is also expanded into its role's
                // permissions. Roles never hold WASPRole (RoleEntry.addPermission drops them), so
                // expansion is one level deep and cannot loop. A role name with no RoleEntry adds
                // only the WASPRole itself.
                if (perm instanceof WASPRole) {
                    RoleEntry re = (RoleEntry) roleMap.get(perm.getName());
                    Enumeration roleEnum;
                    if (re != null) {
                        roleEnum = re.getPermissions();
                        while (roleEnum.hasMoreElements()) {
                            perm = (Permission) roleEnum.nextElement();
                            perms.add(perm);
                        }
                    }
                }
            }
        }

        if (subject == null)
            return;

        Iterator iter = subject.getPrincipals().iterator();

        while (iter.hasNext()) {
            Principal princ = (Principal) iter.next();
            // Principals are matched by equals/hashCode. Subject principals with no grant of their
            // own contribute nothing.
            ge = (GrantEntry) princMap.get(princ);
            if (ge != null) {
                permissions = ge.getPermissions();

                while (permissions.hasMoreElements()) {
                    Permission perm = (Permission) permissions.nextElement();
                    perms.add(perm);
                    if (perm instanceof WASPRole) {
                        RoleEntry re = (RoleEntry) roleMap.get(perm.getName());
                        Enumeration roleEnum;
                        if (re != null) {
                            roleEnum = re.getPermissions();
                            while (roleEnum.hasMoreElements()) {
                                perm = (Permission) roleEnum.nextElement();
                                perms.add(perm);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an Iterator which enumerates Principals of Principal Entries in Acl.
     *
     * @return principal entries in acl
     */
    public PrincipalEntries getPrincipalEntries() {
        return new PrincipalEntriesImpl();
    }

    /**
     * Returns an Iterator which enumerates Principals of Principal Entries in Acl
     * that contains the given permission.<BR><BR>
     *
     * NB: performance issue <BR>
     * In the worst case we have to go through the whole acl and look,
     * whether particular principal entry implies the given permission.
     * However, in the best case it's efficiency is comparable with
     * getPrincipalEntries().
     *
     * @param  perm permission for which the Principals are queried
     * @return principal entries in acl implying permission parameter
     */
    public PrincipalEntries getPrincipalEntries(Permission perm) {
        return new PrincipalEntriesImpl(perm);
    }
    /**
     * Returns an Iterator which enumerates Principals of Principal Entries in Acl
     * that implies the given permission collection.<BR><BR>
     *
     * NB: performance issue <BR>
     * In the worst case we have to go through the whole acl and look,
     * whether particular principal entry's permissions implies the given
     * collection. However, in the best case it's efficiency is comparable with
     * getPrincipalEntries().
     *
     * @param  permCollection collection of permissions for which the
     *					Principals are queried
     * @return principal entries in acl implying the permission collection
     */
    public PrincipalEntries getPrincipalEntries(PermissionCollection permCollection) {
        return new PrincipalEntriesImpl(permCollection);
    }

    public Iterator getRoleNames() {
        // iterate over a copy of the keys, so later changes of the map
        // do not affect the returned iterator
        return (new ArrayList(roleMap.keySet())).iterator();
    }

    /** 	
     *	Adds given permission to a specified role entry.
     *	If permission is for example WSInvoke permission it adds
     *  such permission to the list of permissions. However you 
     *  cannot add WASPRole permission, it will be silently ignored.
     *	Putting permission==null into a role entry is equivalent to 
     *	creating a role entry contating no permission at all.
     *  @param permission the permission to add
     *  @return true if anything was changed in acl entry
     */
    public boolean addPermissionToRole(String roleName, Permission permission) {
        if (roleName == null) {
            return false;
        }
        RoleEntry re = (RoleEntry) roleMap.get(roleName);
        boolean ret = false;
        // Creating a missing role counts as a change even if no permission is then added.
        if (re == null) {
            re = new RoleEntry(roleName);
            roleMap.put(roleName, re);
            ret = true;
        }
        if (permission != null && !(permission instanceof WASPRole)
                && !re.containsPermission(permission)) {
            re.addPermission(permission);
            ret = true;
        }
        return ret;
    }

    /** 
     *	Removes the given permission from the set of specified role's permissions.
     *	If permission is absent, no action is done.
     *
     *	If given permission contains the name of certain permission, all
     *  permissions in acl entry that this permission implies are removed as well.
     *
     *	If parameter permission is equal to <code>null</code>, then the whole
     *  role entry is removed and method return value is false.
     *
     *  @param permission the permission to remove
     *  @return true if anything was changed in acl
     */
    public boolean removePermissionFromRole(String roleName,
            Permission permission) {
        if (roleName == null) {
            return false;
        }
        RoleEntry re = (RoleEntry) roleMap.get(roleName);
        if (re == null) {
            return false;
        }
        // A null permission deletes the whole role, yet returns false. Grants that still name the
        // role keep their WASPRole, but it no longer expands, and getGrants omits it.
        if (permission == null) {
            roleMap.remove(roleName);
            return false;
        }
        return re.removePermission(permission);
    }

    public void fillRolePermissions(String roleName, PermissionCollection perms) {
        RoleEntry re = (RoleEntry) roleMap.get(roleName);
        Enumeration permissions;
        if (re != null) {
            permissions = re.getPermissions();
            while (permissions.hasMoreElements()) {
                Permission perm = (Permission) permissions.nextElement();
                perms.add(perm);
            }
        }
    }

    /**
     * Fills PermissionCollection with permissions matching Principal
     * indicated by first parameter's value.
     *
     * Second parameter is the PermissionCollection where particular
     * permissions are poured into.
     *
     * If first parameter is set to <code>null</code>, DEFAULT entry
     * in acl is questioned. In other cases corresponding Principal Entry
     * is looked up.
     *
     * If third parameter is <code>true</code> (roleInheritted), then
     * all permissions that are inherited from granted roles are
     * poured into permission collection.
     *
     * @param  princ Principal
     * @param  perms PermissionCollection in which Permissions are put into
     */
    public void fillPermissions(Principal princ, PermissionCollection perms,
            boolean roleInheritted) {
        if (roleInheritted) {
            fillPermissions(princ, perms);
        } else {
            // Without role inheritance, only permissions granted directly to the entry are added.
            // WASPRole grants appear as themselves.
            Object key = princ != null ? princ : NO_PRINC;
            GrantEntry ge = (GrantEntry) princMap.get(key);
            if (ge != null) {
                Enumeration permissions = ge.getPermissions();
                while (permissions.hasMoreElements()) {
                    Permission perm = (Permission) permissions.nextElement();
                    perms.add(perm);
                }
            }
        }
    }

    public void fillPermissions(Principal princ, PermissionCollection perms) {
        Object key = princ != null ? princ : NO_PRINC;
        GrantEntry ge = (GrantEntry) princMap.get(key);
        Enumeration permissions;
        if (ge != null) {
            permissions = ge.getPermissions();
            while (permissions.hasMoreElements()) {
                Permission perm = (Permission) permissions.nextElement();
                perms.add(perm);
                if (perm instanceof WASPRole) {
                    RoleEntry re = (RoleEntry) roleMap.get(perm.getName());
                    Enumeration roleEnum;
                    if (re != null) {
                        roleEnum = re.getPermissions();
                        while (roleEnum.hasMoreElements()) {
                            perm = (Permission) roleEnum.nextElement();
                            perms.add(perm);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds all permissions in PermissionCollection to Acl Entry
     * to of Principal.
     *
     * First parameter contains Principal for which data are added.
     * if this parameter is null than DEFAULT entry is changed.
     *
     * Second parameter contains collection of permissions to add.
     * PermissionCollection.elements() method is used for browsing
     * thru the collection contents.
     *
     * @param  princ Principal
     * @param  perms collection of permissions
     */
    public void addPermissions(Principal princ, PermissionCollection perms) {
        GrantEntry ge = null;
        Enumeration enumeration;

        if (princ == null) {
            ge = (GrantEntry) princMap.get(NO_PRINC);
            if (ge == null) {
                ge = new GrantEntry();
                princMap.put(NO_PRINC, ge);
            }
        } else {
            ge = (GrantEntry) princMap.get(princ);
            if (ge == null) {
                ge = new GrantEntry(princ);
                princMap.put(princ, ge);
            }
        }

        enumeration = perms.elements();

        while (enumeration.hasMoreElements()) {
            Permission p = (Permission) enumeration.nextElement();
            if (!ge.containsPermission(p)) {
                // A WASPRole naming a role that does not exist is skipped. Duplicates, judged by
                // equals, are skipped too.
                if (p instanceof WASPRole) {
                    RoleEntry re = (RoleEntry) roleMap.get(p.getName());
                    if (re == null) {
                        // non existent role, ignore
                        continue;
                    }
                }
                ge.addPermission(p);
            }
        }
    }

    /**
     * Adds indicated permission to Acl Entry of a Principal.
     *
	 * First parameter contains Principal for which data are added.
     * if this parameter is null than DEFAULT entry is changed.
     * Second parameter contains Permission to add.
     *
     *	If the permission is WASPRole permission and the role of such
     *  name does not exist, it is ignored and method returns false.
     *
     * @param  princ Principal
     * @param  permission Permission to add
     * @return  true if something has been changed
     */
    public boolean addPermission(Principal princ, Permission permission) {
        GrantEntry ge = null;
        boolean isNew = false;
        // This check comes before the entry lookup, so a WASPRole for an unknown role does not
        // leave an empty grant entry behind.
        if (permission instanceof WASPRole) {
            if (roleMap.get(permission.getName()) == null) {
                return false;
            }
        }
        if (princ == null) {
            ge = (GrantEntry) princMap.get(NO_PRINC);
            if (ge == null) {
                ge = new GrantEntry();
                isNew = true;
                princMap.put(NO_PRINC, ge);
            }
        } else {
            ge = (GrantEntry) princMap.get(princ);
            if (ge == null) {
                ge = new GrantEntry(princ);
                isNew = true;
                princMap.put(princ, ge);
            }
        }

        // A freshly created entry is empty, so the duplicate check is only needed for an existing
        // one.
        if (isNew) {
            ge.addPermission(permission);
            return true;
        } else {
            if (!ge.containsPermission(permission)) {
                ge.addPermission(permission);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes indicated permission from Acl Entry of a Principal.
     *
     * First parameter contains Principal for which data are removed.
     * if this parameter is null than DEFAULT entry is changed.
     * Second parameter contains Permission to remove.
     *
     * @param  princ Principal
     * @param  perm Permission to remove
     * @return  true if something has been changed by this operation
     */
    public boolean removePermission(Principal princ, Permission perm) {
        GrantEntry ge = null;
        if (princ == null) {
            ge = (GrantEntry) princMap.get(NO_PRINC);
        } else {
            ge = (GrantEntry) princMap.get(princ);
        }
        // With no entry for the principal, there is nothing to remove and nothing changes.
        if (ge == null) {
            return false;
        }
        return ge.removePermission(perm);
    }

    /**
     * Removes Acl Entry of indicated Principal.
     *
     * Parameter contains Principal for which data are removed.
     * if this parameter is null than DEFAULT entry is changed.
     *
     * @param  princ Principal
     * @return  true if something has been removed
     */
    public boolean removePrincipalEntry(Principal princ) {
        if (princ == null) {
            // A null principal addresses the default entry stored under NO_PRINC.
            return princMap.remove(NO_PRINC) != null;
        } else {
            return princMap.remove(princ) != null;
        }
    }

    /**
     * Returns content of internal data structures in &lt;grant&gt; elements.
     *
     * @return Acl.Grant[] representation of internal data structures
     */
    public Acl.Grant[] getGrants() {
        Iterator iter = princMap.values().iterator();
        Acl.Grant[] toRet = new Acl.Grant[16];
        int retIndex = 0;

        while (iter.hasNext()) {
            GrantEntry ge = (GrantEntry) iter.next();
            if (ge == null)
                continue;
            Principal princ = ge.getPrincipal();
            int permCnt = ge.getPermissionCount();
            // Entries without permissions, including an empty default entry, are left out. Such
            // entries do not survive a round trip.
            if (permCnt == 0)
                continue;
            Acl.Grant grant = acl.newGrant();
            Acl.Princ aclpr = null;
            if (princ != null) {
                aclpr = grant.newPrinc();
                // The runtime class name is written, so reloading goes through the same
                // constructor path in init.
                aclpr.setClazz(princ.getClass().getName());
                aclpr.setN(princ.getName());
                grant.setPrinc(aclpr);
            }
            Acl.Perm[] perms = new Acl.Perm[permCnt];
            Enumeration permissions = ge.getPermissions();
            int permIndex = 0;
            while (permissions.hasMoreElements()) {
                Acl.Perm p = null;
                Permission permission = (Permission) permissions.nextElement();
                if (permission instanceof WASPRole) {
                    // A WASPRole whose role no longer exists is not written. The array is then
                    // shorter than permCnt. For example, 3 permissions with 1 dangling role give a
                    // 2-element array after truncation.
                    if (roleMap.get(permission.getName()) == null) {
                        continue;
                    }
                }
                p = grant.newPerm();
                String actionsToSet = permission.getActions();
                // An empty actions string is stored as null, which matches how init reads it back.
                if (actionsToSet == null || actionsToSet.length() == 0) {
                    actionsToSet = null;
                }
                p.setActions(actionsToSet);
                p.setClazz(permission.getClass().getName());
                p.setN(permission.getName());

                perms[permIndex++] = p;
            }
            if (permIndex != permCnt) { // truncate the array
                Acl.Perm[] newPerms = new Acl.Perm[permIndex];
                System.arraycopy(perms, 0, newPerms, 0, permIndex);
                perms = newPerms;
            }
            grant.setPerm(perms);

            // Starting at 16 slots, the array doubles to 32, 64 and so on. It is trimmed to the
            // exact count at the end.
            if (retIndex == toRet.length) { // out of array
                Acl.Grant[] newRet = new Acl.Grant[toRet.length * 2];
                System.arraycopy(toRet, 0, newRet, 0, retIndex);
                toRet = newRet;
            }
            toRet[retIndex++] = grant;
        }
        if (toRet.length != retIndex) { // truncate the array
            Acl.Grant[] newRet = new Acl.Grant[retIndex];
            System.arraycopy(toRet, 0, newRet, 0, retIndex);
            toRet = newRet;
        }

        return toRet;
    }

    /**
     * Returns content of internal data structures in &lt;role&gt; elements.
     *
     * @return Acl.Role[] representation of internal data structures
     */
    public Acl.Role[] getRoles() {
        // replace original role names by nulls
        Acl.Role[] roles = acl.getRole();
        // This mutates the role elements still held by the source acl, not copies of them.
        for (int i = 0; roles != null && i < roles.length; i++) {
            Acl.Role role = roles[i];
            role.setName(null);
        }

        Iterator iter = roleMap.values().iterator();
        Acl.Role[] toRet = new Acl.Role[16];
        int retIndex = 0;

        while (iter.hasNext()) {
            RoleEntry re = (RoleEntry) iter.next();
            if (re == null)
                continue;
            String roleName = re.getName();
            Acl.Role role = acl.newRole();
            role.setName(roleName);
            int rolePermCnt = re.getPermissionCount();
            // Unlike grants, roles with no permissions are still written, with no perm array set.
            if (rolePermCnt != 0) {
                Acl.Perm[] perms = new Acl.Perm[rolePermCnt];
                Enumeration permissions = re.getPermissions();
                int permIndex = 0;
                while (permissions.hasMoreElements()) {
                    Acl.Perm p = role.newPerm();
                    Permission permission = (Permission) permissions.nextElement();
                    String actionsToSet = permission.getActions();
                    if (actionsToSet == null || actionsToSet.length() == 0) {
                        actionsToSet = null;
                    }
                    p.setActions(actionsToSet);
                    p.setClazz(permission.getClass().getName());
                    p.setN(permission.getName());

                    perms[permIndex++] = p;
                }
                role.setPerm(perms);
            }
            if (retIndex == toRet.length) { // out of array
                Acl.Role[] newRet = new Acl.Role[toRet.length * 2];
                System.arraycopy(toRet, 0, newRet, 0, retIndex);
                toRet = newRet;
            }
            toRet[retIndex++] = role;
        }
        if (toRet.length != retIndex) { // truncate the array
            Acl.Role[] newRet = new Acl.Role[retIndex];
            System.arraycopy(toRet, 0, newRet, 0, retIndex);
            toRet = newRet;
        }

        return toRet;
    }

    private class PrincipalEntriesImpl implements PrincipalEntries {
        Permission filter;
        PermissionCollection collection;
        /**
         * A snapshot taken at construction time. Later changes to princMap are not seen. A null
         * element stands for the default entry.
         */
        Principal[] principals;
        int elems;
        int curElem;

        PrincipalEntriesImpl() {
            principals = new Principal[16];
            elems = 0;
            curElem = 0;

            Iterator keys = princMap.keySet().iterator();
            while (keys.hasNext()) {
                Object key = keys.next();

                if (key == NO_PRINC) {
                    putPrincipal(null);
                } else {
                    putPrincipal((Principal) key);
                }
            }
        }

        private void collectPrincPermission(Permission perm) {
            // Only permissions of exactly the filter's class are pooled. Several of them may imply
            // the filter together even when none does alone, for example when the required actions
            // are split across two grants.
            if (perm.getClass().equals(filter.getClass())) {
                if (collection == null) {
                    collection = filter.newPermissionCollection();
                    // Permission.newPermissionCollection may return null, so a heterogeneous
                    // Permissions collection is used as the fallback.
                    if (collection == null) {
                        collection = new Permissions();
                    }
                }
                collection.add(perm);
            }
        }

        private void resetCollection() {
            collection = null;
        }

        /**
         * For each entry, each granted permission is tried alone, then the permissions of each
         * granted role. The first one that implies the filter ends the search for that entry. If
         * none does, the permissions pooled by collectPrincPermission get a combined check before
         * the entry is dropped.
         */
        PrincipalEntriesImpl(Permission filter) {
            this.filter = filter;
            principals = new Principal[16];
            elems = 0;
            curElem = 0;

            Iterator keys = princMap.keySet().iterator();
            while (keys.hasNext()) {
                Object key = keys.next();

                GrantEntry ge = (GrantEntry) princMap.get(key);
                Enumeration permissions;
                Permission perm;
                boolean implied = false;
                if (ge != null) {
                    permissions = ge.getPermissions();
                    permLoop:
                    while (permissions.hasMoreElements()) {
                        perm = (Permission) permissions.nextElement();
                        if (perm.implies(filter)) {
                            implied = true;
                            break;
                        } else {
                            collectPrincPermission(perm);
                        }
                        if (perm instanceof WASPRole) {
                            RoleEntry re = (RoleEntry) roleMap.get(perm.getName());
                            Enumeration roleEnum;
                            if (re != null) {
                                roleEnum = re.getPermissions();
                                while (roleEnum.hasMoreElements()) {
                                    perm = (Permission) roleEnum.nextElement();
                                    if (perm.implies(filter)) {
                                        implied = true;
                                        break permLoop;
                                    } else {
                                        collectPrincPermission(perm);
                                    }
                                }
                            }
                        }
                    }
                    if (!implied) {
                        // The pooled collection belongs to the current entry only. It is reset on
                        // every path so that permissions never carry over to the next principal.
                        if (collection != null) { // maybe collection implies
                            if (collection.implies(filter)) {
                                resetCollection();
                            } else {
                                resetCollection();
                                continue;
                            }
                        } else {
                            resetCollection();
                            continue;
                        }
                    } else {
                        resetCollection();
                    }

                    if (key == NO_PRINC) {
                        putPrincipal(null);
                    } else {
                        putPrincipal((Principal) key);
                    }
                }
            }
        }

        /**
         * Uses role-inheriting fillPermissions, so role permissions count. Every element of the
         * filter must be implied by itself. An empty filter therefore matches every entry.
         */
        PrincipalEntriesImpl(PermissionCollection filter) {
            principals = new Principal[16];
            elems = 0;
            curElem = 0;

            Iterator keys = princMap.keySet().iterator();
            while (keys.hasNext()) {
                Object key = keys.next();

                Principal princ;

                if (key == NO_PRINC) {
                    princ = null;
                } else {
                    princ = (Principal) key;
                }
                Permissions perms = new Permissions();
                fillPermissions(princ, perms, true);
                boolean implies = true;
                Enumeration enumeration = filter.elements();
                while (enumeration.hasMoreElements()) {
                    if (!perms.implies((Permission) enumeration.nextElement())) {
                        implies = false;
                        break;
                    }
                }
                if (implies) {
                    putPrincipal(princ);
                }
            }
        }

        private void putPrincipal(Principal princ) {
            // Doubling growth: 16 slots become 32 when the 17th principal is added.
            if (elems == principals.length) { // out of array, resize
                Principal[] newPrincs = new Principal[elems * 2];
                System.arraycopy(principals, 0, newPrincs, 0, elems);
                principals = newPrincs;
            }
            principals[elems] = princ;
            elems++;
        }

        public boolean hasNext() {
            return curElem != elems;
        }

        public Object next() {
            return getPrincipal();
        }

        /**
         * The snapshot is read-only. Removal is never supported.
         */
        public void remove() {
            throw new UnsupportedOperationException(
                    "You cannot remove from this principal entries!");
        }

        /**
         * next() and getPrincipal() share one cursor. Calling both advances twice.
         */
        public Principal getPrincipal() {
            if (curElem == elems) {
                throw new NoSuchElementException(
                        "No more elements available in principal entries");
            }
            Principal princ = principals[curElem];
            curElem++;
            return princ;
        }
    }

    public class RoleEntry {
        private Vector perms;
        private String name;

        RoleEntry() {
            name = null;
            perms = new Vector();
        }

        RoleEntry(String name) {
            this.name = name;
            perms = new Vector();
        }

        public int hashCode() {
            return name.hashCode();
        }

        public String getName() {
            return name;
        }

        public Enumeration getPermissions() {
            return perms.elements();
        }

        public int getPermissionCount() {
            return perms.size();
        }

        public void addPermission(Permission perm) {
            // Silently discarding WASPRole here keeps roles from nesting. This is what lets every
            // role expansion stop after one level.
            if (!(perm instanceof WASPRole))
                perms.add(perm);
        }

        public boolean containsPermission(Permission perm) {
            return perms.contains(perm);
        }

        /**
         * Removes the exact equal permission, then every remaining one of the same class name that
         * the argument implies. Removing a broad permission can therefore also remove narrower
         * grants. The loop walks an array snapshot, so removing from the Vector does not disturb
         * it.
         */
        public boolean removePermission(Permission perm) {
            boolean retVal = perms.remove(perm);
            Object[] arr = perms.toArray();
            Permission next = null;
            for (int i = 0; i < arr.length; i++) {
                next = (Permission) arr[i];
                if (next.getClass().getName().equals(perm.getClass().getName())) {
                    if (perm.implies(next))
                        retVal |= perms.remove(next);
                }
            }
            return retVal;
        }
    }

    public class GrantEntry {
        /**
         * A Vector keeps insertion order, so getGrants and fillPermissions emit permissions in the
         * order they were added.
         */
        private Vector perms;
        private Principal princ;

        GrantEntry() {
            princ = null;
            perms = new Vector();
        }

        GrantEntry(Principal princ) {
            this.princ = princ;
            perms = new Vector();
        }

        public int hashCode() {
            // The default entry hashes like the NO_PRINC key it is stored under.
            if (princ == null)
                return NO_PRINC.hashCode();
            return princ.hashCode();
        }

        public Principal getPrincipal() {
            return princ;
        }

        public Enumeration getPermissions() {
            return perms.elements();
        }

        public int getPermissionCount() {
            return perms.size();
        }

        public void addPermission(Permission perm) {
            perms.add(perm);
        }

        public boolean containsPermission(Permission perm) {
            return perms.contains(perm);
        }

        /**
         * Same rule as RoleEntry.removePermission. The return value is true if either the exact
         * match or any implied permission was removed.
         */
        public boolean removePermission(Permission perm) {
            boolean retVal = perms.remove(perm);
            Object[] arr = perms.toArray();
            Permission next = null;
            for (int i = 0; i < arr.length; i++) {
                next = (Permission) arr[i];
                if (next.getClass().getName().equals(perm.getClass().getName())) {
                    if (perm.implies(next))
                        retVal |= perms.remove(next);
                }
            }
            return retVal;
        }
    }
}
