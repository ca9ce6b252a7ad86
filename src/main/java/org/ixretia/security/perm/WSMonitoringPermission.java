package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.StringTokenizer;

/**
 * <p>A WSMonitoringPermission consists of a service name and a list of operations.
 * The name is the name of a service component.
 * The actions String is a comma-separated list of operations.
 * For example, the following grants permission to get monitoring data
 * for the "his-service" service:
 * <pre>
 *     WSMonitoringPermission p = new WSMonitoringPermission("his-service", "get");
 * </pre>
 * The wildcard service name "*" can be used to allow access to any service.
 *
 * Valid operations are specified in the operation constants.
 *
 *  This annotates WSMonitoringPermissions with operations information.
 *
 */
public final class WSMonitoringPermission extends WSManagePermission
{
    /**
     * Bitmask value for the enable action.
     */
    public static final int ENABLE    = 0x01;

    /**
     * Bitmask value for the disable action.
     */
    public static final int DISABLE   = 0x02;

    /**
     * Bitmask value for the get action.
     */
    public static final int GET    = 0x04;

    /**
     * Bitmask value for the clean action.
     */
    public static final int CLEAR = 0x08;

    /**
     * Bitmask value for all actions.
     */
    public static final int ALL =
        ENABLE | DISABLE | GET | CLEAR;

    /**
     * Bitmask value for no actions.
     */
    private static final int NONE = 0x0;

    /**
     * Action strings used to create mask.
     */
    private static final int[]  ACTION_FLAGS   =
        new int[]  { ENABLE, DISABLE, GET, CLEAR };
    /**
     * This array runs parallel to ACTION_FLAGS. CLEAR is spelled "clean", the same word getMask
     * accepts, so getActions output parses back to the same mask.
     */
    private static final String[] ACTION_STRINGS =
        new String[] { "enable" ,"disable" , "get", "clean" };

    /**
     * The actions mask.
     */
    private transient int mask;

    /**
     * The actions in canonical form.
     */
    private String actions;

    /**
     * Rejects bits beyond ENABLE | DISABLE | GET | CLEAR (0x0F). For example, 0x10 fails.
     */
    private void init(int mask) {
        if ((mask & WSMonitoringPermission.ALL) != mask) {
            throw new IllegalArgumentException("invalid actions mask");
        }

        // A zero mask is rejected as well, so init never stores 0.
        if (mask == WSMonitoringPermission.NONE){
            throw new IllegalArgumentException("invalid actions mask");
        }

        if (getName() == null) {
            throw new NullPointerException("name can't be null");
        }

        this.mask = mask;
    }

    /**
     * Creates a new monitoring permission for the specified component.
     * <p>
     * The component name can be a specific component or a wildcard, denoted by <b>"*"</b>
     * (example: <code>"*"</code>). Missing actions mean all actions.
     *
     * @param name the component name represented by this permission
     * @param actions <code>get</code>,<code>clean</code>,<code>enable</code>,<code>disable</code>
     *
     */
    public WSMonitoringPermission(String name, String actions) {
        super(name);
        // check actions
        if (actions != null && actions.length() != 0) {
            // Null or empty actions mean all actions (0x0F).
            init(getMask(actions));
        } else mask = WSMonitoringPermission.ALL;
    }


    public WSMonitoringPermission(String name, int actionMask) {
        super(name);
        init(actionMask);

    }

    /**
     * Checks two WSMonitoringPermission objects for equality. Checks that <c>obj</c>
     * is a WSMonitoringPermission, and has the same component  and actions as this object.
     *
     * @param obj the object we are testing for equality with this object.
     * @return true if obj is a WSMonitoringPermission, and has the same component name
     *         and actions as this WSMonitoringPermission object.
     */
     public boolean equals(Object obj)
     {
        if (obj == this) return true;

        // Other WSManagePermission types never equal this one, even when they have the same name.
        if (!(obj instanceof WSMonitoringPermission)) return false;

        WSMonitoringPermission that = (WSMonitoringPermission)obj;
        // Both name and mask must match. hashCode uses only the name, which stays consistent with
        // this check.
        return (this.mask == that.mask) &&
            (this.getName().equals(that.getName()));
     }


     public int hashCode() {
   		    // Hashing by name alone keeps equal objects at equal hashes. Permissions that differ
   		    // only in actions share a hash.
   		    return this.getName().hashCode();
    }



    /**
     * Checks if <c>permission</c> is implied by this permission. Returns true if both the
     * following are true:
     * <p><ul>
     * <li>The component specified in <c>permission</c> is implied by this component, or this component is "*".
     * <li><c>permission</c>'s actions are a subset of this object's actions.
     * </ul>
     * If <c>p</c> is not a WSMonitoringPermission, or is null, then <c>implies</c> returns false.
     *
     * @param p the permission we are testing for implication.
     * @return true if <c>permission</c> is implied by this permission, false if not.
     */
    public boolean implies(Permission p)
    {
        // Return false if p is not instance of WSMonitoringPermission
        if (!(p instanceof WSMonitoringPermission)) return false;

        // Subset test: "get,clean" (0x0C) covers "get" (0x04) but not "enable,get" (0x05), since
        // 0x0C & 0x05 = 0x04.
        WSMonitoringPermission that = (WSMonitoringPermission)p;

        // Check whether the actions are a subset.
        if ( (this.mask & that.mask) == that.mask)
        {
            // Check if the component is implied.
            if (getName().equals("*")) return true;
            else{
                // Names other than "*" match only exactly. There is no prefix or pattern matching.
                return this.getName().equals(that.getName());
            }
        }
        else return false;
    }

    /**
     * <p>Return a set of actions (the "get", "clean", "enable" and "disable" actions)
     * from the passed permission actions.</p>
     * <p>Some valid action:</p>
     * <p><code>get</code></p>
     * <p><code>clean</code></p>
     * <p><code>enable</code></p>
     * <p><code>disable</code></p>
     * <p><code>get, clean</code></p>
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

        int mask = WSMonitoringPermission.NONE;
        if (actions == null) {
            return mask;
        }

        // Lowercasing first makes "GET, Clean" parse the same as "get,clean".
        actions = actions.toLowerCase();

        StringTokenizer st = new StringTokenizer(actions, ",");

        while (st.hasMoreTokens()) {
            // Consecutive commas produce no token. A token of only spaces trims to "" and is
            // rejected below.
            String token = st.nextToken().trim();
            // all
            if ("all".equals(token)) {
                // Returns at once, so later tokens go unchecked. For example, "all,bogus" yields
                // 0x0F.
                return WSMonitoringPermission.ALL;
            } else if ("get".equals(token)) {
                mask |= WSMonitoringPermission.GET;
                continue;
            } else if ("clean".equals(token)) {
                // The action word is "clean", but it sets the CLEAR bit (0x08).
                mask |= WSMonitoringPermission.CLEAR;
                continue;
            } else if ("enable".equals(token)) {
                mask |= WSMonitoringPermission.ENABLE;
                 continue;
            } else if ("disable".equals(token)) {
                mask |= WSMonitoringPermission.DISABLE;
                continue;
            }
            else {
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
            // Output follows ACTION_FLAGS order (enable, disable, get, clean). For example, mask
            // 0x0C gives "get,clean".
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
     * Returns a new PermissionCollection object for storing WSMonitoringPermission objects.
     * <p>
     * WSMonitoringPermission objects must be stored in a manner that allows them to be inserted into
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
        return new WSMonitoringPermissionCollection();
    }

}
