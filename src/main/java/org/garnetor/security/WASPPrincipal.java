/*
 * A serializable principal identified by its name alone: two principals are equal when their names
 * are equal, and the hash follows the name.
 */
package org.garnetor.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * Principal of the WASP server, identified by its name only.
 */
public class WASPPrincipal implements Principal, Serializable {
  private String name;

  public WASPPrincipal(String name) {
    // Refusing null here lets equals and hashCode use the name without checks.
    if (name == null) throw new IllegalArgumentException("Name of the principal is required");
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean equals(Object o) {
    return o instanceof WASPPrincipal && name.equals(((WASPPrincipal) o).name);
  }

  public int hashCode() {
    return name.hashCode();
  }

  public String toString() {
    return "WASPPrincipal: " + name;
  }
}
