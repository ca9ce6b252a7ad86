/*
 * An in-memory Acl for tests, in which one Entry class plays grant, role, principal and
 * permission, so every newX factory returns a fresh Entry and each interface reads only the fields
 * it needs. grant and role append to ordered lists and return the new entry, so perm calls can
 * chain permissions onto it. The array getters build new typed arrays from the lists, and the
 * setters replace the lists with mutable copies.
 */
package com.ixretia.security.policy;

import java.util.ArrayList;
import java.util.List;

/** A small in-memory Acl: the caller's part of the conversion. */
public class MemAcl implements Acl {
  /**
   * Raw lists of Entry objects in insertion order; the casts in getGrant and getRole hold because
   * toArray with a Grant[0] or Role[0] argument yields an array of that type.
   */
  private List grants = new ArrayList(), roles = new ArrayList();

  /** A grant, role, principal or permission. */
  public static class Entry implements Grant, Role, Princ, Perm {
    private String clazz, n, actions, name;
    private Princ princ;
    private List perms = new ArrayList();
    public String getClazz() { return clazz; }
    public void setClazz(String cls) { clazz = cls; }
    public String getN() { return n; }
    public void setN(String n) { this.n = n; }
    public String getActions() { return actions; }
    public void setActions(String actions) { this.actions = actions; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Princ getPrinc() { return princ; }
    public void setPrinc(Princ p) { princ = p; }
    public Princ newPrinc() { return new Entry(); }
    public Perm[] getPerm() { return (Perm[]) perms.toArray(new Perm[0]); }
    /**
     * List.of throws NullPointerException on a null array or a null element, so setPerm accepts
     * neither.
     */
    public void setPerm(Perm[] p) { perms = new ArrayList(List.of(p)); }
    public Perm newPerm() { return new Entry(); }
    public void addPerm(Perm p) { perms.add(p); }

    /**
     * Adds a new child permission and returns this entry rather than the child, so calls chain, as
     * in grant(null, null).perm("C", "x", "get").perm("D", "y", null).
     */
    public Entry perm(String clazz, String n, String actions) {
      Entry p = new Entry();
      p.clazz = clazz;
      p.n = n;
      p.actions = actions;
      addPerm(p);
      return this;
    }
  }

  /** Adds a grant to the principal of that class and name or, with clazz null, to everyone. */
  public Entry grant(String clazz, String name) {
    Entry g = new Entry();
    // With clazz null, princ stays null and name is ignored.
    if (clazz != null) {
      g.princ = g.newPrinc();
      g.princ.setClazz(clazz);
      g.princ.setN(name);
    }
    grants.add(g);
    return g;
  }

  /**
   * Duplicate role names are not checked; both entries are kept.
   */
  public Entry role(String name) {
    Entry r = new Entry();
    r.name = name;
    roles.add(r);
    return r;
  }

  public Grant[] getGrant() { return (Grant[]) grants.toArray(new Grant[0]); }
  public void setGrant(Grant[] g) { grants = new ArrayList(List.of(g)); }
  public Grant newGrant() { return new Entry(); }
  public void addGrant(Grant grant) { grants.add(grant); }
  public Role[] getRole() { return (Role[]) roles.toArray(new Role[0]); }
  public void setRole(Role[] r) { roles = new ArrayList(List.of(r)); }
  public Role newRole() { return new Entry(); }
  public void addRole(Role role) { roles.add(role); }
}
