/*
 * Writes each message to System.err as "LEVEL: name - message" when the instance level is at least
 * the message's level. Category reaches it reflectively through the static initialize and
 * getCategory methods. The level is set at construction from the value given, the static Category
 * level, or WARN, and setDebugLevel can change it afterwards.
 */
package com.garnetor.debug;

import java.util.Map;

/**
 * CategoryFake implements our basic logger "CategoryFake"
 * which writes all the traces to stderr.
 * 
 *  
 */
class CategoryFake implements ICategory {

	private String name;
	private int level;
	
	
	/**
	 * Category's fallback path uses this constructor; a null level means Category.defaultLevel.
	 */
	private CategoryFake(String name, Integer level) {
		this.name = name;
		if (level != null) {
			this.level = level.intValue();
		}
		else
			this.level = Category.defaultLevel; 
	}
	
	/**
	 * Reads the static Category level once, so later Category.setDebugLevel calls don't change
	 * this instance.
	 */
	private CategoryFake(String name) {
		this.name = name;
		if (Category.getDebugLevel() != null) {
			this.level = Category.getDebugLevel().intValue(); 
		}
		else
			this.level = Category.defaultLevel; 
	}

	/**
	 * Exists because Category calls initialize(Map) reflectively on whichever class is configured.
	 */
	public static void initialize(Map props) {
		// no need
	}
	
	public static ICategory getCategory(String name, Integer level) {
		return new CategoryFake(name, level);
	}

	public static ICategory getCategory(String name) {
		return new CategoryFake(name);
	}
	
	public void assertLog(boolean assertion, String message) {
		if (!assertion)
			error(message);

	}

	
	/**
	 * String.valueOf turns a null message into "null", so the Object overloads never throw on
	 * null.
	 */
	public void debug(Object message) {
		debug(String.valueOf(message));
	}
	
	public void debug(String message) {
		// For example, at level 3 (INFO) this prints nothing, while info, warn and error still
		// print.
		if (level >= Category.DEBUG)
			System.err.println("DEBUG: " + name + " - " + message);
	}

	public void debug(String message, Throwable t) {
		if (level >= Category.DEBUG) {
			debug(message);
			printThrowable(t);
		}
	}

	
	public void error(Object message) {
		error(String.valueOf(message));
	}
	
	public void error(String message) {
		if (level >= Category.ERROR)
			System.err.println("ERROR: " + name + " - " + message);
	}

	/**
	 * The throwable is printed only when the message is, directly after it.
	 */
	public void error(String message, Throwable t) {
		if (level >= Category.ERROR) {
			error(message);
			printThrowable(t);
		}
	}

	/**
	 * Returns the name of the category
	 * @return java.lang.String
	 */
	public final String getName() {
		return name;
	}



	/**
	 * logs the message at "info" priority
	 * @param message value of message
	 */
	
	public void info(Object message) {
		info(String.valueOf(message));
	}
	
	public void info(String message) {
		if (level >= Category.INFO )
			System.err.println("INFO: " + name + " - " + message);
	}

	public void info(String message, Throwable t) {
		if (level >= Category.INFO) {
			info(message);
			printThrowable(t);
		}
	}


	
	public boolean isDebugEnabled() {
		return (level >= Category.DEBUG);
	}

	
	public boolean isInfoEnabled() {
		return (level >= Category.INFO);
	}

	
	public void warn(Object message) {
		warn(String.valueOf(message));
	}

	
	public void warn(String message) {
		if (level >= Category.WARN)
			System.err.println("WARNING: " + name + " - " + message);
	}
	
	public void warn(String message, Throwable t) {
		if (level >= Category.WARN) {
			warn(message);
			printThrowable(t);
		}
	}
	

	/**
	 * Prints the throwable's message, or "no message", after " EXCEPTION: ", then the stack trace,
	 * which also goes to System.err. A null t prints a notice instead of throwing.
	 */
	private void printThrowable(Throwable t) {
		System.err.print(" EXCEPTION: ");
		if (t != null) {
			String m = t.getMessage();
			if (m == null)
				System.err.println("no message");
			else
				System.err.println(m);
			t.printStackTrace();
		} else System.err.println("Cannot print throwable: t is null");
	}

	public int getDebugLevel() {
		return level;
	}

	public void setDebugLevel(int l) {
		this.level = l;
	}

}
