package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.StringTokenizer;

/**
 * This Class represents Permission for the ACL entries.
 */
public final class ACLPermission extends Permission{
    /**
     * Name flags for ACL specific permissions.
     * <p> <strong>WARNING:</strong>
     * Has to be local in the class if it is to extends.
     */
    private static final int PERM    = 0x0008;
    /**
     * Name flags start above the action bits (0x01 and 0x02), so names and actions share one mask
     * without overlapping.
     */
    private static final int ROLE   = 0x0010;
    /**
     * Mask of all name flags.
     * <p> <strong>WARNING:</strong> Has to be local in the class if it is to extends.
     */
    private static final int ALL_NAMES = ROLE | PERM;
    /** Mapping from mask flags to the local tokens. */
    private static final int[] NAME_FLAGS = {
        PERM,
        ROLE,
    };
    /**
     * Action GET Could be anded.
     */
    public static final int GET        = 0x01;
    /**
     * Action MODIFY Could be anded.
     */
    public static final int MODIFY        = 0x02;
    /**
     * Action ALL Could be anded.
     */
    public static final int ALL        = GET | MODIFY;
    /**
     * Action NONE Could be anded as sentinel value.
     */
    private static final int NONE       = 0x00;
    /** Map defining from mask flags to the actions tokens. */
    private static final int[] ACTION_FLAGS = {
        GET, MODIFY
    };

    /** Map defining from mask flags to the actions tokens. */
    private static final String[] ACTION_STRINGS = {
        "get",
            "modify"
    };

    /** Map defining from mask flags to the name tokens. */
    private static final String[] NAME_STRINGS = {
        "perm",
            "role",
    };

    /** Mask of all actions and names allowed. */
    private transient int mask;
    /** ACL Permission mask of all allowed names. */
    private transient int nameMask = NONE; // must be initialized before
                                           // mask
    /** Cache for Actions string. */
    private String actions;

    /**
     * Initialise with value
     *
     * @param mask the mask containing valid values.
     */
    private void init(int mask) {
        // This rejects any bit outside GET and MODIFY, for example 0x04 or a name flag such as
        // 0x08.
        if ((mask & (GET | MODIFY))
            != mask)
            throw new IllegalArgumentException("invalid actions mask");

        // A zero mask is rejected. For example, the actions string "," has no tokens, so getMask
        // gives 0 and construction fails here.
        if (mask == NONE)
            throw new IllegalArgumentException("invalid actions mask");

        if (getName() == null)
            throw new NullPointerException("name can't be null");

        // always include nameMask here. Maybe someone writes action
        // only.
        this.mask =  mask | nameMask;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append(" parts='");
        sb.append(getName());
        sb.append("' action='");
        sb.append(getActions());
        sb.append('\'');
        return sb.toString();
    }

    /**
     * "all" returns at once, so any tokens after it are not examined. An empty token list, such as
     * the name ",", yields 0.
     */
    private static int getNameFlags(String name){
        int mask = NONE;

        if((name == null) || (name.length() == 0))
            throw new IllegalArgumentException("Invalid permission name: " +
                name);

        // The name is lowercased again because readObject calls this method with the deserialized
        // name.
        name = name.toLowerCase();

        StringTokenizer st = new StringTokenizer(name, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if ("all".equals(token))
                return ALL_NAMES;
            else if ("role".equals(token))
                mask |= ROLE;
            else if ("perm".equals(token))
                mask |= PERM;
            else
                throw new IllegalArgumentException("Invalid permission name: " +
                    name);
        }

        return mask;
    }

    /**
     * A null name throws NullPointerException here, before the Permission constructor runs.
     */
    private final static String convertName(String name) {
        return name.toLowerCase();
    }

    /**
     * Creates an ACLPermission object with the specified name.
     * The name is a comma separated list of "perm", "role" or "all".
     *
     * @param name the name of the ACLPermission.
     *
     * @throws NullPointerException if name is null.
     *
     */
    public ACLPermission(String name, String actions) {
        super(convertName(name));

        // nameMask must be set before init, which ORs it into mask.
        this.nameMask = getNameFlags(getName());

        // Missing actions grant both GET and MODIFY. For example, "role" with null actions gives
        // 0x03 | 0x10 = 0x13.
        if (actions == null || actions.length() == 0) {
            this.mask = ALL | nameMask;
            return;
        }

        init(getMask(actions));
    }

    /**
     * Creates an ACLPermission object with given mask.
     *
     * @param name the name of the ACLPermission.
     *
     * @param actionMask actions to use.
     *
     * @throws NullPointerException if name is null.
     */
    public ACLPermission(String name, int actionMask) {
        super(convertName(name));
        this.nameMask = getNameFlags(getName());

        init(actionMask);
    }

    /**
     * Checks whether this permission's mask contains all flags of the given one.
     *
     * @param p the permission to check for.
     *
     */
    public boolean implies(java.security.Permission p) {
        if (!(p instanceof ACLPermission)) {
            return false;
        }
        ACLPermission that = (ACLPermission) p;
        // also include name mask here !!! Someone may ask for only
        // role perm.
        if ((this.mask & that.mask) == that.mask) {
            return true;
	}
        return false;
    }

    /**
     * Overriding equals method. Compares the actions and names
     * mask.
     *
     * @param p object to test for equality.
     *
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ACLPermission)) {
            return false;
        }
        ACLPermission that = (ACLPermission) obj;
        // Only the mask is compared, so "perm,role" and "all" are equal (both 0x18 name bits) even
        // though their names differ.
        return (this.mask == that.mask);
    }

    /**
     * Returns the hash code of the actions and names mask, as equals
     * compares it.
     *
     * @return hash code of the mask.
     */
    public int hashCode() {
        // This matches equals, which also compares only the mask.
        return mask;
    }

    private static int getMask(String actions) {
        int mask = NONE;

        if (actions == null) {
            return mask;
	}

        actions = actions.toLowerCase();

        StringTokenizer st = new StringTokenizer(actions, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            // "all" returns ALL immediately, and later tokens are not checked.
            if ("all".equals(token))
                return ALL;
            else if ("get".equals(token))
                mask |= GET;
            else if ("modify".equals(token))
                mask |= MODIFY;
            else
                throw new IllegalArgumentException("Invalid permission: " +
                    actions);
        }
        return mask;
    }

    /**
     * Only action bits are rendered, in ACTION_FLAGS order. For example, mask 0x13 becomes
     * "get,modify".
     */
    static String getActions(int mask) {
        StringBuffer sb = new StringBuffer(10);
        boolean nc = false;

        for (int i = 0; i < ACTION_FLAGS.length; i++) {
            if ((mask & ACTION_FLAGS[i]) > 0) {
                if (nc)
                    sb.append(',');
                sb.append(ACTION_STRINGS[i]);
                nc = true;
            }
        }
        return sb.toString();
    }

    /**
     * The string is built once and cached. The mask it derives from does not change after
     * construction.
     */
    public String getActions() {
        if (actions == null) {
            actions = getActions(mask);
        }
        return actions;
    }

    /**
     * Package private method to access the mask of this Permission.
     */
    int getMask() {
        return mask;
    }

    /**
     * Writes the name and the actions, from which readObject rebuilds the mask.
     */
    private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException {
        // mask and nameMask are transient, so the action bits travel only through this string. It
        // is refreshed before the default write.
        actions = getActions(mask);
        s.defaultWriteObject();
    }

    /**
     * Reads the name and the actions and rebuilds the mask from them.
     */
    private void readObject(java.io.ObjectInputStream s)
        throws java.io.IOException, ClassNotFoundException {
        s.defaultReadObject();
        // This rebuilds the transient masks without going through init, so the nonzero action
        // check is not applied here.
        nameMask = getNameFlags(getName());
        mask = getMask(actions) | nameMask;
    }

    /**
     * Returns the new Collection for this Permission.
     */
    public PermissionCollection newPermissionCollection() {
        return new ACLPermissionCollection();
    }
}
