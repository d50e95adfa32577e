/*
 * Integration tests that send HTTP requests under /hello and console commands through the shared
 * platform helper, then check status codes, bodies and response headers. Tests that stop a bundle
 * start it again and poll until /hello/greet answers 200, so later tests still find the module
 * served. The helpers counts and completed pull numbers out of a body or a header.
 */
package com.ls.pf.base.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** hello.web served through the HttpService. */
public class WebIT extends PlatformTest {
	@Test
	public void staticResourcesFromTheWebRoot() throws Exception {
		Platform.Response js = platform.get("/hello/app.js");
		assertEquals(200, js.status);
		assertTrue(js.body.contains("document.title"));
		assertEquals("text/css", platform.get("/hello/app.css").headers.get("Content-Type").get(0));
		assertEquals(404, platform.status("/hello/missing.js"));
	}

	@Test
	public void jspWithATagLibraryOfAnotherBundle() throws Exception {
		String page = platform.body("/hello/index.jsp");
		assertTrue(page, page.contains("<li>item 1</li><li>item 2</li><li>item 3</li>"));
		assertEquals(404, platform.status("/hello/missing.jsp"));
	}

	@Test
	public void controllerViewRendersAJspOfTheModule() throws Exception {
		String page = platform.body("/hello/page?name=ann");
		assertTrue(page, page.contains("message: Hello, ann!"));
		assertEquals(404, platform.status("/hello/missing"));
	}

	@Test
	public void customServletFindsAModuleBean() throws Exception {
		assertEquals("Hi from the servlet: Hello from applicationconfig.properties", platform.body("/hello/servlet/hello"));
	}

	@Test
	public void filtersRunInOrderOnMatchingPathsInitialisedOnce() throws Exception {
		// The first response is discarded; the second must still show #1 for each filter, so a
		// filter initialised per request would fail here.
		platform.get("/hello/index.jsp");
		assertEquals(Arrays.asList("module#1", "jsp#1"), platform.get("/hello/index.jsp").headers.get("X-Filter-Chain"));
		Platform.Response greet = platform.get("/hello/greet");
		// /hello/greet matches only the module filter, not the JSP one.
		assertEquals(Arrays.asList("module#1"), greet.headers.get("X-Filter-Chain"));
		assertTrue(greet.body.startsWith("Hello, world!"));
	}

	@Test
	public void sessionListenerHearsCreateAndInvalidate() throws Exception {
		// from no session (a JSP may have made one)
		int[] before = counts(platform.body("/hello/sessions?action=invalidate"));
		int[] created = counts(platform.body("/hello/sessions?action=create"));
		assertEquals(before[0] + 1, created[0]);
		int[] destroyed = counts(platform.body("/hello/sessions?action=invalidate"));
		assertEquals(before[1] + 1, destroyed[1]);
	}

	@Test
	public void moduleComesBackWithTheHttpServiceAndHearsEachSessionOnce() throws Exception {
		// Without the servlet bridge the module's paths answer 404; after restart awaitStatus
		// polls until the module has registered again.
		platform.console("stop org.eclipse.equinox.http.servletbridge");
		assertEquals(404, platform.status("/hello/greet"));
		platform.console("start org.eclipse.equinox.http.servletbridge");
		assertEquals(200, platform.awaitStatus("/hello/greet", 200));
		// Rerun after the restart, each create and invalidate must add exactly one, so a listener
		// registered twice would fail.
		sessionListenerHearsCreateAndInvalidate();
	}

	/**
	 * Drops lowercase letters and '=', so a body such as created=3 destroyed=1 becomes "3 1" and
	 * gives {3, 1}.
	 */
	private static int[] counts(String body) {
		String[] parts = body.replaceAll("[a-z=]", "").trim().split(" ");
		return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
	}

	@Test
	public void interceptorOfAnotherModule() throws Exception {
		Platform.Response first = platform.get("/hello/page");
		assertTrue(first.body, first.body.contains("audited by: hello.service"));
		int completed = completed(first);
		// afterCompletion may end just after the client has the page
		int later = completed;
		// Up to 20 requests, with a 50 ms sleep after each, stopping once the completed count
		// rises.
		for (int i = 0; i < 20 && later == completed; i++, Thread.sleep(50)) {
			later = completed(platform.get("/hello/greet"));
		}
		assertTrue(later > completed);
	}

	private static int completed(Platform.Response response) {
		// A header value of pre;completed=4 gives 4.
		return Integer.parseInt(response.headers.get("X-Audit").get(0).replace("pre;completed=", ""));
	}

	@Test
	public void placeholdersFromBothFilesWithDecodedValue() throws Exception {
		String settings = platform.body("/hello/settings");
		assertTrue(settings, settings.contains("title=Hello from applicationconfig.properties\nplatform=pf-base platform\nsecret=s3cret from {3DES}"));
	}

	@Test
	public void securityPathsRegisteredUnderBeanAtBundle() throws Exception {
		String security = platform.body("/hello/security");
		assertTrue(security, security.contains("hello.web /hello [/greet]\n[helloSecurity@hello.web]"));
	}

	@Test
	public void stoppedModuleIsUnregistered() throws Exception {
		// The finally block starts the module again even when an assertion fails, so other tests
		// are not left without it.
		platform.console("stop hello.web");
		try {
			Platform.Response greet = platform.get("/hello/greet");
			assertEquals(404, greet.status);
			// No header means the module's filters went away with its servlets.
			assertNull(greet.headers.get("X-Filter-Chain"));
			assertEquals(404, platform.status("/hello/app.js"));
			assertEquals(404, platform.status("/hello/index.jsp"));
		} finally {
			platform.console("start hello.web");
		}
		assertEquals(200, platform.awaitStatus("/hello/greet", 200));
	}
}
