/*
 * Log listener whose extra callback also takes a flag for firing a user event.
 */
package com.garnetor.debug;

public interface CategoryListener extends LogListener { 

	public void handle(boolean fireUserEvent,int priority, String categoryName, String msg, Throwable t);
	
}
