/*
 * A permission for the state actions of a web service, made of a name and a bit mask over five
 * actions, where the name "*" matches any name. Action strings are parsed into the mask, and the
 * mask is written back out as a comma list in a fixed order. The implies method needs the other
 * mask to be a subset of this one and the names to match. Only the action string is serialized,
 * and readObject rebuilds the transient mask from it.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.StringTokenizer;

/**
 * Web service state permission.
 */
public final class WSStatePermission extends WSManagePermission {

  public final static int ENABLE = 0x1;
  public final static int DISABLE = 0x2;
  public final static int GET = 0x4;
  public final static int START = 0x8;
  public final static int STOP = 0x10;

  /**
   * This is the OR of the five flags: 0x1|0x2|0x4|0x8|0x10 = 0x1f.
   */
  public final static int ALL = 0x1f;
  private static final int NONE = 0x0;

  /**
   * This array and ACTION_STRINGS are parallel, so index i pairs a flag with its name, and their
   * order sets the order of getActions output.
   */
  private static final int[] ACTION_FLAGS = {
    ENABLE,
    DISABLE,
    GET,
    START,
    STOP
  };
  private static final String[] ACTION_STRINGS = {
    "enable",
    "disable",
    "get",
    "start",
    "stop"
  };

  private transient int mask;
  private String actions;

  private void init(int mask) {
    // Rejects bits outside ALL; for example, 0x21 fails because 0x21 & 0x1f = 0x1.
    if ((mask & ALL) != mask)
      throw new IllegalArgumentException("invalid actions mask");
    if (mask == NONE)
      throw new IllegalArgumentException("invalid actions mask");

    if (getName() == null)
      throw new NullPointerException("name can't be null");

    this.mask = mask;
  }

  /**
   * @param name use asterisk character for a wildcard permission
   * @param actions comma separated actions; null or empty means all actions
   */
  public WSStatePermission(String name, String actions) {
    super(name);
    // A null or empty string sets ALL directly, so init is not called on this path.
    if (actions == null || actions.length() == 0) {
      mask = ALL;
    } else {
      init(getMask(actions));
    }
  }

  public WSStatePermission(String name, int actionMask) {
    super(name);
    init(actionMask);
  }

  public boolean implies(Permission p) {
    if (!(p instanceof WSStatePermission))
      return false;

    WSStatePermission that = (WSStatePermission) p;

    // This is a subset test: a mask of 0x5 (enable, get) implies 0x4 because 0x5 & 0x4 = 0x4, but
    // it does not imply 0x6.
    if ((this.mask & that.mask) == that.mask) {
      // Only the literal "*" acts as a wildcard, and any other name must match exactly.
      if (this.getName().equals("*")) return true;
      return this.getName().equals(that.getName());
    } else {
      return false;
    }
  }

  public boolean equals(Object obj) {
    if (obj == this)
      return true;


    if (!(obj instanceof WSStatePermission))
      return false;

    WSStatePermission that = (WSStatePermission) obj;

    return ( this.mask == that.mask) &&
           (this.getName().equals(that.getName()));
  }

  public int hashCode() {
    // Equal permissions share a name, so hashing only the name stays consistent with equals.
    return this.getName().hashCode();
  }

  private static int getMask(String actions) {

    int mask = NONE;
    if (actions == null) {
      return mask;
    }

    // Lowercasing lets "GET" or "Stop" match, and an "all" token anywhere returns ALL at once.
    actions = actions.toLowerCase();

    StringTokenizer st = new StringTokenizer(actions, ",");

    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();
      if ("all".equals(token)) {
        return ALL;
      } else if ("get".equals(token)) {
        mask |= GET;
      } else if ("enable".equals(token)) {
        mask |= ENABLE;
      } else if ("disable".equals(token)) {
        mask |= DISABLE;
      } else if ("start".equals(token)) {
        mask |= START;
      } else if ("stop".equals(token)) {
        mask |= STOP;
      } else {
        throw new IllegalArgumentException("Invalid permission: " + actions);
      }
    }

    return mask;
  }

  static String getActions(int mask) {
    StringBuffer sb = new StringBuffer();
    boolean nc = false;

    for (int i = 0; i < ACTION_FLAGS.length; i++) {
      // A mask of 0x14 yields "get,stop".
      if ((mask & ACTION_FLAGS[i]) > 0) {
        if (nc) {
           sb.append(',');
        }
        sb.append(ACTION_STRINGS[i]);
        nc = true;
      }
    }

    return sb.toString();
  }

  public String getActions() {
    if (actions ==  null) {
      // The result is cached in the serialized field.
      actions = getActions(this.mask);
    }
    return actions;
  }

  int getMask() {
    return mask;
  }

  /**
   * Writes the name and the actions, from which readObject rebuilds the mask.
   */
  private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException {
    // Recomputes the actions before the default write so that the stored string matches the mask.
    actions = getActions(mask);
    s.defaultWriteObject();
  }

  /**
   * Reads the name and the actions and rebuilds the mask from them.
   */
  private void readObject(java.io.ObjectInputStream s)
    throws java.io.IOException, ClassNotFoundException {
    s.defaultReadObject();
    mask = getMask(actions);
  }

  public PermissionCollection newPermissionCollection() {
    return new WSStatePermissionCollection();
  }

}
