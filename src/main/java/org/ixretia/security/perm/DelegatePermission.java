package org.ixretia.security.perm;

import java.security.Permission;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base class of the delegate permissions. The name is a list of names
 * delimited by ','. A name ending with "*" stands for all names starting
 * with the part before the "*"; the name "*" stands for all names.
 */
public abstract class DelegatePermission extends Permission {

    /**
     * The names of the list, trimmed and sorted.
     */
    private String[] names;

    /**
     * Creates a DelegatePermission object.
     *
     * @param name is a string of names delimited by ','.
     *
     * @throws NullPointerException if name is null.
     */
    public DelegatePermission(String name) {
        super(name);
        Vector v = new Vector();
        // Names are trimmed and empty ones dropped: "a, ,b" gives a and b. A name with no entries
        // gives an empty list.
        StringTokenizer st = new StringTokenizer(name, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if (token.length() > 0)
                v.addElement(token);
        }
        names = new String[v.size()];
        v.copyInto(names);
        // Sorting makes equals and hashCode ignore order: "b,a" equals "a,b". Duplicates are kept,
        // so "a,a" differs from "a".
        Arrays.sort(names);
    }

    /**
     * Checks whether the name is one of the names of this permission or
     * starts with the part before the "*" of one of them.
     *
     * @param name the name to check.
     */
    boolean impliesName(String name) {
        for (int i = 0; i < names.length; i++) {
            String n = names[i];
            // "*" has an empty prefix and so matches every name; "foo*" matches "foo" and
            // "foobar".
            if (n.endsWith("*")) {
                if (name.startsWith(n.substring(0, n.length() - 1)))
                    return true;
            } else if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Package private method to access the names of this permission.
     */
    String[] getNames() {
        // The array is returned itself.
        return names;
    }

    /**
     * This permission implies p if p is of the same class and this
     * permission implies every name of p.
     *
     * @param p the permission to check.
     */
    public boolean implies(Permission p) {
        // Only the exact same class implies, never a subclass. A permission with no names is
        // implied by any permission of its class.
        if (p == null || p.getClass() != getClass())
            return false;
        String[] thatNames = ((DelegatePermission) p).names;
        for (int i = 0; i < thatNames.length; i++) {
            if (!impliesName(thatNames[i]))
                return false;
        }
        return true;
    }

    /**
     * Two DelegatePermissions are equal if they are of the same class and
     * have the same names.
     *
     * @param obj object to test for equality.
     */
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass())
            return false;
        return Arrays.equals(names, ((DelegatePermission) obj).names);
    }

    public int hashCode() {
        return Arrays.hashCode(names);
    }

    public String getActions() {
        return null;
    }
}
