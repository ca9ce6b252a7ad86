/*
 * Keeps each user's properties (a password, an X.509 certificate, a certificate chain, and any
 * keys added later) as attributes of LDAP entries directly below a configured search base. All of
 * it goes through one shared JNDI context. Each per-user operation first searches with an escaped
 * "(idAttr=value)" filter and requires exactly one match. It then reads, adds, replaces or clears
 * attributes on the entry whose name is built from its cn under the search base, or creates or
 * removes that entry. Every context call is serialized on contextSync and retried once on a
 * freshly opened context after a NamingException. Values pass through per-key PropertySerializer
 * objects, and the user iterators decode entries one step ahead of the caller.
 */
package com.garnetor.security.pstore.ldap;

import com.garnetor.debug.Category;
import com.garnetor.security.pstore.CipherSerializer;
import com.garnetor.security.pstore.PasswordPropertySerializer;
import com.garnetor.security.pstore.X509certPropertySerializer;
import com.garnetor.security.pstore.X509certchainPropertySerializer;
import com.garnetor.security.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

import org.apache.commons.codec.digest.UnixCrypt;
import org.garnetor.security.Config;
import org.garnetor.security.pstore.AbstractUserStore;
import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserEntry;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.security.pstore.UserStoreSource;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * This is an implementation of the UserStore interface for LDAP.
 *
 *
 * Properties:
 *
 * wasp.ldap.defaultsn=doesn\'t.matter
 * <br> This property specifies the default sn of created entries. If not specified,
 * "wasp" is used.
 *
 * wasp.ldap.userid=uid
 * <br> This property is directing which ldap variable to use as a userId
 *
 * wasp.ldap.defaultcnsuffix=${userid} or something else
 * <br> Suffix appended to the userId to build the cn of created entries;
 * ${userid} means the cn is the userId itself.
 */

public class LdapUserStore extends AbstractUserStore
{
   /**
    * One logger shared by all instances; it gets the init message, reconnect warnings and
    * failures.
    */
   static Category log=Category.getCategory(LdapUserStore.class.getName());
	/**
	 * Used in place of a null map in setUserProperties, so every supported property counts as
	 * absent: existing values on a found entry are cleared, and a new entry gets no property
	 * attributes.
	 */
	private static final Map EMPTY_MAP=new HashMap(1);
	/**
	 * Maps a store property key to the serializer that converts its value to and from the stored
	 * bytes. The wrapper synchronizes each get and put. Its key set is what getSupportedAttributes
	 * reports.
	 */
	protected Map propertySerializers=
	Collections.synchronizedMap(new HashMap());
	protected static final String SEARCH_BASE_KEY="wasp.ldap.searchbase";
	/**
	 * Required; init throws when it is missing. It is both the root of every search and the suffix
	 * of every entry name built by getLDAPName.
	 */
	protected String LDAP_SEARCHBASE=null;
	protected static final String DEFAULT_SN_KEY="wasp.ldap.defaultsn";
	protected String DEFAULT_SN="wasp";
	public static final String USER_ID_KEY="wasp.ldap.userid";
	/**
	 * Name of the LDAP attribute that holds the user id; it is searched on, written on creation
	 * and read back by the iterators and getUserIds.
	 */
	protected String USER_ID="uid";
	public static final String DEFAULT_CN_KEY="wasp.ldap.defaultcnsuffix";
	/**
	 * Null means a created entry's cn equals the user id; otherwise this suffix is appended, e.g.
	 * userId "alice" with suffix "-ext" gives cn "alice-ext".
	 */
	protected String DEFAULT_CN = null;
	public static final String REUSE_EXISTING_ONLY_KEY="wasp.ldap.reuseExistingOnly";
	/**
	 * Defaults to true. While true the store never creates entries, and deleteUser clears
	 * attributes instead of removing the entry.
	 */
	protected boolean REUSE_EXISTING_ONLY;
	public static final String ENCYPT_DESEDE_KEY="wasp.ldap.DESede.key";

	// Properties used to configure JNDI
	protected Properties props=null;

	/**
	 * Keys this store reads and writes for whole-user operations, in a fixed order. getUsers pairs
	 * index i of this array with index i of its LDAP name array. addPropertySerializer replaces
	 * the array rather than writing into it.
	 */
	private String[] WASP_PROPS=null;
	/**
	 * Matches every entry that has the user id attribute; init rebuilds it when the id attribute
	 * is configured, e.g. "mail" gives "(mail=*)".
	 */
	private String searchFilter="(uid=*)";
	/**
	 * Search settings built in init: count limit 0 (no client-side limit) and one-level scope, so
	 * only direct children of the search base are found.
	 */
	protected SearchControls constraints;
	/**
	 * The single context used by every method; a failed call closes it and assigns a new one
	 * inside a contextSync block.
	 */
	protected InitialLdapContext ctx=null;
	/**
	 * Lock object around every use and replacement of ctx in the user operations.
	 */
	protected Object contextSync = new Object();

	/**
	 * Reads the configuration from Config.getProperties().
	 */
	public LdapUserStore() throws Exception
	{
		// props is still null here, so init loads Config.getProperties().
		init();
	}

	/**
	 * Reads the configuration from Config.getProperties(); the password is ignored.
	 */

	public LdapUserStore(String password) throws Exception
	{
		init();
	}

	/**
	 * The same Properties object serves as store configuration and as the JNDI environment for
	 * InitialLdapContext; passing null falls back to Config.getProperties().
	 */
	public LdapUserStore(Properties properties)
		throws Exception
	{
		props=properties;
		init();
	}

	/**
	 * The search base is checked before any connection is opened, so a missing base fails fast.
	 * Options are read next, SASL mechanisms are optionally logged, the three serializers are
	 * registered, and the context is opened last. Any exception escapes from the constructor.
	 */
	private void init() throws Exception
	{
		log.info("init()");
		if(props==null) props=Config.getProperties();
		// Plain password serializer. When a DESede key is configured it becomes the nested
		// serializer inside a CipherSerializer.
		PropertySerializer ps=new PasswordPropertySerializer();
		if(props.getProperty(ENCYPT_DESEDE_KEY)!=null) {
			// encrypt the password with the configured key (see CipherSerializer)
			byte[] keyBytes = HexFormat.of().parseHex(
			props.getProperty(ENCYPT_DESEDE_KEY));

			// CipherSerializer receives its key bytes and the wrapped serializer through this map
			// under the keys "DESede.key" and "nested.prop.serializer".
			Map map = new HashMap(5);
			map.put("DESede.key",keyBytes);
			map.put("nested.prop.serializer",ps);
			ps = new CipherSerializer(map);
		}
		LDAP_SEARCHBASE=props.getProperty(SEARCH_BASE_KEY);
		if(LDAP_SEARCHBASE==null)
			throw new IllegalArgumentException("Unknown search base");
		String userId = props.getProperty(USER_ID_KEY);
		// A configured id attribute also rewrites the list filter; the attribute name goes in
		// without escaping.
		if(userId!=null) {
			USER_ID=userId;
			searchFilter = "("+USER_ID+"=*)";
		}
		String defaultCn = props.getProperty(DEFAULT_CN_KEY);
		// Both an absent value and the literal "${userid}" leave DEFAULT_CN null, so the cn of a
		// created entry is the bare user id.
		if((defaultCn!=null) && (defaultCn.equals("${userid}") == false)) {
			DEFAULT_CN=defaultCn;
		}
		if(props.getProperty(DEFAULT_SN_KEY)!=null)
			DEFAULT_SN=props.getProperty(DEFAULT_SN_KEY);

		// by default only existing LDAP entries are used, no users are created
		String reuseExisting = props.getProperty(REUSE_EXISTING_ONLY_KEY,"true");
		// Only the exact string "true" enables reuse-only mode; "TRUE" or "yes" turn it off.
		REUSE_EXISTING_ONLY = reuseExisting.equals("true");
		// Runs only when both a provider URL and the print flag are set.
		if ((props.get(Context.PROVIDER_URL) != null) && (props.get("wasp.ldap.printSASLMechs") != null))
		{
			// log the supported SASL mechanisms, only if "wasp.ldap.printSASLMechs" is set
			DirContext dirCtx = null;
			try
			{
				// The no-argument InitialDirContext takes its environment from system properties
				// and resource files, not from props; the provider URL string is passed as the
				// name to read.
				dirCtx = new InitialDirContext();
				Attributes attrs = dirCtx.getAttributes(props.get(Context.PROVIDER_URL).toString(), new String[]{"supportedSASLMechanisms"});
				log.info("supportedSASLMechanisms: " + attrs);
			} catch (Exception e)
			{
				log.error("Unable to print supported SASL mechanisms", e);
			} finally
			{
				// A failed close is ignored, and the lookup failure above is only logged, so init
				// carries on either way.
				try { if (dirCtx != null) dirCtx.close(); } catch (NamingException e) { }
			}
		}


		// These keys match the three WASP_PROPS entries set below; a key missing from this map
		// makes serialize and deserialize throw UserStoreException.
		propertySerializers.put("password", ps);
		propertySerializers.put("X509Certificate", new X509certPropertySerializer());
		propertySerializers.put("X509CertificateChain", new X509certchainPropertySerializer());

		WASP_PROPS = new String[3];
		WASP_PROPS[0]="password";
		WASP_PROPS[1]="X509Certificate";
		WASP_PROPS[2]="X509CertificateChain";
		// Opens the shared connection with props as the environment; failure propagates out of the
		// constructor.
		ctx=new InitialLdapContext(props, null);
		constraints = new SearchControls();
        constraints.setCountLimit(0);
        constraints.setSearchScope(SearchControls.ONELEVEL_SCOPE);
	}

	/**
	 * Registers the serializer and appends the key by copying WASP_PROPS into an array one longer,
	 * e.g. 3 keys become 4. There is no duplicate check, so adding a key that is already present
	 * lists it twice.
	 */
	protected void addPropertySerializer(String property, PropertySerializer ps)
	{
		propertySerializers.put(property, ps);
		// add supported property
		String[] newProps =new String[WASP_PROPS.length+1];
		System.arraycopy(WASP_PROPS, 0, newProps, 0, WASP_PROPS.length);
		newProps[newProps.length-1] = property;
		WASP_PROPS = newProps;
	}

	/**
	 * Translates a store key into an LDAP attribute name by looking the key up in props; a key
	 * with no entry maps to itself. For example, props holding password=userPassword maps
	 * "password" to "userPassword", while "X509Certificate" with no entry stays unchanged.
	 */
	public String wasp2LdapKey(Object key)
	{
		Object ret = props.get(key);
		return ret!=null?ret.toString():key.toString();
	}


	// return the ldap name of the entry: the escaped cn under the search base
	private String getLDAPName (Attributes attrs) throws NamingException
	{
		// Uses the first cn value, escaped with Rdn.escapeValue so commas or plus signs stay
		// inside the RDN, e.g. cn "Smith, John" gives "cn=Smith\, John," followed by the base.
		// Attributes with no cn make this throw NullPointerException.
		return "cn="+Rdn.escapeValue(attrs.get("cn").get().toString())+","+LDAP_SEARCHBASE;
	}

	// return the filter used to ensure we find a user
	protected String getUserFilter(String userId)
	{
		// Builds an equality filter on the id attribute with the value escaped, e.g. "a*b" with
		// uid gives "(uid=a\2ab)".
		return "("+USER_ID+"="+escape(userId)+")";
	}

	/**
	 * Replaces the five filter-special characters with their backslash-hex forms. The buffer is
	 * created only at the first special character, seeded with the characters before it, so input
	 * without specials is returned as the same object. Example: "x(y)" gives "x\28y\29".
	 */
	private String escape(String val)
	{
		StringBuffer result=null;
		char[] chars=val.toCharArray();
		for(int i=0; i<chars.length; ++i) {
			switch(chars[i]) {
				case '*':
					if(result==null) result=new StringBuffer(new String(chars,
					0, i));
					result.append("\\2a");
					continue;
				case '(':
					if(result==null) result=new StringBuffer(new String(chars,
					0, i));
					result.append("\\28");
					continue;
				case ')':
					if(result==null) result=new StringBuffer(new String(chars,
					0, i));
					result.append("\\29");
					continue;
				case '\\':
					if(result==null) result=new StringBuffer(new String(chars,
					0, i));
					result.append("\\5c");
					continue;
				case '\0':
					if(result==null) result=new StringBuffer(new String(chars,
					0, i));
					result.append("\\00");
					continue;
			}
			// Ordinary characters are appended only once the buffer exists; before that, the
			// prefix copy made at the first special character covers them.
			if(result!=null) result.append(chars[i]);
		}
		if(result!=null) return result.toString();
		return val;
	}


	  /**
	   * Remove a user entry
	   *
	   * @param userId the userId
	   *
     * @exception UserStoreException If an error occur.
   */
   public void deleteUser(String userId) throws UserStoreException
   {
		// Finds the single matching entry, then clears or removes it depending on
		// REUSE_EXISTING_ONLY. Listeners are notified only after the directory change succeeds.
		Attributes attrs=null;
		boolean moreMatching=false;
		try {
			String userFilter=getUserFilter(userId);
			NamingEnumeration results;
      synchronized (contextSync)
      {
         try
         {
				results=ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
         } catch(NamingException ce)
         {
            log.warn("NamingException inside deleteUser/search ... reconnecting");
            ctx.close();
            ctx=new InitialLdapContext(props,null);
				results=ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
         }
      }
         
			// The enumeration is read after the lock is released; a second result is only detected
			// here, which is what triggers the "more than one" error below.
			if(results.hasMoreElements()) {
				SearchResult si=(SearchResult)results.next();
				attrs=si.getAttributes();
				moreMatching=results.hasMoreElements();
			}

		} catch(Exception e) {
			log.error("Unable to delete user '"+userId+"'", e);
			throw new UserStoreException("Unable to delete user '"+userId+"'", e);
		}
		if((attrs==null)||(attrs.size()==0))
			throw new UserStoreException("The user '"+userId+"' is not found in"
			+" the database ");
		if(moreMatching)
			throw new UserStoreException("More then one user found with "+USER_ID
			+"="+userId);
		try {
			// Reuse-only mode keeps the entry. Each supported attribute that has values, plus the
			// id attribute, gets a REPLACE with a value-less attribute, which JNDI applies as
			// removing that attribute.
			if(REUSE_EXISTING_ONLY)
			{
				try {
					ModificationItem[] toModify=
					new ModificationItem[WASP_PROPS.length+1];
					int toModifyLength = 0;
					for(int i=0; i<WASP_PROPS.length; ++i) {
						String ldapKey=wasp2LdapKey(WASP_PROPS[i]);
						Attribute attr=attrs.get(ldapKey);
						ModificationItem item=null;
						if((attr!=null)&&(attr.size()!=0))
						{
							item=new ModificationItem(ctx.REPLACE_ATTRIBUTE,
							new BasicAttribute(ldapKey));
							toModify[toModifyLength] = item;
							toModifyLength++;
						}
					}
					// When the id attribute is cn it is left alone, because cn is the attribute
					// getLDAPName uses to name the entry.
					if(USER_ID.equals("cn")==false) {
						ModificationItem item=new ModificationItem(ctx.REPLACE_ATTRIBUTE,
						new BasicAttribute(USER_ID));
						toModify[toModifyLength] = item;
							toModifyLength++;
					}
						// modifyAttributes gets exactly the filled items; unused slots would be
						// null.
						if(toModify.length!=toModifyLength)
						{
							ModificationItem[] toModify2=new ModificationItem[toModifyLength];
							System.arraycopy(toModify, 0, toModify2, 0, toModifyLength);
							toModify=toModify2;
						}
						String ldapName = getLDAPName(attrs);
            synchronized (contextSync)
            {
               try
               {
						ctx.modifyAttributes(ldapName, toModify);
               } catch(NamingException ce)
               {
                  log.warn("NamingException inside deleteUser/modify method ... reconnecting");
                  ctx.close();
                  ctx=new InitialLdapContext(props,null);
						ctx.modifyAttributes(ldapName, toModify);
               }
            }
				} catch (Exception e) {
					// A UserStoreException passes through unchanged; anything else is wrapped. The
					// outer catch below wraps again with the user id.
					if(e instanceof UserStoreException)
						throw (UserStoreException) e;
					throw new UserStoreException("Cannot modify user properties", e);
				} // endtry

			}
			else
			{
				// delete the whole entry
					String ldapName = getLDAPName(attrs);
            synchronized (contextSync)
            {
               try
               {
				ctx.destroySubcontext(ldapName);
               } catch(NamingException ce)
               {
                  log.warn("NamingException inside deleteUser/destroySubcontext method ... reconnecting");
                  ctx.close();
                  ctx=new InitialLdapContext(props,null);
				ctx.destroySubcontext(ldapName);
               }
            }
				}
		} catch(Exception e) {
			log.error("Unable to delete user '"+userId+"'", e);
			throw new UserStoreException("Unable to delete user '"+userId+"'", e);
		}
		// Reached only when no step above threw.
		fireDeleteUserAction(userId);
   }

	/** Check if key-value from filter match the user attributes.
	    Used for password encryption and Object[] values.	  */
	public boolean hasUser(String userId, Map filter)
	{
		try
		{
		Attributes attrs=null;
		boolean moreMatching=false;
		try {
			String userFilter=getUserFilter(userId);
			NamingEnumeration results;
         synchronized (contextSync)
         {
            try
            {
				results=ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
            } catch(NamingException ce)
            {
               log.warn("NamingException inside hasUser/search ... reconnecting");
               ctx.close();
               ctx=new InitialLdapContext(props,null);
				results=ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
            }
         }
            
			if(results.hasMoreElements()) {
				SearchResult si=(SearchResult)results.next();
				attrs=si.getAttributes();
				moreMatching=results.hasMore();
			}
			
		} catch(Exception e) {
			log.error("Unable to get user attributes for '"+userId+"'", e);
			throw new UserStoreException("Unable to get user property '"+userId+"'", e);
		}
		if((attrs==null)||(attrs.size()==0))
			throw new UserStoreException("The user '"+userId+"' is not found in"
			+" the database ");
		if(moreMatching)
			throw new UserStoreException("More then one user found with "+USER_ID
			+"="+userId);
		return isAttributeMatch(attrs, filter);
		} catch (Exception e) {
			// any failure means the user doesn't match
			return false;
		}
	}

  /**
   * All filter entries must match. Each key is translated with wasp2LdapKey, and a missing or
   * empty attribute fails even when the filter value is null. A null filter value requires only
   * that the attribute be present. Only the first value of a multi-valued attribute is compared.
   */
  protected boolean isAttributeMatch(Attributes attrs, Map filter)
	  throws NamingException
  {
		if(filter==null)
			return true;
		for(Iterator requested=filter.entrySet().iterator();
		requested.hasNext(); ) {
			Map.Entry entry=(Map.Entry)requested.next();
			Attribute attr=attrs.get(wasp2LdapKey(entry.getKey()));
			if((attr==null)||(attr.size()==0))
				return false;
			if(entry.getValue()!=null) {
				// properties values can be byte[] so we deserialize them
				Object value=attr.get();
				if(value instanceof byte[])
					value=deserialize(entry.getKey().toString(),value);
				// check the password separately if neeeded.
				if (entry.getKey().equals("password")) {
					// Both the filter value and the decoded stored value are cast to String, so a
					// non-String on either side throws ClassCastException, which hasUser turns
					// into false.
					if (isPasswordMatch((String) entry.getValue(), (String) value) == false)
						return false;
					continue;
				}
				// Arrays match only with equal length and equal elements in the same order; stored
				// ["a","b"] against given ["b","a"] fails, as does any null element.
				if(value instanceof Object[]) {
					if(!(entry.getValue() instanceof Object[]))
						return false;
					Object[] myAr=(Object[])value;
					Object[] given=(Object[])entry.getValue();
					if(given.length!=myAr.length)
						return false;
					for(int i=0; i<myAr.length; ++i) {
						if((given[i]==null)||(myAr[i]==null))
							return false;
						if(myAr[i].equals(given[i])==false)
							return false;
					}
				} else {
					if(value.equals(entry.getValue())==false)
						return false;
				}
			}
		}
		return true;
  }

  /**
   * Get all user properties.
   * Only the properties supported by this store are returned.
   *
   * @param userId userId to find them
   *
   * @return The map with all user properties.
   *
   * @exception UserStoreException If an error occur.
   */
	public Map getUserProperties(String userId) throws UserStoreException
	{
		Attributes attrs=null;
		boolean moreMatching=false;
		try {
			String userFilter=getUserFilter(userId);
			NamingEnumeration results;
         synchronized (contextSync)
         {
            try
            {
				results=ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
            } catch(NamingException ce)
            {
               log.warn("NamingException inside getUserProperties/search ... reconnecting");
               ctx.close();
               ctx=new InitialLdapContext(props,null);
				results=ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
            }
         }
            
			if(results.hasMore()) {
				SearchResult si=(SearchResult)results.next();
				attrs=si.getAttributes();
				moreMatching=results.hasMore();
			}
			
		} catch(Exception e) {
			log.error("Unable to get user properties for '"+userId+"'", e);
			throw new UserStoreException("Unable to get user properties for '"
			+userId+"'", e);
		}
		if((attrs==null)||(attrs.size()==0))
			throw new UserStoreException("The user '"+userId+"' is not found in"
			+" the database ");
		if(moreMatching)
			throw new UserStoreException("More then one user found with "+USER_ID
			+"="+userId);
		try {
			Map map=new HashMap(WASP_PROPS.length+2);
			for(int i=0; i<WASP_PROPS.length; ++i) {
				Attribute attr=attrs.get(wasp2LdapKey(WASP_PROPS[i]));
				if((attr!=null)&&(attr.size()!=0))
					map.put(WASP_PROPS[i], deserialize(WASP_PROPS[i], attr.get()));
			}
			return Collections.unmodifiableMap(map);
		} catch (Exception e) {
			if(e instanceof UserStoreException)
				throw (UserStoreException) e.fillInStackTrace();
			throw new UserStoreException("Cannot get user property", e);
		}
	}
	
	/**
	 * Decodes with the serializer registered for the key. The value must be a byte[]; anything
	 * else throws ClassCastException, which callers wrap as UserStoreException.
	 */
	protected Object deserialize(String propertyKey, Object value) throws UserStoreException 
	{
		PropertySerializer ps=getPropertySerializer(propertyKey);
		if(ps==null)
			throw new UserStoreException("Unable to deserialize '"+propertyKey+"' property!");
		return ps.decode((byte[])value);
	}
	
	/**
	 * The encoded result is used directly as the attribute value by both creation and modification
	 * paths.
	 */
	protected Object serialize(String propertyKey, Object value) throws UserStoreException 
	{
		PropertySerializer ps=getPropertySerializer(propertyKey);
		if(ps==null)
			throw new UserStoreException("Unable to serialize '"+propertyKey+"' property!");
		return ps.encode(value);
	}

  /**
   * Get the value associated with a user property.
   *
   * @param userId The userId to find them.
   *
   * @return The value of this property or null if not found.
   * @exception UserStoreException If an error occur.
   */
   public Object getUserProperty(String userId, String key)
   throws UserStoreException
   {
		Attributes attrs=null;
		boolean moreMatching=false;
		try {
			String userFilter=getUserFilter(userId);
			NamingEnumeration results;
         synchronized (contextSync)
         {
            try
            {
		            results=ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
            } catch(NamingException ce)
            {
               log.warn("NamingException inside getUserProperty/search ... reconnecting");
               ctx.close();
               ctx=new InitialLdapContext(props,null);
		            results=ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
            }
         }
            
			if(results.hasMore()) {
				SearchResult si=(SearchResult)results.next();
				attrs=si.getAttributes();
				moreMatching=results.hasMore();
			}
			
		} catch(Exception e) {
			log.error("Unable to get user property for '"+userId+"'", e);
			throw new UserStoreException("Unable to get user property for '"
			+userId+"'", e);
		}
		if((attrs==null)||(attrs.size()==0))
			throw new UserStoreException("The user '"+userId+"' is not found in"
			+" the database ");
		if(moreMatching)
			throw new UserStoreException("More then one user found with "+USER_ID
			+"="+userId);
		try {
			Attribute attr=attrs.get(wasp2LdapKey(key));
			if((attr==null)||(attr.size()==0))
				return null;
			return deserialize(key, attr.get());
		} catch (Exception e) {
			if(e instanceof UserStoreException)
				throw (UserStoreException) e.fillInStackTrace();
			throw new UserStoreException("Cannot get user property", e);
		}
   }

  /**
   * Remove property of the user..
   *
   * @param userId The userId to find them.
   *
   * @exception UserStoreException If an error occur.
   */
   public void removeUserProperty(String userId, String key)
   throws UserStoreException
   {
		Attributes attrs=null;
		boolean moreMatching=false;
		try {
			String userFilter=getUserFilter(userId);
			NamingEnumeration results;
         synchronized (contextSync)
         {
            try
            {
				results=ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
            } catch(NamingException ce)
            {
               log.warn("NamingException inside removeUserProperty/search ... reconnecting");
               ctx.close();
               ctx=new InitialLdapContext(props,null);
				results=ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
            }
         }
            
			if(results.hasMore()) {
				SearchResult si=(SearchResult)results.next();
				attrs=si.getAttributes();
				moreMatching=results.hasMore();
			}
			
		} catch(Exception e) {
			log.error("Unable to remove user property for '"+userId+"'", e);
			throw new UserStoreException("Unable to remove user property for '"
			+userId+"'", e);
		}
		if((attrs==null)||(attrs.size()==0))
			throw new UserStoreException("The user '"+userId+"' is not found in"
			+" the database ");
		if(moreMatching)
			throw new UserStoreException("More then one user found with "+USER_ID
			+"="+userId);
		try {
			String toRemove=wasp2LdapKey(key);
			Attribute attr=attrs.get(toRemove);
			if((attr!=null)&&(attr.size()==0))
				// attribute present but empty: nothing to remove
				return;
			// A REPLACE carrying no values removes the attribute. This request is also sent when
			// the entry has no such attribute at all, since only a present-but-empty attribute
			// returns early above.
			ModificationItem[] toModify=new ModificationItem[1];
			toModify[0]=new ModificationItem(ctx.REPLACE_ATTRIBUTE,
							new BasicAttribute(toRemove));
			String ldapName = getLDAPName(attrs);
         synchronized (contextSync)
         {
            try
            {
			ctx.modifyAttributes(ldapName, toModify);
            } catch(NamingException ce)
            {
               log.warn("NamingException inside removeUserProperty/modifyAttributes ... reconnecting");
               ctx.close();
               ctx=new InitialLdapContext(props,null);
			ctx.modifyAttributes(ldapName, toModify);
            }
            
         }
		} catch (Exception e) {
			if(e instanceof UserStoreException)
				throw (UserStoreException) e.fillInStackTrace();
			throw new UserStoreException("Cannot remove user property", e);
		}
   }

  /**
   * Set user properties.
   * An empty map means remove all user properties.
   * Only the properties supported by this store are stored.
   *
   * @param userId The user which the properties have to be set.
   * @param properties The map with the properties
   * @exception UserStoreException If an error occur.
   */
  public void setUserProperties(String userId, Map properties)
  throws UserStoreException
  {
	// A null map is treated as empty, clearing every supported attribute on an existing entry.
	if(properties==null)
		properties=EMPTY_MAP;
		Attributes attrs=null;
		boolean moreMatching=false;
		try {
			String userFilter=getUserFilter(userId);
			NamingEnumeration results;
         synchronized (contextSync)
         {
            try
            {
		            results=ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
            } catch(NamingException ce)
            {
               log.warn("NamingException inside setUserProperties/search ... reconnecting");
               ctx.close();
               ctx=new InitialLdapContext(props,null);
		            results=ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
            }
         }
            
			if(results.hasMore()) {
				SearchResult si=(SearchResult)results.next();
				attrs=si.getAttributes();
				moreMatching=results.hasMore();
			}
			
		} catch(Exception e) {
			log.error("Unable to set user properties for '"+userId+"'", e);
			throw new UserStoreException("Unable to set user properties for '"
			+userId+"'", e);
		}
		// Here the several-matches check comes before the not-found check, because a missing entry
		// leads to creation rather than an error.
		if(moreMatching)
			throw new UserStoreException("More then one user found with "+USER_ID
			+"="+userId);
		// Creation path: the new entry is built from the map and added with createSubcontext under
		// the name derived from its cn.
		if((attrs==null)||(attrs.size()==0)) {
			// The user doesn't exist and we create
			if(REUSE_EXISTING_ONLY)
				throw new UserStoreException("LDAP User Store is only configured"+
					" to reuse your LDAP data");
			BasicAttributes battrs=new BasicAttributes();
			// Standard person object classes, so sn and cn are expected on the new entry.
			Attribute objClasses=new BasicAttribute("objectclass");
			objClasses.add("top");
			objClasses.add("person");
			objClasses.add("organizationalPerson");
			objClasses.add("inetOrgPerson");
			battrs.put(objClasses);
			// The sn comes from the map entry keyed "wasp.ldap.defaultsn" when present, else
			// DEFAULT_SN; e.g. a map holding that key with "Doe" gives sn "Doe".
			if(properties.get(DEFAULT_SN_KEY)==null)
				battrs.put(new BasicAttribute("sn", DEFAULT_SN));
			else
				battrs.put(new BasicAttribute("sn", properties.get(DEFAULT_SN_KEY)
				.toString()));
			// Only supported keys with non-null values are written, serialized; other map keys are
			// ignored.
			for(int i=0; i<WASP_PROPS.length; ++i) {
				Object val=properties.get(WASP_PROPS[i]);
				if(val!=null)
					battrs.put(new BasicAttribute(wasp2LdapKey(WASP_PROPS[i]),
					serialize(WASP_PROPS[i],val)));
			}
			// BasicAttributes.put replaces any attribute with the same id, so the id value wins
			// over a property mapped to the same LDAP name.
			battrs.put(new BasicAttribute(USER_ID, userId));
			// A cn is added only when the id attribute is not cn and no property already supplied
			// one. Example: userId "alice", suffix "-ext" gives cn "alice-ext" and name
			// "cn=alice-ext," followed by the base.
			if((USER_ID.equals("cn")==false)&&(battrs.get("cn")==null)) {
				if(DEFAULT_CN==null) 
					battrs.put(new BasicAttribute("cn", userId));
				else 
					battrs.put(new BasicAttribute("cn",userId+DEFAULT_CN));
			}
			try {
				// the ldap name is built from the cn set above
				String ldapName = getLDAPName(battrs);
            synchronized (contextSync)
            {
               try
               {
				ctx.createSubcontext(ldapName, battrs);
               } catch(NamingException ce)
               {
                  log.warn("NamingException inside setUserProperties/createSubcontext ... reconnecting");
                  ctx.close();
                  ctx=new InitialLdapContext(props,null);
				ctx.createSubcontext(ldapName, battrs);
               }
            }
			} catch (Exception e) {
				if(e instanceof UserStoreException)
					throw (UserStoreException) e.fillInStackTrace();
				throw new UserStoreException("Cannot create user with specified"
				+" properties", e);
			}
			return;
		}
		try {
			// For each supported key: a non-null value becomes REPLACE if the attribute has
			// values, else ADD; a null value clears an attribute that has values; absent on both
			// sides adds nothing. Example: password given, no certificate stored, chain stored but
			// not given: a password item plus an empty REPLACE for the chain.
			ModificationItem[] toModify=
			new ModificationItem[WASP_PROPS.length];
			int toModifyLength = 0;
			for(int i=0; i<WASP_PROPS.length; ++i) {
				Object val=properties.get(WASP_PROPS[i]);
				if(val!=null) {
					String ldapKey=wasp2LdapKey(WASP_PROPS[i]);
					Attribute attr=attrs.get(ldapKey);
					ModificationItem item=null;
					if((attr!=null)&&(attr.size()!=0))
						item=new ModificationItem(ctx.REPLACE_ATTRIBUTE,
						new BasicAttribute(ldapKey, serialize(WASP_PROPS[i], val)));
					else
						item=new ModificationItem(ctx.ADD_ATTRIBUTE,
						new BasicAttribute(ldapKey,serialize(WASP_PROPS[i], val)));
					toModify[toModifyLength] = item;
					toModifyLength++;
				} else {
					String ldapKey=wasp2LdapKey(WASP_PROPS[i]);
					Attribute attr=attrs.get(ldapKey);
					ModificationItem item=null;
					if((attr!=null)&&(attr.size()!=0))
					{
						item=new ModificationItem(ctx.REPLACE_ATTRIBUTE,
						new BasicAttribute(ldapKey));
						toModify[toModifyLength] = item;
							toModifyLength++;
					}
				}
			}
				// When nothing qualifies, an empty array is still sent to modifyAttributes.
				if(toModify.length!=toModifyLength)
				{
					ModificationItem[] toModify2=new ModificationItem[toModifyLength];
					System.arraycopy(toModify, 0, toModify2, 0, toModifyLength);
					toModify=toModify2;
				}
			String ldapName = getLDAPName(attrs);
         synchronized (contextSync)
         {
            try
            {
			ctx.modifyAttributes(ldapName, toModify);
            } catch(NamingException ce)
            {
               log.warn("NamingException inside setUserProperties/modifyAttributes ... reconnecting");
               ctx.close();
               ctx=new InitialLdapContext(props,null);
			ctx.modifyAttributes(ldapName, toModify);
            }
            
         }
		} catch (Exception e) {
			if(e instanceof UserStoreException)
				throw (UserStoreException) e;
			throw new UserStoreException("Cannot modify user properties", e);
		} // endtry
  }

  /**
   * Set the value to a user property.
   *
   * @param userId The user which the properties have to be set.
   * @param key The kew
   * @param value The new vlue
   * @exception UserStoreException If an error occur.
   */
  public void setUserProperty(String userId, String key, Object value)
  throws UserStoreException
  {
		Attributes attrs=null;
		boolean moreMatching=false;
		try {
			String userFilter=getUserFilter(userId);
			NamingEnumeration results;
         synchronized (contextSync)
         {
            try
            {
				results=ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
            } catch(NamingException ce)
            {
               log.warn("NamingException inside setUserProperty/search ... reconnecting");
               ctx.close();
               ctx=new InitialLdapContext(props,null);
				results=ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
            }
         }
            
			if(results.hasMore()) {
				SearchResult si=(SearchResult)results.next();
				attrs=si.getAttributes();
				moreMatching=results.hasMore();
			}
			
		} catch(Exception e) {
			log.error("Unable to set user property for '"+userId+"'", e);
			throw new UserStoreException("Unable to set user property for '"
			+userId+"'", e);
		}
		if(moreMatching)
			throw new UserStoreException("More then one user found with "+USER_ID
			+"="+userId);
		if((attrs==null)||(attrs.size()==0)) {
			// we need to construct cn
			// The user doesn't exist and we create
			if(REUSE_EXISTING_ONLY)
				throw new UserStoreException("LDAP User Store is only configured"+
					" to reuse your LDAP data");
			BasicAttributes battrs=new BasicAttributes();
			Attribute objClasses=new BasicAttribute("objectclass");
			objClasses.add("top");
			objClasses.add("person");
			objClasses.add("organizationalPerson");
			objClasses.add("inetOrgPerson");
			battrs.put(objClasses);
			// When the key is the default-sn key its value becomes the sn and nothing else is
			// stored; otherwise the default sn is used and the value is serialized under the
			// translated name. A missing serializer throws before anything is sent.
			if(key.equals(DEFAULT_SN_KEY))
				battrs.put(new BasicAttribute("sn", value.toString()));
			else {
				battrs.put(new BasicAttribute("sn", DEFAULT_SN));
				battrs.put(new BasicAttribute(wasp2LdapKey(key),
				serialize(key,value)));
			}
			battrs.put(new BasicAttribute(USER_ID, userId));
			// A cn is generated unless the key itself is "cn" or the id attribute is cn, following
			// the same suffix rule as setUserProperties.
			if((key.equals("cn")==false)&&(USER_ID.equals("cn")==false)) {
				if(DEFAULT_CN==null)
					battrs.put(new BasicAttribute("cn", userId));
				else battrs.put(new BasicAttribute("cn",userId+DEFAULT_CN));

			}
			try {
				// the ldap name is built from the cn set above
				String ldapName = getLDAPName(battrs);
         synchronized (contextSync)
         {
            try
            {
				ctx.createSubcontext(ldapName, battrs);
            } catch(NamingException ce)
            {
               log.warn("NamingException inside setUserProperty/createSubcontext ... reconnecting");
               ctx.close();
               ctx=new InitialLdapContext(props,null);
				ctx.createSubcontext(ldapName, battrs);
            }
            
         }
			} catch (Exception e) {
				if(e instanceof UserStoreException)
					throw (UserStoreException) e.fillInStackTrace();
				throw new UserStoreException("Cannot create user with specified"
				+" properties", e);
			}
			return;
		}
		try {
			// Existing entry: a single REPLACE when the attribute has values, else ADD. A null
			// value is not special-cased and goes to serialize as is.
			ModificationItem[] toModify=new ModificationItem[1];
			String ldapKey=wasp2LdapKey(key);
			Attribute attr=attrs.get(ldapKey);
			ModificationItem item=null;
			if((attr!=null)&&(attr.size()!=0))
				item=new ModificationItem(ctx.REPLACE_ATTRIBUTE,
					new BasicAttribute(ldapKey, serialize(key, value)));
			else
				item=new ModificationItem(ctx.ADD_ATTRIBUTE,
					new BasicAttribute(ldapKey, serialize(key, value)));
			toModify[0]=item;
			String ldapName = getLDAPName(attrs);
         synchronized (contextSync)
         {
            try
            {
				ctx.modifyAttributes(ldapName, toModify);
            } catch(NamingException ce)
            {
               log.warn("NamingException inside setUserProperty/modifyAttributes ... reconnecting");
               ctx.close();
               ctx=new InitialLdapContext(props,null);
				ctx.modifyAttributes(ldapName, toModify);
            }
            
         }
		} catch (Exception e) {
			if(e instanceof UserStoreException)
				throw (UserStoreException) e.fillInStackTrace();
			throw new UserStoreException("Cannot modify user properties", e);
		} // endtry
  }

  /**
   * Get all the userId in thedatabase
   *
   * @return an UserEntryIterator
   */
  public UserIterator getUsers()
  {
		try {
			String[] LDAP_PROPS=new String[WASP_PROPS.length+1];
			for(int i=0; i<WASP_PROPS.length; ++i) {
				String ldapKey=wasp2LdapKey(WASP_PROPS[i]);
				LDAP_PROPS[i]=ldapKey;
			}
			LDAP_PROPS[LDAP_PROPS.length-1]=USER_ID;
			NamingEnumeration results;
         synchronized (contextSync)
         {
            try
            {
			    results=ctx.search(LDAP_SEARCHBASE, searchFilter,
			    constraints);
            } catch(NamingException ce)
            {
               log.warn("NamingException inside getUsers/search ... reconnecting");
               ctx.close();
               ctx=new InitialLdapContext(props,null);
			    results=ctx.search(LDAP_SEARCHBASE, searchFilter,
			    constraints);
            }
            
         }
			// The iterator constructor already fetches and decodes the first entry, so a decoding
			// failure surfaces here as UserStoreException.
			return new
			LDAPUserIterator(results,LDAP_PROPS,WASP_PROPS.clone());
		} catch (Exception e) {
			log.error("Unable to search users", e);
			throw new UserStoreException("Unable to search users", e);
		}
  }

  /**
   * Get all the userIds in the database
   *
   * @return an array of userIds
   *
   */
  public String[] getUserIds()
  {
		try {
			NamingEnumeration results;
         synchronized (contextSync)
         {
            try
            {
			    results=ctx.search(LDAP_SEARCHBASE, searchFilter,
			    constraints);
            } catch(NamingException ce)
            {
               log.warn("NamingException inside getUserIds/search ... reconnecting");
               ctx.close();
               ctx=new InitialLdapContext(props,null);
			    results=ctx.search(LDAP_SEARCHBASE, searchFilter,
			    constraints);
            }
            
         }

			// Starts with 20 slots and doubles when full, e.g. 45 ids grow it 20, 40, 80, then
			// trim it to 45.
			String[] retVal=new String[20];
			int i=0;
			while(results.hasMore()) {
				SearchResult si=(SearchResult)results.next();
				Attributes attrs=si.getAttributes();
				Attribute attr=attrs.get(USER_ID);
				if((attr==null)||(attr.size()<=0))
					continue;
				if(i==retVal.length) {
					String[] newVal=new String[retVal.length*2];
					System.arraycopy(retVal, 0, newVal, 0, retVal.length);
					retVal=newVal;
				}
				retVal[i]=attr.get().toString();
				++i;
			}
			// Trims to the count found; zero results give an empty array, and exactly 20 skips the
			// copy.
			if(i!=retVal.length) {
				String[] newVal=new String[i];
				System.arraycopy(retVal, 0, newVal, 0, i);
				retVal=newVal;
			}
			return retVal;
		} catch (Exception e) {
			log.error("Unable to search users", e);
			throw new UserStoreException("Unable to search users", e);
		}
  }

	/**
	 * Values with no leading "{" are compared as plain text. Recognized prefixes are SHA, MD5,
	 * SSHA, SMD5 and CRYPT in all-upper or all-lower case only; mixed case like "{Sha}" is logged
	 * as unsupported and fails.
	 */
	private boolean isPasswordMatch(String rawValue, String ldapValue)
	{
		// null means no password
		if ((ldapValue == null) || (rawValue == null))
			return false;
		if (ldapValue.startsWith("{") == false)
			return ldapValue.equals(rawValue);
		String alg = null;
		String data = null;
		boolean salted = false;
		if (ldapValue.startsWith("{SHA}") || ldapValue.startsWith("{sha}"))
		{
			alg = "SHA-1";
			data = ldapValue.substring("{SHA}".length());
		}
		else if (ldapValue.startsWith("{MD5}") || ldapValue.startsWith("{md5}")) 
		{
			alg = "MD5";
			data = ldapValue.substring("{MD5}".length());
		}
		else if (ldapValue.startsWith("{SSHA}") || ldapValue.startsWith("{ssha}")) 
		{
			alg = "SHA-1";
			data = ldapValue.substring("{SSHA}".length());
			salted = true;
		}
		else if (ldapValue.startsWith("{SMD5}") || ldapValue.startsWith("{smd5}")) 
		{
			alg = "MD5";
			data = ldapValue.substring("{SMD5}".length());
			salted = true;
		}
		else if (ldapValue.startsWith("{CRYPT}") || ldapValue.startsWith("{crypt}")) 
		{
			data = ldapValue.substring("{CRYPT}".length());
			// The first two characters after the prefix are the salt, and the whole crypt output
			// must equal the stored text; stored text shorter than two characters throws
			// StringIndexOutOfBoundsException.
			String salt = data.substring(0,2);
			String computed = UnixCrypt.crypt(rawValue, salt );
			return data.equals(computed);	
		}
		else
		{
			log.warn("Unsupported userPassword encoding found in: " + ldapValue);
			return false;
		}
		try {
			// The hashed schemes store Base64 text. The digest runs over the UTF-8 password,
			// followed by the salt for salted schemes.
			byte[] decoded = Base64.decode(data.getBytes("UTF-8"));
			byte[] encrypted = null;
			MessageDigest digest = null;
	
			digest = MessageDigest.getInstance(alg);
			digest.reset();
			digest.update(rawValue.getBytes("UTF-8"));
			if (salted) 
			{
				byte[] salt = null;
				if ("SHA-1".equals(alg)) 
				{
					encrypted = new byte[20];
					// Stored salted bytes are the digest followed by the salt. SHA-1 digests are
					// 20 bytes and MD5 digests 16; e.g. 24 decoded SSHA bytes split into a 20-byte
					// digest and a 4-byte salt.
					salt = new byte[decoded.length - 20];
				}
				else
				{
					encrypted = new byte[16];
					salt = new byte[decoded.length - 16];
				}
				System.arraycopy(decoded, 0, encrypted, 0, encrypted.length);
				System.arraycopy(decoded, encrypted.length, salt, 0, salt.length);
				digest.update(salt);
			}
			else
			{
				encrypted = decoded;
			}
			byte[] computed = digest.digest();	
			// isEqual returns false for arrays of different length, so an unsalted value of the
			// wrong size fails.
			return MessageDigest.isEqual(encrypted, computed);
		} catch (UnsupportedEncodingException e) {
			// UTF-8, SHA-1 and MD5 are required on every Java platform, so these checked
			// exceptions are only wrapped as unchecked ones.
			throw new RuntimeWrappedException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeWrappedException(e);
		}
	}


  /**
   * Get all the users in the database that have the given
   * property as the filter.
   *
   * @param filter The filter
   *
   * @return an UserEntryIterator
   */
   public UserIterator getUsers(Map filter)
   {
		if(filter==null)
			return getUsers();
		try {
			NamingEnumeration results;
         synchronized (contextSync)
         {
            try
            {
			results=ctx.search(LDAP_SEARCHBASE, searchFilter,
			constraints);
            } catch(NamingException ce)
            {
               log.warn("NamingException inside getUsers/search ... reconnecting");
               ctx.close();
               ctx=new InitialLdapContext(props,null);
			results=ctx.search(LDAP_SEARCHBASE, searchFilter,
			constraints);
            }
            
         }
			String[] LDAP_PROPS=new String[WASP_PROPS.length+1];
			for(int i=0; i<WASP_PROPS.length; ++i) {
				String ldapKey=wasp2LdapKey(WASP_PROPS[i]);
				LDAP_PROPS[i]=ldapKey;
			}
			LDAP_PROPS[LDAP_PROPS.length-1]=USER_ID;
			return new LDAPUserIterator(results,LDAP_PROPS,
			WASP_PROPS.clone(), filter);
		} catch (Exception e) {
			log.error("Unable to search users", e);
			throw new UserStoreException("Unable to search users", e);
		}
  }

  /**
   * UserStoreSource calls this method and passes the instance of itself
   * if it finds the method.
   *
   * @param source The stre souce calling
   */
   public void setUserStoreSource(UserStoreSource source)
   {
		// nothing
   }

	/**
	 * Allow to configure different PropertySerializer strategies for each property key.
	 * @param propertyKey property key
	 * @param serializer PropertySerializer object
	 * @throws UserStoreException if other serializer was previously set
	 */
	public void setPropertySerializer(String propertyKey, PropertySerializer serializer) throws UserStoreException
	{
		// Registers only when the key has no serializer yet, and does not add the key to
		// WASP_PROPS. The key therefore works with getUserProperty and setUserProperty but is
		// skipped by getUserProperties, setUserProperties and the iterators.
		if(getPropertySerializer(propertyKey) == null)
		{
			propertySerializers.put(propertyKey, serializer);
		} else {
			throw new UserStoreException("Serializer already set!");
		}
	}

	/**
	 * Gets PropertySerializer object for the property key
	 *
	 * @param propertyKey property key
	 * @return PropertySerializer object
	 * @throws UserStoreException general error.
	 */
	public PropertySerializer getPropertySerializer(String propertyKey) throws UserStoreException
	{
		return (PropertySerializer)propertySerializers.get(propertyKey);
	}

	/**
	 * Gets Iterator of all supported keys by user store
	 *
	 * @return Iterator of managed property keys
	 */
	public Iterator getSupportedAttributes()
	{
		// Lists every key with a serializer, including those added through setPropertySerializer.
		return Collections.unmodifiableSet(propertySerializers.keySet()).iterator();
	}

	/**
	 * Cleanup method, i.e. it explicitly closes Ldap Conexts
	 */
	public void destroy()
	{
		try
		{
			// Close failures are logged, not thrown, and ctx keeps pointing at the closed context.
			if(ctx != null)
			{
				log.debug("Destroying LDAP context...");
				ctx.close();
			}
		} catch (NamingException e)
		{
			log.error("Error while destroying LDAP context.",e);
		}
		
	}

  // implementation of interface UserEntry
  private class LDAPUserEntry implements UserEntry
  {
	  /**
	   * Filled directly by LDAPUserIterator; getProperties hands out this mutable map itself.
	   */
	  Map props = new HashMap();
	  String userId = "";

	  public String getUserId()
	  {
		  return userId;
	  }

	  public Map getProperties()
	  {
		  return props;
	  }

	  public Object getProperty(String key)
	  {
		  return props.get(key);
	  }

	  /**
	   * Produces "userId:" with the id, then one "key: value" line per property, each line ending
	   * with a newline.
	   */
	  public String toString()
	  {
		  StringBuffer retVal = new StringBuffer();
		  retVal.append("userId:");
		  retVal.append(userId);
		  retVal.append('\n');
		  Iterator iter = props.entrySet().iterator();
		  while (iter.hasNext()) {
			  Map.Entry entry = (Map.Entry) iter.next();
			  retVal.append(entry.getKey());
			  retVal.append(": ");
			  retVal.append(entry.getValue());
			  retVal.append('\n');
		  }
		  return retVal.toString();
	  }
  }

  /**
   * Holds the next matching entry in toRet, already decoded. initNext advances the enumeration
   * until an entry passes the optional user id pattern and attribute filter, or the results run
   * out and toRet becomes null.
   */
  private class LDAPUserIterator implements UserIterator
  {
		private Enumeration results;
		private String[] LDAP_ATTRS;
		private String[] WASP_ATTRS;
		private Map filter=null;
		LDAPUserEntry toRet=null;
		/**
		 * Flags passed to match, derived from FILTER_STRING wildcards: "ab*" sets only checkStart,
		 * "*ab" only checkEnd, "*ab*" both, and "ab" sets checkStart because no leading star was
		 * seen.
		 */
		boolean checkStart = false;
		boolean checkEnd = false;
		String pureFilterString = null;
	
		LDAPUserIterator(Enumeration results, String[] LDAP_ATTRS, String[] WASP_ATTRS)
		throws UserStoreException
		{
			this.LDAP_ATTRS=LDAP_ATTRS;
			this.WASP_ATTRS=WASP_ATTRS;
			this.results=results;
			filter=null;
			initNext();
		}
	
		LDAPUserIterator(Enumeration results, String[] LDAP_ATTRS, String[] WASP_ATTRS,
		Map filter) throws UserStoreException
		{
			this.LDAP_ATTRS=LDAP_ATTRS;
			this.WASP_ATTRS=WASP_ATTRS;
			this.results=results;
			this.filter=filter;
			// When FILTER_STRING is the only key, filter becomes an empty map rather than null, so
			// the filter loop still runs and isAttributeMatch returns true for every entry that
			// passes the pattern.
			if(filter.isEmpty())
			{
				this.filter=null;
			} else
			{
				this.filter=filter;
			}
			pureFilterString = (String)filter.get("FILTER_STRING");
			if (pureFilterString != null)
			{
				HashMap newFilter = new HashMap(filter);
				// FILTER_STRING is matched against the userId, not as an attribute
				newFilter.remove("FILTER_STRING");
				this.filter = newFilter;
				if(pureFilterString.startsWith("*")) {
					pureFilterString=pureFilterString.substring(1);
					checkEnd=true;
				}
				// A pattern of just "*" becomes empty and is dropped, so it matches every user id.
				if(pureFilterString.length()==0) {
					pureFilterString=null;
				} else {
					if(pureFilterString.endsWith("*")) {
						checkStart=true;
						pureFilterString=pureFilterString.substring(0,
						pureFilterString.length()-1);
					} else
						checkStart=!checkEnd;
				}
			}
			// Only this constructor tolerates null results; the other calls initNext
			// unconditionally.
			if(this.results!=null)
				initNext();
		}
	
		private void initNext() throws UserStoreException
		{
			// Consumes results until one passes both checks. Returning with toRet still null marks
			// the iterator as exhausted.
			if(results.hasMoreElements()) {
				SearchResult si=(SearchResult)results.nextElement();
				Attributes attrs=si.getAttributes();
				toRet=null;
				if(filter!=null) {
					while(true) {
						try {
							// match and filter
							if(pureFilterString!=null)
							{
								Attribute attr=attrs.get(USER_ID);
								if(match(attr.get().toString(), pureFilterString,
								checkStart, checkEnd) == false)
								{
									// try next result
									if(results.hasMoreElements() == false)
										return;
									si=(SearchResult)results.nextElement();
									attrs=si.getAttributes();
									continue;
								}
							}
							// The attribute filter is checked after the user id pattern, so both
							// must pass.
							if(isAttributeMatch(attrs, filter)) 
							{
								toRet=new LDAPUserEntry();
								break;
							}
						} catch(NamingException ne) {
							throw new UserStoreException("Unable to compare attribute"
							+" values", ne);
						}
						// go to the next result
						if(results.hasMoreElements()==false)
						{
							return;
						}
						si=(SearchResult)results.nextElement();
						attrs=si.getAttributes();
					} // end-while;
				} else
					toRet=new LDAPUserEntry();
	
				if(toRet!=null) {
					try {
						Attribute attr=attrs.get(USER_ID);
						toRet.userId=attr.get().toString();
						// Loops only over WASP_ATTRS, so the trailing id-attribute name in
						// LDAP_ATTRS is not stored as a property; byte[] values are decoded,
						// others stored as returned.
						for(int i=0; i<WASP_ATTRS.length; ++i) {
							attr=attrs.get(LDAP_ATTRS[i]);
							if((attr!=null)&&(attr.size()>0)) {
								Object value=attr.get();
								if(value!=null) {
									if(value instanceof byte[]) 
									{
										toRet.props.put(WASP_ATTRS[i], deserialize(WASP_ATTRS[i], value));
									} else
										toRet.props.put(WASP_ATTRS[i],value);
								}
							}
						}
					} catch(Exception e) {
						toRet=null;
						log.error("Unable perform next operation",e);
						throw new UserStoreException("Unable perform next operation", e);
					}
				}
			} else {
				toRet=null;
			}
		}
	
		/**
		 * Only reports the prefetched entry and never advances the enumeration.
		 */
		public boolean hasNext() {
			try {
				return toRet!=null;
			} catch(Exception e) {
				log.error("Unable perform hasMore operation",e);
				throw new UserStoreException("Unable perform hasMore operation", e);
			}
		}
	
		public UserEntry next() throws NoSuchElementException
		{
			if(toRet==null)
				throw new NoSuchElementException();
			// The prefetched entry is saved before initNext replaces toRet; a failure while
			// fetching the following entry makes this call throw even though its own entry was
			// already loaded.
			LDAPUserEntry retVal=toRet;
			initNext();
			return retVal;
		}
  } // end-LDAPUserIterator

}
