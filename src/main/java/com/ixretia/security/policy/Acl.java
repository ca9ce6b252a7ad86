/*
 * Declares an access control list model built from grants and roles, each holding an array of
 * permissions, with a grant also holding one principal. Principals and permissions are identified
 * by a class string and a name, and a permission adds an actions string. Elements come from the
 * new methods and are attached through the set or add methods, so nothing here fixes how they are
 * stored.
 */
package com.ixretia.security.policy;

/**
 * This interface represents an access control list.
 */
public interface Acl {
    
    /**
     * An interface representing single grant.
     */
    public static interface Grant {
		
		public Princ getPrinc();
		public void setPrinc(Princ p);
		public Princ newPrinc();
		
		public Perm[] getPerm();
		public void setPerm(Perm[] p);
		public Perm newPerm();
		public void addPerm(Perm p);
		
    }
    
    /**
     * An interface representing principal.
     */
    public static interface Princ {
	
		public String getClazz();
		public void setClazz(String cls);
	
		public String getN();
		public void setN(String n);
	
    }
    
    /**
     * An interface representing permission.
     */
    public static interface Perm {
		
		public String getClazz();
		public void setClazz(String cls);
	
		public String getN();
		public void setN(String n);	
		
		public String getActions();
		public void setActions(String actions);
		
	}

    /**
     * An interface representing a specific role.
     */
    public static interface Role {
    	
		public String getName();
		public void setName(String name);
		
		public Princ newPrinc();
		
		public Perm[] getPerm();
		public void setPerm(Perm[] p);
		public Perm newPerm();
		public void addPerm(Perm p);
    	
    }   
    
    /**
     * Grants are exposed as a whole array: setGrant takes a complete array, while addGrant takes a
     * single grant.
     */
    public Grant[] getGrant();
    public void setGrant(Grant[] grants);
    public Grant newGrant();
    public void addGrant(Grant grant);

    
    public Role[] getRole();
    public void setRole(Role[] roles);
    public Role newRole();
    public void addRole(Role role);
    
}
