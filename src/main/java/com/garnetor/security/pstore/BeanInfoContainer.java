package com.garnetor.security.pstore;

import java.beans.BeanInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * BeanInfo container class.
 *
 */
public class BeanInfoContainer {

    // singleton instance reference
    private static BeanInfoContainer instance = null;

    // a map of stored Bean Infos
    private HashMap beanInfos = new HashMap();

    /**
     * Construct the singleton instance
     */
    private BeanInfoContainer() {
        init();
    }

    /**
     * Construct  instance of the class
     *
     *
     * @return  instance of the class
     */
    public static synchronized BeanInfoContainer getInstance() {
        // The instance is created lazily under the class lock, so concurrent first calls all get
        // the same one.
        if  (instance == null)
            instance = new BeanInfoContainer();

        return instance;
    }

    /**
     * Add the Bean Info identified by its name to container
     *
     * @param name     a name of the Bean Info
     * @param clazz    an intending Bean Info class name
     *
     * @return  true if Bean Info  has been added
     */
    public boolean addBeanInfo(String name, String clazz) {
        try {
            // A class name that cannot be loaded returns false and leaves the map unchanged.
            return addBeanInfo( name,  Class.forName( clazz ));
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    /**
     * Add the Bean Info identified by its name to container
     *
     * @param name     a name of the Bean Info
     * @param clazz    an intending Bean Info class
     *
     * @return  true if Bean Info  has been added
     */
    public boolean addBeanInfo(String name, Class clazz) {
        // Null or empty names and null classes are refused with false. An existing name is
        // silently replaced.
        if ((name == null) || (name.length() == 0) || (clazz == null)) {
            return false;
        }
        else {
            beanInfos.put( name,  clazz  );
            return true;
        }
    }

    /**
     *  Remove Bean Info entry
     *
     * @param name a name of the Bean Info
     */
      public void removeBeanInfo ( String  name ) {
          beanInfos.remove ( name );
      }

    /**
     * Bean Info instance
     *
     * @param name a name of the Bean Info
     *
     * @return an instance of  Bean Info instance
     */
    public  BeanInfo getBeanInfo( String name) {
        // Retrive Bean Info class
        Class clazz = (Class)beanInfos.get( name );
        if ( clazz != null ) {
            try {
                // A new instance is made on every call. A class that is not a BeanInfo, or that
                // fails to instantiate, gives null, just like an unknown name.
                Object object = clazz.newInstance();
                if (  object  instanceof BeanInfo ) {
                    return (  BeanInfo )object;
                }
            }
            catch (  Exception exception ) {
                return  null;
            }
          }
        return null;
    }

    /**
     * exists Bean Info or not
     *
     * @param name -  Bean Info name
     *
     * @return true if there is the Bean exists
     */
    public boolean existsBeanInfo( String name ) {
        return (beanInfos.get( name) != null );

    }

    /**
     * Return Bean Infos;
     *
     * @return java.util.Map
     */
    public java.util.Map  getBeanInfos() {
        // The live map is returned, so changes made through it change the container.
        return beanInfos;
    }

    /**
     * Initialization
     *
     */
    private void init() {
    }
}
