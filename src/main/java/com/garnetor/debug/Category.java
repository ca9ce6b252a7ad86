/*
 * Gives each named caller a log object that first notifies the registered listeners and then
 * forwards the message to a backend class named in a property map. The backend class must expose
 * static initialize(Map) and getCategory(String) methods, and it is reached only by reflection.
 * The backend class name, the level, the properties and the listener list are static, so every
 * instance shares them. Each instance keeps its own cached backend, which it rebuilds whenever the
 * shared class name changes.
 */
package com.garnetor.debug;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Category holds the methods that can be used to write to the log. It delegates
 * to an ICategory implementation chosen by the garnetor.debug.logger property.
 * CategoryFake, the default, writes all the traces to stderr.
 *
 */
public class Category {

	/**
	 * Levels rise with verbosity: a backend at some level shows messages of that level and of
	 * every lower number, so WARN (2) shows warnings and errors.
	 */
	public static final int DEBUG = 4;
	public static final int INFO = 3;
	public static final int WARN = 2;
	public static final int ERROR = 1;
	public static final int NONE = 0;

	/**
	 * Holds the map last passed to initialize or setProperties, and getProperties returns it
	 * unchanged.
	 */
	private static Map properties;
	/**
	 * Every instance shares this name and compares it with its own localCategoryClassName to
	 * notice that the backend has changed.
	 */
	private static String categoryClassName;
	/**
	 * Stays null until garnetor.debug.level parses as an integer or setDebugLevel runs;
	 * CategoryFake then uses defaultLevel.
	 */
	private static Integer level = null;
	public static final int defaultLevel = WARN;

	private ICategory categoryImpl;
	private String localCategoryClassName;
	private String name;
	private boolean fireUserEvent = false;

	private static final String DEFAULT_CATEGORY_CLASSNAME = "com.garnetor.debug.CategoryFake";
	private static final String LOG4J_CATEGORY_CLASSNAME = "com.garnetor.debug.CategoryLog4J";

	/**
	 * Shared by every Category instance; each listener is notified before the backend writes.
	 */
	static List  logListeners = new ArrayList();

	static {
		// Runs once, when the class loads, with the System properties, so getCategory works
		// without an explicit initialize call.
		initialize();
	}

	/*
	 * If the logger class is not found, the default logger is used.
	 */
	public static void initialize(Map props) {
		properties = props;

		// A non-numeric value leaves level unchanged instead of clearing it.
		String txtLevel = (String) props.get("garnetor.debug.level");
		if (txtLevel != null) {
			try {
				level = Integer.valueOf(txtLevel);
			} catch (NumberFormatException e1) {
				// keep the previous level
			}
		}

		// "log4j" is a shorthand, and any other non-null value is taken as a fully qualified class
		// name.
		String txtLogger = (String) props.get("garnetor.debug.logger");
		if (txtLogger == null) {
			categoryClassName = DEFAULT_CATEGORY_CLASSNAME;
		} else if ("log4j".equals(txtLogger)) {
			categoryClassName = LOG4J_CATEGORY_CLASSNAME;
		} else {
			categoryClassName = txtLogger;
		}
		// Calls the backend's static initialize(Map) reflectively. Only a missing class reverts to
		// the default name; any other failure keeps the configured name, and getImplementation
		// then decides whether the class can be used.
		try {
			Class<?> clazz = Class.forName(categoryClassName);
			Method m = clazz.getMethod("initialize", Map.class);
			m.invoke(null, props);
		} catch (ClassNotFoundException e) {
			categoryClassName = DEFAULT_CATEGORY_CLASSNAME;
		}catch (Exception e) {
			
		}
	}

	public static void destroy() {
		// Clears only the listeners; the backend, level and properties stay as they are.
		logListeners.clear();
	}
	
	public static void initialize() {
		initialize(System.getProperties());
	}

	private Category(String name) {
		this.name = name;
	}

	/**
	 * Returns the cached backend unless categoryClassName has changed since it was built, so a
	 * later initialize with another logger also reaches existing instances. If the reflective
	 * getCategory call fails, it resets the shared class name to CategoryFake for all instances
	 * and builds a CategoryFake with the current static level.
	 */
	private ICategory getImplementation() {
		if ((categoryImpl != null)
				&& (categoryClassName.equals(localCategoryClassName)))
			return categoryImpl;

		if (categoryClassName == null)
			throw new IllegalStateException();

		try {
			Class<?> clazz = Class.forName(categoryClassName);
			Method method = clazz.getMethod("getCategory", String.class);
			categoryImpl = (ICategory) method.invoke(null,
					new String[] { name });

			localCategoryClassName = new String(categoryClassName);

		} catch (Exception e) {
			//the configured logger can't be used, 
			//use default class 
			categoryClassName = DEFAULT_CATEGORY_CLASSNAME;
			localCategoryClassName = DEFAULT_CATEGORY_CLASSNAME;
			categoryImpl = CategoryFake.getCategory(name, level);
		}
		return categoryImpl;
	}

	public static Category getCategory(String name) {
		return new Category(name);
	}
	
	public static Integer getDebugLevel() {
		return level;
	}
	
	public static void setDebugLevel(int l) {
		level = new Integer(l);
	}
	
	public void assertLog(boolean assertion, String message) {
		if (!assertion)
			callLogListeners(ERROR, message, null);
		getImplementation().assertLog(assertion, message);
	}

	/**
	 * A null message skips the listeners but is still passed to the backend; the String overloads
	 * pass even a null message to the listeners.
	 */
	public void debug(Object message) {
		if (message != null)
			callLogListeners(DEBUG, message.toString(), null);
		getImplementation().debug(message);
	}

	public void debug(String message) {
		callLogListeners(DEBUG, message, null);
		getImplementation().debug(message);
	}

	public void debug(String message, Throwable t) {
		callLogListeners(DEBUG, message, t);
		getImplementation().debug(message, t);
	}

	public void error(Object message) {
		if (message != null)
			callLogListeners(ERROR, message.toString(), null);
		getImplementation().error(message);

	}

	public void error(String message) {
		callLogListeners(ERROR, message, null);
		getImplementation().error(message);

	}

	public void error(String message, Throwable t) {
		callLogListeners(ERROR, message, t);
		getImplementation().error(message, t);

	}

	public final String getName() {
		return getImplementation().getName();
	}

	public void info(Object message) {

		if (message != null)
			callLogListeners(INFO, message.toString(), null);
		getImplementation().info(message);

	}

	public void info(String message) {
		callLogListeners(INFO, message, null);
		getImplementation().info(message);

	}

	public void info(String message, Throwable t) {
		callLogListeners(INFO, message, t);
		getImplementation().info(message, t);

	}

	public boolean isDebugEnabled() {
		return getImplementation().isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return getImplementation().isInfoEnabled();
	}

	public void warn(Object message) {
		if (message != null)
			callLogListeners(WARN, message.toString(), null);
		getImplementation().warn(message);

	}

	public void warn(String message) {
		callLogListeners(WARN, message, null);
		getImplementation().warn(message);

	}

	public void warn(String message, Throwable t) {
		callLogListeners(WARN, message, t);
		getImplementation().warn(message, t);

	}
	
	public void todo(String message) {
        
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter( sw );
        new Exception().printStackTrace(pw);
        
        // the line after Category.todo in the stack trace is the caller
        BufferedReader br = new BufferedReader( new StringReader(sw.toString()) );
        String line = null;
        try {
	        while ((line = br.readLine()) != null) {
	            if (line.indexOf("Category.todo") == -1)
	                continue;
	            line = br.readLine();
	            break;
	        }
        } catch (Exception e) {
        	//Silent
        }
        getImplementation().error("TODO: " + message + (line != null ? "  " + line.trim() : ""));
	}

	public static Map getProperties() {
		return properties;
	}

	/**
	 * Replaces only the stored map; unlike initialize it does not re-read the level or the
	 * backend.
	 */
	public static void setProperties(Properties properties) {
		Category.properties = properties;
	}

	/**
	 * A null listener is ignored, and adding the same listener twice makes it get each message
	 * twice.
	 */
	public static void addLogListener(final LogListener listener) {
         
		if ( listener == null) {
			return;
		}
		
		logListeners.add(listener);

	}

	/**
	 * Returns the shared list itself, so changes to it affect notification.
	 */
	public static List getLogListener() {
		return logListeners;
	}

	/**
	 * List.remove drops only the first matching registration.
	 */
	public static boolean removeLogListener(LogListener listener) {
		if ( listener == null) {
			return false;
		}
		return logListeners.remove(listener);
	}

	private void callLogListeners(int priority, String message, Throwable t) {

		// Iterates over a snapshot, so a listener can add or remove listeners while it is being
		// notified.
		Iterator iterator = new ArrayList(logListeners).iterator();

		while (iterator.hasNext()) {

			LogListener listener = (LogListener) iterator.next();

			try {

				// A CategoryListener also receives this instance's fireUserEvent flag, and only
				// its handle method is called, not handleLog.
				if(listener instanceof CategoryListener) {
					((CategoryListener)listener).handle(fireUserEvent,priority, name, message, t);
					continue;
				}
				
				listener.handleLog(priority, name, message, t);

			} catch (Exception e) {
				// A failing listener is printed to stderr, and the remaining listeners and the
				// backend write still run.
				e.printStackTrace();
			}

		}

	}

	public int getInstanceDebugLevel() {
		
		return getImplementation().getDebugLevel();
	}

	/**
	 * Changes only this instance's backend, not the static level that new backends start from.
	 */
	public void setInstanceDebugLevel(int l) {
		getImplementation().setDebugLevel(l);
	}

	public void setFireUserEvent(boolean fireUserEvent) {
		this.fireUserEvent = fireUserEvent;
	}

	public boolean isFireUserEvent() {
		return fireUserEvent;
	}

}
