/*
 * Spring bean that counts sessions created and destroyed for HelloController to report. Atomic
 * counters keep the counts exact when events arrive on several threads.
 */
package com.ls.example.hello.web;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.springframework.stereotype.Component;

@Component
public class HelloSessionListener implements HttpSessionListener {
	private final AtomicInteger created = new AtomicInteger();
	private final AtomicInteger destroyed = new AtomicInteger();

	public void sessionCreated(HttpSessionEvent se) {
		created.incrementAndGet();
	}

	public void sessionDestroyed(HttpSessionEvent se) {
		destroyed.incrementAndGet();
	}

	public int getCreated() {
		return created.get();
	}

	public int getDestroyed() {
		return destroyed.get();
	}
}
