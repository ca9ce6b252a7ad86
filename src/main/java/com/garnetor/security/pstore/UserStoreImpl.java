package com.garnetor.security.pstore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.garnetor.security.pstore.AbstractUserStore;
import org.garnetor.security.pstore.PropertyEntry;
import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.security.pstore.UserStoreSource;

/**
 * An implementation of <code>AbstractUserStore</code>
 * (which implements <code>UserStore</code>.)
 *
 */
public class UserStoreImpl
    extends
        AbstractUserStore
{
    private static final Map EMPTY_MAP = new HashMap(1);
    /**
     * Maps each user id to its live property map. Code that iterates it holds its lock, as a
     * synchronized map requires.
     */
    private Map users = Collections.synchronizedMap(new HashMap());

    private UserStoreSource source = null;

    /**
     * Static, so a serializer registered through any instance applies to every store in the class
     * loader.
     */
    private static Map propertySerializers =
        Collections.synchronizedMap(new HashMap());
    /**
     * Guards init against running a second time.
     */
    private static boolean initialized = false;

    /**
     * constructor taking a password, which is ignored
     */
    public UserStoreImpl(String password) 
	{
    }

    /**
     * Registers the built-in serializers before any instance can look one up.
     */
    static
    {
        init();
    }

    /**
     * no-arg constructor
     */
    public UserStoreImpl()
	{
    }

    /**
     * registers the default property serializers (done once for the class)
     */
    private static void init()
    {
        if(initialized){
            return;
        }
        initialized = true;
        propertySerializers.put("password", new PasswordPropertySerializer());
        propertySerializers.put("X509Certificate", new X509certPropertySerializer());
        propertySerializers.put("X509CertificateChain", new X509certchainPropertySerializer());
    }

    /**
     * an internal method that will be called upon an inserting happening in the UserStore
     * @param userId the identity of the user
     * @param _properties the properties related to the user and associated with the identity
     *
     */
    private void insertUser(String userId, Map _properties)
        throws
            UserStoreException
    {
        // The user enters memory before the source write. If encoding or addUser throws, the user
        // stays in memory but is absent from the source.
        users.put(userId,_properties);
        if(source == null)
		{
		    return;
        }

        Map properties = _properties;
        if(properties == null)
		{
		    properties = EMPTY_MAP;
        }

        int i = 0;
        int size = properties.size();
        PropertyEntry pEntries[] = new PropertyEntry[size];
        // Every key needs a registered serializer, or getPropertySerializer throws and nothing is
        // sent to the source.
        for(Iterator it = properties.keySet().iterator(); it.hasNext();)
		{
		    pEntries[i] = new PropertyEntry();
            pEntries[i].key = (String) it.next();
            pEntries[i].value = getPropertySerializer(pEntries[i].key)
                .encode(properties.get(pEntries[i].key));
            i++;
        }

		// All calls into the source are serialized on the source object itself.
		synchronized(source)
		{
		    source.addUser(userId, pEntries);        
        }
    }

    /**
     * This method is used for deleting a user from the store.
     * @param userId the user identity
     */
    public void deleteUser(String userId)
        throws
            UserStoreException
    {
        // Listeners are notified only after the source delete returns. If it throws, the user is
        // already gone from memory but no event fires.
        users.remove(userId);
        if(source == null)
		{
		        fireDeleteUserAction(userId);
		        return;
        }

        synchronized(source)
		{
		    source.deleteUser(userId);  
        }
        fireDeleteUserAction(userId);
    }

    /**
     * a method that checks for the existence of a user
     *
     * @param userId the user identity
     * @param filterProperties a filter for the properties of the userId
     */
    public boolean hasUser(String userId, Map filterProperties)
    {
        if(! users.containsKey(userId))
		{
		    return false;
        }

        // A null or empty filter only tests for existence, even when the stored map is null.
        if(filterProperties == null || filterProperties.size() == 0)
		{
		    return true;
        }

        Map properties = (Map) users.get(userId);
        if(properties == null)
		{
		    return false;
        }

        Object incomeKey;
        Object myValue;
        Object incomeValue;
        // Every filter key must be present. A null filter value matches any stored value,
        // including null. Arrays are compared element by element, so {a, b} matches a different
        // array holding equal a and b, but not {b, a}.
        for(Iterator it = filterProperties.keySet().iterator(); it.hasNext();)
		{
		    incomeKey = it.next();
            if(! properties.containsKey(incomeKey))
			{
			    return false;
            }
            incomeValue = filterProperties.get(incomeKey);
            if(incomeValue == null)
			{
			    continue;
            }
            myValue = properties.get(incomeKey);
            if(myValue == null)
			{
			    return false;
            }
            else if(incomeValue instanceof Object[])
			{
			    if(! (myValue instanceof Object[]))
				{
				    return false;
                }
                if(!
                    Arrays.equals((Object[]) incomeValue, (Object[]) myValue))
                    return false;
            }
            else if(! incomeValue.equals(myValue))
			{
			    return false;
            }
        }
        return true;
    }

   /**
    * get the properties for a user
    *
    * @param userId the user identity
    * @return properties the properties for the user
    */
   public Map getUserProperties(String userId)
        throws
            UserStoreException
    {
        // A read-only view of the live map, so later edits to the user still show through it.
        return Collections.unmodifiableMap(getModifiableUserProperties(userId));
    }

    /**
    * an internal method that gets the actual, modifiable property set for a user
    *
    * @param userId the user identity
    * @return properties the actual, modifiable properties for the user
    */
    private Map getModifiableUserProperties(String userId)
        throws
            UserStoreException
    {
        // Checks containsKey rather than testing the result for null, so a user mapped to null
        // still counts as existing.
        if(! users.containsKey(userId))
		{
		    throw new UserStoreException("user " + userId + " doesn't exist.");
        }
        return (Map) users.get(userId);
    }

    /**
     * gets the set of property entries for a certain user
     *
     * @param userId the user identity
     * @return entries the property entries
     */
    private PropertyEntry[] getUserPropertyEntries(String userId)
        throws
            UserStoreException
    {
        return getPropertyEntries(getModifiableUserProperties(userId));
    }

    /**
     * gets the actual property entries for a certain group of properties
     *
     * @param properties the actual properties
     * @return entries the property entries
     */
    private PropertyEntry[] getPropertyEntries(Map properties)
	    throws
            UserStoreException
    {
        PropertyEntry[] entries = new PropertyEntry[properties.size()];
        String key;
        Object property;
        int i = 0;
        for(Iterator it = properties.keySet().iterator(); it.hasNext();)
		{
		    // Keys must be Strings. Any other key fails with ClassCastException.
		    key = (String) it.next();
            property = properties.get(key);
            entries[i] = new PropertyEntry();
            entries[i].key = key;
            entries[i].value = getPropertySerializer(key).encode(property);
            i++;
        }
        return entries;
    }

    /**
     * an internal method that writes the edited user to the userstore source
     *
     * @param userId the user identity
     */
    private void editUser(String userId)
	    throws
            UserStoreException
    {
        if(source == null)
        {
            return;
        }

        // The whole property set is re-encoded and rewritten, not only the changed key.
        PropertyEntry[] properties = getUserPropertyEntries(userId);

        synchronized(source)
		{
		    source.editUser(userId,properties);
        }
    }

    /**
     * get the user property
     *
     * @see org.garnetor.security.pstore.UserStore#getUserProperty(String, String)
     */
    public Object getUserProperty(String userId, String key)
	    throws
            UserStoreException
    {
        return getModifiableUserProperties(userId).get(key);
    }

    /**
     * remove a user property
     *
     * @see org.garnetor.security.pstore.UserStore#removeUserProperty(
     *                                          java.lang.String, java.lang.String
     *                                                            )
     *
     * @param userId the user identity
     * @param key the key on which the property has to be removed
     */
    public void removeUserProperty(String userId, String key)
	   throws
            UserStoreException
    {
        // Removed from memory before the source is rewritten.
        getModifiableUserProperties(userId).remove(key);
        editUser(userId);
    }

    /**
     * setting user properties
     *
     * @see org.garnetor.security.pstore.UserStore#setUserProperties(
     *                                        java.lang.String, java.util.Map)
     *
     * @param userId the user identity
     * @param properties the properties that has to be added to the user identity
     *
     */
    public void setUserProperties(String userId, Map properties)
        throws
            UserStoreException
    {
        if(userId == null)
        {
            throw new UserStoreException("User id cannot be null");
        }

        Map p = properties;
        if(p == null){
            p = EMPTY_MAP;
        }
        if(! hasUser(userId,null))
		{
		    // Copied, so later changes to the caller's map do not reach the stored user.
		    insertUser(userId,new HashMap(p));
            return;
        }
        if(source != null)
        {
            // a property that can't be stored changes nothing
            getPropertyEntries(p);
        }
        // Merges: keys absent from p keep their old values.
        getModifiableUserProperties(userId).putAll(p);
        editUser(userId);
    }

    /**
     * setting user property
     *
     * @see org.garnetor.security.pstore.UserStore#setUserProperty(java.lang.String,java.lang.String,java.lang.Object)
     *
     * @param userId the user identity
     * @param key the key of the property that has to be added
     * @param value the value corresponding to the key
     *
     */
    public void setUserProperty(String userId, String key, Object value)
	    throws
            UserStoreException
    {
        if(userId == null)
        {
            throw new UserStoreException("User id cannot be null");
        }
        if(! hasUser(userId,null))
		{
 	        Map properties = new HashMap(1);
  	  	    properties.put(key,value);
            insertUser(userId,properties);
            return;
        }
        if(source != null)
        {
            // a property that can't be stored changes nothing
            getPropertySerializer(key).encode(value);
        }
        getModifiableUserProperties(userId).put(key,value);
        editUser(userId);
    }

    /**
     * get the users from the userstore
     *
     * @see org.garnetor.security.pstore.UserStore#getUsers()
     */
    public UserIterator getUsers()
    {
        synchronized(users)
        {
            // Snapshot taken under the lock. Later adds and removes are not seen, but the property
            // maps inside are the same objects.
            return new UserIteratorImpl(new HashMap(users));
        }
    }

    /**
     * get the users from the userstore with a certain preferences
     *
     * @see org.garnetor.security.pstore.UserStore#getUsers(java.util.Map)
     */
    public UserIterator getUsers(Map filterProperties)
    {
        Map filteredUsers = new HashMap();
        String userId;
        Map filter = filterProperties;
        boolean checkStart = false;
        boolean checkEnd = false;
        // filterProperties must not be null.
        String userFilter = (String) filterProperties.get("FILTER_STRING");

        // a leading or trailing '*' in the filter string acts as a wildcard
        if(userFilter != null)
        {
            // Copied, so removing FILTER_STRING leaves the caller's map untouched.
            filter = new HashMap(filterProperties.size());
            filter.putAll(filterProperties);
            filter.remove("FILTER_STRING");

            // Examples: "*ab" gives "ab" with only checkEnd set, "ab*" gives "ab" with only
            // checkStart, "*ab*" gives "ab" with both, and plain "ab" gives checkStart only.
            if(userFilter.startsWith("*"))
            {
                userFilter = userFilter.substring(1);
                checkEnd = true;
            }
            // An empty filter string, or "*" alone, applies no id filter at all.
            if(userFilter.length() == 0)
            {
                userFilter = null;
            }
            else if(userFilter.endsWith("*"))
            {
                checkStart = true;
                userFilter = userFilter.substring(0, userFilter.length() - 1);
            }
            else
            {
                checkStart = ! checkEnd;
            }
        }

        synchronized(users)
        {
            for(Iterator it = users.keySet().iterator(); it.hasNext();)
		    {
		        userId = (String) it.next();

                // hasUser takes the same map lock again, which is allowed because Java monitors
                // are reentrant.
                if((userFilter == null ||
                    match(userId,userFilter,checkStart,checkEnd)) &&
                    hasUser(userId,filter))
			    {
			        filteredUsers.put(userId,users.get(userId));
                }
            }
        }
        return new UserIteratorImpl(filteredUsers);
    }

    /**
     * returns the userids for the users that exist in the store
     *
     * @see org.garnetor.security.pstore.UserStore#getUserIds()
     */
    public String[] getUserIds()
    {
        // The size is read before the lock is taken, so the map may grow before iteration. That is
        // why the array grows by 10 and is trimmed at the end.
        Set set = users.keySet();
        int i = 0;
        String userId;
        String[] newVal;
        String[] retVal = new String[set.size()];
        synchronized(users)
        {
            for(Iterator it = users.keySet().iterator(); it.hasNext();)
		    {
 		        userId = (String) it.next();
                if(i == retVal.length)
                {
                    newVal = new String[retVal.length + 10];
                    System.arraycopy(retVal, 0, newVal, 0, retVal.length);
                    retVal = newVal;
                }
                retVal[i] = userId;
                i++;
            }
        }
        if(i != retVal.length)
		{
		    newVal = new String[i];
            System.arraycopy(retVal, 0, newVal, 0, i);
            retVal = newVal;
        }
        return retVal;
    }

    /**
     * sets the userstoresource
     *
     * @param source the userstorage that needs to be set
     */
    public void setUserStoreSource(UserStoreSource source)
    {
        this.source = source;
    }

    /**
     * sets how the property should be serialized
     *
     * @param propertyKey the identity of the property (as it will be called)
     * @param serializer the process through which the serialization has to occur
     */
    public void setPropertySerializer(String propertyKey, PropertySerializer serializer)
        throws
            UserStoreException
    {
        // One serializer per key. An existing registration, built-in ones included, can never be
        // replaced.
        if(propertySerializers.get(propertyKey) != null)
		{
		    throw new UserStoreException("PropertySerializer for key " +
                                 propertyKey  + " already exists.");
        }
        propertySerializers.put(propertyKey, serializer);
    }

    /**
     * gets the serializer for the specific property
     * @param propertyKey the identity of the property
     */
    public PropertySerializer getPropertySerializer(String propertyKey)
	    throws
            UserStoreException
    {
        PropertySerializer ps =
            (PropertySerializer) propertySerializers.get(propertyKey);
        if(ps == null)
		{
		    throw new UserStoreException("PropertySerializer for key "
                            + propertyKey  + " doesn't exist.");
        }
        return ps;
    }

    /**
     * returns the property keys for which a serializer is registered
     */
    public Iterator getSupportedAttributes()
    {
        // Iterates the shared key set without holding its lock.
        return Collections.unmodifiableSet(
          propertySerializers.keySet()).iterator();
    }
}
