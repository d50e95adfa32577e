package com.ls.pf.base.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Test;

/** The start: module contexts, module config, console commands, and a clean stop. */
public class StartIT extends PlatformTest {
	/** runs before PlatformTest's stop, which then has nothing left to do */
	@AfterClass
	public static void stopsWithoutErrors() throws Exception {
		// Stopping here puts the shutdown log into the output. The failure message shows its last
		// 3000 characters.
		String output = platform.stop();
		assertTrue(output.substring(Math.max(0, output.length() - 3000)), output.contains("stop BundleContext context"));
		// Only output after the stop marker is checked for exceptions.
		String afterStop = output.substring(output.indexOf("stop BundleContext context"));
		assertFalse(afterStop, afterStop.contains("Exception"));
	}

	@Test
	public void bothModulesRunWithTheirContexts() throws Exception {
		// hello.web is not started by config.ini: its config.xml says autostart
		String ss = platform.console("ss");
		assertTrue(ss, Pattern.compile("ACTIVE\\s+hello\\.web_1\\.0\\.0").matcher(ss).find());
		// The bundle id is captured so lsbs can also be tried by id.
		Matcher service = Pattern.compile("(\\d+)\\s+ACTIVE\\s+hello\\.service_1\\.0\\.0").matcher(ss);
		assertTrue(ss, service.find());

		String web = platform.console("lsbs hello.web");
		assertTrue(web, web.contains("========helloController\tclass com.ls.example.hello.web.HelloController"));
		assertTrue(web, web.contains("========locateServiceFactory\tclass com.ls.pf.base.framework.LocateServiceFactory"));
		assertTrue(web, web.contains("========viewResolver"));
		// by bundle id; an application module gets no web definitions
		String app = platform.console("lsbs " + service.group(1));
		assertTrue(app, app.contains("========greetingServiceImpl\tclass com.ls.example.hello.service.GreetingServiceImpl"));
		assertFalse(app, app.contains("viewResolver"));
	}

	@Test
	public void grepKeepsOnlyMatchingLines() throws Exception {
		// the platform's own log shares the terminal: only the command's lines count
		String out = platform.console("grep Controller lsbs hello.web");
		List<String> beans = new ArrayList<String>();
		// Lines may end with \r\n or \n.
		for (String line : out.split("\r?\n")) {
			// Bean lines are told apart by this label, which the platform's own log lines lack.
			if (line.contains("Spring Beans(id class)")) {
				beans.add(line);
			}
		}
		// Exactly two bean lines must survive the grep, and both must name a Controller.
		assertEquals(out, 2, beans.size());
		assertTrue(out, beans.get(0).contains("Controller") && beans.get(1).contains("Controller"));
	}

	@Test
	public void configurationIsReadBelowTheWebappRoot() throws Exception {
		assertTrue(platform.body("/hello/settings").contains("title=Hello from applicationconfig.properties"));
	}
}
