/*
 * Keeps an indentation string per instance and prefixes it to every message passed to the wrapped
 * Category, so nested calls appear as indented blocks. enter and enterInfo log "msg {" and add two
 * spaces, while leave and leaveInfo remove two and log "}". The indentation changes only when the
 * wrapped Category reports the matching level as enabled.
 */
package com.garnetor.debug;

/*
 * Wraps a Category and prefixes every message with the current indentation.
 * enter and enterInfo log "msg {" and indent further; leave and leaveInfo
 * remove one level of indentation and log "}".
 */


public class IndentCategory {
	Category impl;
	public IndentCategory(Category impl) {
		this.impl = impl;
	}
	public void debug(String message) {
		impl.debug(space + message);
	}
	public void debug(String message, Throwable t) {
		impl.debug(space + message, t);
	}
	public void error(String message) {
		impl.error(space + message);
	}
	public void error(String message, Throwable t) {
		impl.error(space + message, t);
	}
	public void info(String message) {
		impl.info(space + message);
	}
	public void info(String message, Throwable t) {
		impl.info(space + message, t);
	}
	public void warn(String message) {
		impl.warn(space + message);
	}
	public void warn(String message, Throwable t) {
		impl.warn(space + message, t);
	}
	/**
	 * For example, enter("a") then enter("b") logs "a {" and "  b {", and later messages carry
	 * four spaces.
	 */
	public void enter(String msg) {
            if (impl.isDebugEnabled())
                synchronized (this) {
                    debug (msg + " {");
                    space += "  ";
                }
        }
	public void enterInfo(String msg) {
            if (impl.isInfoEnabled())
                synchronized (this) {
                    info (msg + " {");
                    space += "  ";
                }
        }
	public void leave() {
            if (impl.isDebugEnabled())
                synchronized (this) {
                    try {
                        // substring(2) throws on a string shorter than two characters; that
                        // exception is caught, so leaving without a matching enter keeps the
                        // current indentation.
                        space = space.substring(2);
                    } catch (Exception e) {
			// already not indented
                    }
                    debug ("}");
		}
	}
	public void leaveInfo() {
            if (impl.isInfoEnabled())
                synchronized (this) {
                    try {
                        space = space.substring(2);
                    } catch (Exception e) {
			// already not indented
                    }
                    info ("}");
		}
	}
	public boolean isDebugEnabled() {
		return impl.isDebugEnabled ();
	}
	
	
	/**
	 * Read by every log method of this instance; enter and leave change it only inside blocks
	 * synchronized on this instance.
	 */
	private String space = "";
}
