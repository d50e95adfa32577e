/*
 * Creates an SLF4J logger for a class while that class's own loader is the thread context loader,
 * then puts the caller's loader back.
 */
package org.eclipse.gemini.blueprint.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {

	public static Logger createLogger(final Class<?> logName) {

		// Under a security manager, changing the context loader needs privileges, so the work runs
		// inside doPrivileged.
		if (System.getSecurityManager() != null) {
			return AccessController.doPrivileged(new PrivilegedAction<Logger>() {
				public Logger run() {
					return doCreateLogger(logName);
				}
			});
		}
		return doCreateLogger(logName);
	}

	private static Logger doCreateLogger(Class<?> logName) {
		Logger logger = null;
		ClassLoader ccl = Thread.currentThread().getContextClassLoader();
		// create the logger with the class's own loader as context loader
		Thread.currentThread().setContextClassLoader(logName.getClassLoader());
		try {
			logger = LoggerFactory.getLogger(logName);
		} catch (Throwable th) {
			// failure yields a null logger
		} finally {
			// Restoring in finally keeps the caller's context loader even when logger creation
			// throws.
			Thread.currentThread().setContextClassLoader(ccl);
		}
		return logger;
	}
}
