/*
 * Writes messages to standard error as "<level> text", but only when the level is below the shared
 * static maxLevel; with its default of 2, LOG_ERROR (1) prints and LOG_DEBUG (4) does not.
 */
package com.ibm.pvcws.proxy;

public class Logger {
	public static final int LOG_ERROR=1;
	public static final int LOG_DEBUG=4;
	public static int maxLevel = 2;

	public void log(int level, String what) {
		if (level < maxLevel) {
			System.err.println(new StringBuffer()
					.append('<').append(level).append("> ")
					.append(what)
					.toString());
		}
	}

	public void log(int level, String what, Throwable t) {
		if (level < maxLevel) {
			System.err.println(new StringBuffer()
					.append('<').append(level).append("> ")
					.append(what)						
					.append('[').append(t)
					.append(']').toString());
		}
	}

}
