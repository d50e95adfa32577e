/*
 * Fans each container session event out to the HttpSessionListeners that modules add and remove
 * through the static methods. The list is static, so every instance the container creates shares
 * it, and copy-on-write iteration lets modules register or unregister while events are being
 * delivered.
 */
package com.ls.pf.base.kernel.bootstrap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * 容器端会话监听器: 把会话事件转给各模块注册的HttpSessionListener
 */
public class DelegateSessionListener implements HttpSessionListener {
	private static final List<HttpSessionListener> listeners = new CopyOnWriteArrayList<HttpSessionListener>();

	public static void addDelegateSessionListener(List<HttpSessionListener> sessionListeners) {
		listeners.addAll(sessionListeners);
	}

	public static void removeDelegateSessionListener(List<HttpSessionListener> sessionListeners) {
		listeners.removeAll(sessionListeners);
	}

	public void sessionCreated(HttpSessionEvent se) {
		// Listeners are called in the order they were added; an exception from one stops delivery
		// to the rest.
		for (HttpSessionListener listener : listeners) {
			listener.sessionCreated(se);
		}
	}

	public void sessionDestroyed(HttpSessionEvent se) {
		for (HttpSessionListener listener : listeners) {
			listener.sessionDestroyed(se);
		}
	}
}
