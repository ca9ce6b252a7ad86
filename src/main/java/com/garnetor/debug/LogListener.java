/*
 * Callback contract that receives each log record as priority, category name, message and
 * throwable.
 */
package com.garnetor.debug;

/**
 *  
 * Logging Listener 
 */
public interface LogListener { 
	
	public void handleLog(int priority, String categoryName, String msg, Throwable t) ;
}
