/*
 * Integration tests against the running platform, shared by all tests of the class through
 * PlatformTest. They read the OSGi console and the HTTP answers of the hello modules, and one test
 * stops and starts hello.service.
 */
package com.ls.pf.base.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Services between hello.service and hello.web, lookups and transactions. */
public class ServicesIT extends PlatformTest {
	@Test
	public void applicationServiceIsExported() throws Exception {
		// The services command filtered by servName is expected to list the interface with its
		// servName and servBundle properties.
		String services = platform.console("services (servName=greetingService)");
		assertTrue(services, services.contains("{com.ls.example.hello.api.GreetingService}={servName=greetingService, servBundle=hello.service"));
	}

	@Test
	public void importedServiceAnswersFromTheRequest() throws Exception {
		assertTrue(platform.body("/hello/greet?name=bob").startsWith("Hello, bob! (instance "));
	}

	@Test
	public void injectionOfInjectAndOfALocalBean() throws Exception {
		// @Inject and @ServiceAutowired("helloSettings") hold the same bean of the module
		assertTrue(platform.body("/hello/settings").contains("local bean=true"));
	}

	@Test
	public void proxyFindsTheRestartedProvider() throws Exception {
		// After hello.service stops and starts, the same request must still answer, with a
		// different instance part in the text.
		String before = platform.body("/hello/greet?name=a");
		platform.console("stop hello.service");
		platform.console("start hello.service");
		String after = platform.body("/hello/greet?name=a");
		assertTrue(after, after.startsWith("Hello, a! (instance "));
		assertNotEquals(before, after);
	}

	@Test
	public void lookupsOfAnotherModule() throws Exception {
		String lookup = "/hello/lookup?bundle=hello.service&bean=greetingServiceImpl";
		assertEquals("com.ls.example.hello.service.GreetingServiceImpl", platform.body(lookup));
		assertTrue(platform.body(lookup + "&method=greet&arg=x").startsWith("Hello, x!"));
		assertTrue(platform.body("/hello/lookup/type?name=y").startsWith("Hello, y!"));
		// The same messages LocateServiceFactoryTest expects from InvokeBundleBean, prefixed with
		// error:.
		assertEquals("error: not find:nope,x", platform.body("/hello/lookup?bundle=nope&bean=x&method=greet"));
		assertEquals("error: invoke error not find method nope", platform.body(lookup + "&method=nope"));
		assertEquals("error: No bean named 'nope' available", platform.body("/hello/lookup?bundle=hello.service&bean=nope"));
	}

	@Test
	public void transactionsCommitAndRollBack() throws Exception {
		assertEquals("added kept", platform.body("/hello/notes/add?text=kept"));
		// The fail request writes its note and then fails; the list is expected to keep only the
		// committed note.
		assertEquals("failed: failed after writing dropped", platform.body("/hello/notes/fail?text=dropped"));
		String notes = platform.body("/hello/notes/list");
		assertTrue(notes, notes.contains("kept"));
		assertTrue(notes, !notes.contains("dropped"));
	}
}
