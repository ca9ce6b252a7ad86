package com.garnetor.security.pstore;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.garnetor.security.pstore.UserEntry;
import org.garnetor.security.pstore.UserIterator;

/**
 * Iterates over users given as a map of user id to property map.
 *
 */

public class UserIteratorImpl implements UserIterator {
    private Iterator iterator = null;
    private Map users = null;

    /**
     * Constructor for the UserIteratorImpl Class
     *
     * @param users map of user id to the user's properties
     */
    public UserIteratorImpl(Map users) {
        iterator = users.keySet().iterator();
        this.users = users;
    }

    /**
     * Tells whether more users are available
     *
     * @return true if there is a next user
     */
    public boolean hasNext() {
        return iterator.hasNext();
    }

    public UserEntry next() throws NoSuchElementException {
        final String userId = (String) iterator.next();
        final Map properties = (Map) users.get(userId);

        return new UserEntry() {
                   public String getUserId() {
                        return userId;
                   }

                   public Map getProperties() {
                        return properties;
                   }

                   public Object getProperty(String key) {
                        return properties.get(key);
                   }
        };

    }
}
