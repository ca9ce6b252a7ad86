/*
 * Adapts a log4j Category to ICategory by forwarding each call to the wrapped instance. The static
 * initialize reads the config path, the base location and the level from the map and passes them
 * to init. init configures log4j only when no logger exists yet, either from a properties file or
 * with a console appender on System.err. level2priority converts levels on Category's 0–4 scale to
 * log4j priorities, both when setting priorities and when reading a level back.
 */
package com.garnetor.debug;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j implementation. Assumes existence of log4j jar file.
 *
 */ 
public class CategoryLog4J implements ICategory 
{
	public static final String DEFAULT_CONFIG_LOCATION = "conf/log4j.config";
    
    private org.apache.log4j.Category impl;
	/**
	 * Pattern for the fallback console: the priority, the last two components of the category
	 * name, then the message.
	 */
	private static final String defaultLayout = "%p: %c{2} - %m\n";

    /**
     * Performs basic log4j initialization.
     * The configuration file is taken from the log4j.configuration property,
     * or DEFAULT_CONFIG_LOCATION if it is not set; a relative path is resolved
     * against wasp.location.
     * 
     * If the configuration file is not found, a console appender writing to
     * System.err is used.
     * 
     * If garnetor.debug.level is set, it is used to set the root log level.
     *
     * @param initParams System properties 
     */
    public static void initialize(Map initParams) 
    {
     String configFilePath = (String)initParams.get("log4j.configuration");
     if(configFilePath == null) {
         configFilePath = DEFAULT_CONFIG_LOCATION;
     }
     //getting home dir and level
     String location = (String)initParams.get("wasp.location");
     // Parsed separately from Category's level; a non-numeric value leaves the root priority
     // untouched.
     String txtLevel = (String) initParams.get("garnetor.debug.level");
     Integer level = null;
     if (txtLevel != null) {
         try {
             level = Integer.valueOf(txtLevel);
         } catch (NumberFormatException e1) {
             // level stays unset
         }
     }
    
     init(location, configFilePath, level);
    }
    
    //checks if log4j is already initialized
    //and initializes it if not 
    public static void init(String location, String configFilePath, Integer level)
    {
        org.apache.log4j.Category root;
        try{
            // Any existing logger counts as proof that log4j is configured, so the configuration
            // is left alone. The finally block still runs after that early return, so a non-null
            // level is applied to the root on every call.
            Enumeration loggers = LogManager.getCurrentLoggers();

            // log4j already initialized
            if(loggers.hasMoreElements()) 
                return;
            
            File configFile=null;
            if (configFilePath != null) {
                // A "file:/..." URL is reduced to its path part; a malformed URL is kept as the
                // raw string.
                if (configFilePath.startsWith("file:/")) {
					try {
						configFilePath = new URL(configFilePath).getFile();
					} catch(MalformedURLException e) {
						// ignore
					}
				}

                File config = new File(configFilePath);
                if(config.isAbsolute()) {
                    configFile = config;
                } else {
                    // A relative path is used only when location names an existing path; for
                    // example, "conf/log4j.config" under "/opt/app" becomes
                    // /opt/app/conf/log4j.config. Otherwise configFile stays null and the console
                    // fallback applies.
                    File confBase = null;
                    if (location != null && location.length()>0)  {
                        confBase = new File(location);
                    }

                    if(confBase != null && confBase.exists()) {
                        configFile = new File(confBase, configFilePath);
                    }
                }
            }

            if(configFile != null && configFile.exists()) {
				// Loads a properties-style log4j configuration from the file's canonical path.
				PropertyConfigurator.configure(configFile.getCanonicalPath());
            }
            else { 
				Layout layout = new PatternLayout(defaultLayout);
                //log to System.err instead of the default System.out
				Appender appender = new ConsoleAppender(layout,"System.err");
                // Resetting first keeps configure from adding this appender next to appenders that
                // already exist.
                BasicConfigurator.resetConfiguration();
				BasicConfigurator.configure(appender);	
            }
            
        }catch(Throwable e){
            e.printStackTrace();
        }finally{
        	if(level != null){
        		root = org.apache.log4j.Category.getRoot();
            	if(root != null){
            		root.setPriority(level2priority(level));
            	}
        	}
        }
    }

    /**
     * Maps 0 (NONE) to FATAL, 1 to ERROR, 2 to WARN, 3 to INFO and 4 to DEBUG. A null level counts
     * as NONE, and any other number, such as 7, falls through to DEBUG.
     */
    private static Priority level2priority(Integer level) {
		int l = ( level != null ) ? level.intValue() : Category.NONE;
		
		switch (l) {
			case Category.NONE:
				return Priority.FATAL;
			case Category.ERROR:
				return Priority.ERROR;
			case Category.WARN:
				return Priority.WARN;
			case Category.INFO:
				return Priority.INFO;
			case Category.DEBUG:
				return Priority.DEBUG;
		}
		return Priority.DEBUG;
	}
	private CategoryLog4J(org.apache.log4j.Category impl){
        this.impl = impl;
    }

    /**
     * log4j's getInstance returns the same category for the same name, so two wrappers created for
     * one name share its priority and appenders.
     */
    public static ICategory getCategory(String name){
        org.apache.log4j.Category c = org.apache.log4j.Category.getInstance(name);
        if(c != null) return new CategoryLog4J(c);
        else return null;
    }

    public synchronized void addAppender(Appender newAppender)
    {
        impl.addAppender(newAppender);
    }
    
    /**
     * Only a failed assertion produces output, at error priority.
     */
    public void assertLog(boolean assertion, String message)
    {
        if (!assertion)
            impl.error(message);
    }
    
    public void callAppenders(LoggingEvent event)
    {
      impl.callAppenders(event);
    }
    
    public void debug(Object message)
    {
      impl.debug(message);
    }
    
    public void debug(String message)
    {
      impl.debug(message);
    }
    
    public void debug(String message, Throwable t)
    {
    	impl.debug(message, t);
    }
    
    public void error(Object message)
    {
      impl.error( message);
    }

    public void error(String message)
    {
      impl.error(message);
    }


    public void error(String message, Throwable t)
    {
      impl.error(message, t);
    }

    public Enumeration getAllAppenders()
    {
      return impl.getAllAppenders();
    }
    
    public Appender getAppender(String name)
    {
      return impl.getAppender(name);
    }
    
    /**
     * Returns the effective priority, taken from the nearest ancestor that has one when this
     * category has none.
     */
    public Priority getChainedPriority()
    {
      return impl.getChainedPriority();
    }
    
    public static Enumeration getCurrentCategories()
    {
      return org.apache.log4j.Category.getCurrentCategories();
    }
    
    public final  String getName()
    {
      return impl.getName();
    }
    
    public final Priority getPriority()
    {
      return impl.getPriority();
    }
    
    public void  info(Object message)
    {
      impl.info( message);
    }
    
    public void  info(String message)
    {
      impl.info(message);
    }
    
    public void  info(String message, Throwable t)
    {
        impl.info(message, t); 
    }
    
    public boolean isDebugEnabled()
    {
      return impl.isDebugEnabled();
    }
    
    public boolean isEnabledFor(Priority priority)
    {
      return impl.isEnabledFor(priority);
    }

    public boolean isInfoEnabled()
    {
      return impl.isInfoEnabled();
    }
    
    public void  l7dlog(Priority priority, String key, Throwable t)
    {
      impl.l7dlog(priority, key, t);
    }
    
    public void  l7dlog(Priority priority, String key,Object[] params,Throwable t)
    {
      impl.l7dlog(priority, key, params, t);
    }
    
    public void  log(Priority priority, String message, Throwable t)
    {
      impl.log(priority, message, t);
    }
    
    public void  log(Priority priority, String message)
    {
      impl.log(priority, message);
    }
    
    public void  log(String callerFQCN, Priority priority, String message, Throwable t) 
    {
      impl.log( callerFQCN,  priority,  message,  t) ;
    }
    
    public synchronized void removeAppender(Appender appender)
    {
      impl.removeAppender( appender);
    }
    
    public synchronized void removeAppender(String name)
    {
      impl.removeAppender( name);
    }

    public synchronized void removeAllAppenders()
    {
      impl.removeAllAppenders();
    }
    
    public void setAdditivity(boolean additive)
    {
      impl.setAdditivity(additive);
    }

    public void setPriority(Priority priority)
    {
      impl.setPriority(priority);
    }
    
    public void setResourceBundle(ResourceBundle bundle)
    {
      impl.setResourceBundle(bundle);
    }
    
    public void  warn(Object message) 
    {
      impl.warn( message);
    }
    
    public void  warn(String message) 
    {
      impl.warn(message);
    }
    
    public void  warn(String message,Throwable t) 
    {
     impl.warn(message, t) ;
    }

	/*
	 * returns the instance debug level
	 */
	public int getDebugLevel() {
		// Counts down from DEBUG to the most verbose level whose priority is not below the
		// effective one. With WARN (30000) in effect, DEBUG (10000) and INFO (20000) are lower, so
		// the result is 2. With FATAL in effect, the loop bound stops it at NONE (0).
		int p = getChainedPriority().toInt();
		int l = Category.DEBUG;
		while (l > Category.NONE && level2priority(new Integer(l)).toInt() < p)
			l--;
		return l;
	}
		
	/*
	 * sets the instance debug level. 
	 */
	public void setDebugLevel(int l) {
		// Sets only this category's own priority; the root and other categories keep theirs.
		setPriority(level2priority(new Integer(l)));
	}

}
