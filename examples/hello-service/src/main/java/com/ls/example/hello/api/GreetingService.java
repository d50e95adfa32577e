/*
 * Greeting contract that hello.service implements and hello.web calls across modules.
 */
package com.ls.example.hello.api;

public interface GreetingService {
	String greet(String name);
}
