package com.ls.example.hello.service;

import com.ls.example.hello.api.GreetingService;
import com.ls.pf.base.api.framework.Service;
import com.ls.pf.base.api.framework.ServiceType;

/**
 * Target APPLICATION shares this bean with other modules as greetingService.
 */
@Service(value = "greetingService", target = ServiceType.APPLICATION)
public class GreetingServiceImpl implements GreetingService {
	/** the answer names this instance, so a restarted module's new instance can be told apart */
	public String greet(String name) {
		return "Hello, " + name + "! (instance " + System.identityHashCode(this) + ")";
	}
}
