/*
 * Raw Iterator over the principal entries that getPrincipalEntries returns, adding getPrincipal.
 */
package org.ixretia.security.policy;

import java.security.Principal;
import java.util.Iterator;

/**
 * Returned from getPrincipalEntries()
 */
public interface PrincipalEntries extends Iterator {
  boolean hasNext();

  Object next();

  void remove();

  /**
   * @return Principal
   */
  Principal getPrincipal();
}
