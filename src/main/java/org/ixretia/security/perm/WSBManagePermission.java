package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.StringTokenizer;

/**
* <p>A WSBManagePermission consists of a service name and a list of operations.
*
*
*  This annotates WSBManagePermissions with operations information.
*
*/
public class WSBManagePermission extends Permission
{
    /**
     * A permission with this name implies every name, provided the action check also passes.
     */
    public static final String ALL_NAMES = "*";

    /**
     * Bitmask value for the get action.
     */
    public static final int GET    = 0x01;

    /**
     * Bitmask value for the set action.
     */
    public static final int SET   = 0x02;

    /**
     * Bitmask value for all actions.
     */
    public static final int ALL = GET | SET;

    /**
     * Bitmask value for no actions.
     */
    private static final int NONE = 0x0;

    /**
     * Action strings used to create mask.
     */
    private static final int[]  ACTION_FLAGS   = { GET, SET };
    /**
     * This array runs parallel to ACTION_FLAGS: entry i names bit ACTION_FLAGS[i], and getActions
     * relies on this order for its canonical output.
     */
    private static final String[] ACTION_STRINGS = { "get", "set" };

    /**
     * The actions mask.
     */
    private transient int mask;

    /**
     * The actions in canonical form.
     */
    private String actions;

    /**
     * Creates a new permission for all components, denoted by <b>"*"</b>.
     * <p>
     * <b>This constructor shouldn't be used. Use {@link WSBManagePermission#WSBManagePermission(String, String)}
     * or {@link WSBManagePermission#WSBManagePermission(String, int)}</b>
     *
     */
    protected WSBManagePermission()
    {
        // init is not called here, so mask stays 0.
        super(ALL_NAMES);
    }

    /**
     * Creates a new Permission object for the specified component name with all actions.
     * The name can be a specific component or a wildcard, denoted by
     * <b>"*"</b>.
     *
     * @param name the component name represented by this permission
     */
    public WSBManagePermission(String name)
    {
        super(name);
        // A name alone grants GET | SET, which is mask 0x03.
        init( ALL);
    }

    public WSBManagePermission(String name, String actions) {
        super(name);
        // check actions
        if (actions != null && actions.length() != 0) {
            // Null or empty actions mean all actions (0x03).
            init(getMask(actions));
        } else mask = WSBManagePermission.ALL;
    }

    public WSBManagePermission(String name, int actionMask) {
        super(name);
        init(actionMask);
    }

    private void init(int mask) {
        // Rejects bits outside GET | SET. For example, 0x07 & 0x03 = 0x03, which differs from
        // 0x07.
        if ((mask & WSBManagePermission.ALL) != mask) {
            throw new IllegalArgumentException("invalid actions mask");
        }

        // A zero mask is rejected as well, so init never stores 0.
        if (mask == WSBManagePermission.NONE){
            throw new IllegalArgumentException("invalid actions mask");
        }

        if (getName() == null) {
            throw new NullPointerException("name can't be null");
        }

        this.mask = mask;
    }


    /**
     * Checks two WSBManagePermission objects for equality. Checks that <c>obj</c>
     * is a WSBManagePermission, and has the same component  and actions as this object.
     *
     * @param obj the object we are testing for equality with this object.
     * @return true if obj is a WSBManagePermission, and has the same component name
     *         and actions as this WSBManagePermission object.
     */
     public boolean equals(Object obj)
     {
        if (obj == this) return true;

        if (!(obj instanceof WSBManagePermission)) return false;

        WSBManagePermission that = (WSBManagePermission)obj;
        // Both name and mask must match. hashCode uses only the name, which stays consistent with
        // this check.
        return (this.mask == that.mask) &&
            (this.getName().equals(that.getName()));
     }


     /**
     * Returns the hash code value for this object.
     *
     * @return a hash code value for this object.
     */

    public int hashCode() {
        // Hashing by name alone keeps equal objects at equal hashes. Permissions that differ only
        // in actions share a hash.
        return this.getName().hashCode();
   	}



    /**
     * Checks if <c>permission</c> is implied by this permission. Returns true if both the
     * following are true:
     * <p><ul>
     * <li>The component specified in <c>permission</c> is implied by this component, or this component is ALL_NAMES.
     * <li><c>permission</c>'s actions are a subset of this object's actions.
     * </ul>
     * If <c>p</c> is not a WSBManagePermission, or is null, then <c>implies</c> returns false.
     *
     * @param p the permission we are testing for implication.
     * @return true if <c>permission</c> is implied by this permission, false if not.
     */
    public boolean implies(Permission p)
    {

        if (!(p instanceof WSBManagePermission)) return false;
        WSBManagePermission that = (WSBManagePermission)p;

        // Check whether the actions are a subset.
        if ( (this.mask & that.mask) == that.mask)
        {
            // Check if the component is implied.
            if (getName().equals(ALL_NAMES)) return true;
            else{
                // Names other than "*" match only exactly. There is no prefix or pattern matching.
                return this.getName().equals(that.getName());
            }
        }
        else return false;
    }

    /**
     * <p>Return a set of actions (the "get" and "set" actions) from the passed
     * as the permission actions.</p>
     * <p>Some valid action:</p>
     * <p><code>get</code></p>
     * <p><code>set</code></p>
     * <p><code>get,set</code></p>
     * <p><code>get, set</code></p>
     * <p><code>all</code></p>
     * <p>
     * Whitespace around actions is ignored. Actions are
     * case insensitive.
     * </p>
     * @param actions permission actions.
     * @return int If all actions are corrects it returns a mask
     * integer which is the logical OR of all restrictions built from
     * listed access rights; <code>NONE</code> for <code>null</code> actions.
     *
     * @throws IllegalArgumentException on the first unknown action
     * in the actions string.
     */
     private static int getMask(String actions) {
        int mask = WSBManagePermission.NONE;
        if (actions == null) {
            return mask;
        }

        // Lowercasing first makes "GET, Set" parse the same as "get,set".
        actions = actions.toLowerCase();

        // Consecutive commas produce no token. A token of only spaces trims to "" and is rejected
        // below.
        StringTokenizer st = new StringTokenizer(actions, ",");

        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            // all
            if ("all".equals(token)) {
                // Returns at once, so later tokens go unchecked. For example, "all,bogus" yields
                // 0x03.
                return WSBManagePermission.ALL;
            } else if ("get".equals(token)) {
                mask |= WSBManagePermission.GET;
                continue;
            } else if ("set".equals(token)) {
                mask |= WSBManagePermission.SET;
                continue;
            } else {
                // The message carries the whole lowercased string, not just the bad token.
                throw new IllegalArgumentException("Invalid permission: " + actions);
            }

        }

        // A string with no tokens, such as "", yields NONE, which init then rejects.
        return mask;
    }


    /**
     * Converts an actions mask to a comma-delimited string of action constants.
     *
     * @param mask a mask specifying actions
     * @return the actions string corresponding to the mask.
     */
    static String getActions(int mask) {

        StringBuffer sb = new StringBuffer();
        boolean nc = false;

        for (int i = 0; i < ACTION_FLAGS.length; i++) {
            // Output follows ACTION_FLAGS order rather than input order. For example, "set,get" is
            // stored as mask 0x03 and reads back as "get,set".
            if ((mask & ACTION_FLAGS[i]) > 0) {
                if (nc) sb.append(',');
                sb.append(ACTION_STRINGS[i]);
                nc = true;
            }
        }

        return sb.toString();
    }


    /**
     * Returns the action string for this object.
     *
     * @return the action string for this object.
     */
    public String getActions()
    {
        // The string is cached on first use. mask is only set during construction and
        // deserialization, so the cache does not go stale.
        if (actions == null){
            actions= getActions(this.mask);
        }

        return actions;
    }

    int getMask(){
        return mask;
    }

    /**
     * Writes the name and the actions, from which readObject rebuilds the mask.
     */
    private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException {
        // mask is transient, so the actions string must be filled in before default serialization
        // writes it.
        actions = getActions(mask);
        s.defaultWriteObject();
    }

    /**
     * Reads the name and the actions and rebuilds the mask from them.
     */
    private void readObject(java.io.ObjectInputStream s)
        throws java.io.IOException, ClassNotFoundException {
        s.defaultReadObject();
        // Rebuilds the transient mask from the serialized actions string.
        mask = getMask(actions);
    }

    /**
     * Returns a new PermissionCollection object for storing WSBManagePermission objects.
     * <p>
     * WSBManagePermission objects must be stored in a manner that allows them to be inserted into
     * in any order, but enable implies to evaluate the implies order requirements of
     * Permission.
     * <p>
     * For example, if component \"*\" is permitted, then any request for permission
     * to access component \"comp\" is implied, etc.
     *
     * @return a new PermissionCollection object for storing Permission objects
     * of this type.
     */
    public PermissionCollection newPermissionCollection() {
        return new WSBManagePermissionCollection();
    }

}
