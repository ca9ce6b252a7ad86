/*
 * Logging contract for a named category, with each level accepting an Object, a String, or a
 * String with a Throwable.
 */
package com.garnetor.debug;

public interface ICategory { 

	void assertLog(boolean assertion, String message);
	void debug(Object message);
	void debug(String message);
	void debug(String message, Throwable t);
	void error(Object message);
	void error(String message);
	void error(String message, Throwable t);
	String getName();
	void info(Object message);
	void info(String message);
	void info(String message, Throwable t);
	boolean isDebugEnabled();
	boolean isInfoEnabled();
	void warn(Object message);
	void warn(String message);
	void warn(String message, Throwable t);
	/**
	 * The debug level is a plain int that this contract reads and sets without constraining its
	 * range.
	 */
	int getDebugLevel();
	void setDebugLevel(int l);
}
