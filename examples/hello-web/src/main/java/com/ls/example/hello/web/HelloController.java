/*
 * Demo controller that exercises each way a module reaches beans. It uses a cross-module service
 * proxy, a local bean by name, @Inject and @Autowired fields, and static LocateServiceFactory
 * lookups by bundle or by type. Most endpoints return plain text; /page returns a view name.
 * /sessions drives the counters kept by HelloSessionListener.
 */
package com.ls.example.hello.web;

import com.ls.example.hello.api.GreetingService;
import com.ls.pf.base.api.framework.Inject;
import com.ls.pf.base.api.framework.ServiceAutowired;
import com.ls.pf.base.framework.LocateServiceFactory;
import com.ls.pf.base.framework.config.SecurityConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class HelloController {
	/** a service of hello.service: a lazy proxy */
	@ServiceAutowired("greetingService")
	private GreetingService greetingService;

	/** a bean of this module: the bean itself */
	@ServiceAutowired("helloSettings")
	private HelloSettings localSettings;

	@Inject
	private HelloSettings settings;

	@Autowired
	private HelloSessionListener sessions;

	@RequestMapping("/greet")
	@ResponseBody
	public String greet(@RequestParam(value = "name", defaultValue = "world") String name) {
		// Each call goes through the service proxy, so the instance number in the reply shows
		// which provider instance answered.
		return greetingService.greet(name);
	}

	/** rendered by views/hello.jsp through the framework's view resolver */
	@RequestMapping("/page")
	public String page(@RequestParam(value = "name", defaultValue = "world") String name, Model model) {
		model.addAttribute("message", greetingService.greet(name));
		// Without @ResponseBody the returned string is a view name, and the greeting reaches the
		// page through the model.
		return "views/hello";
	}

	@RequestMapping("/settings")
	@ResponseBody
	public String settings() {
		// A reference comparison: it prints true only when the @ServiceAutowired field and the
		// @Inject field hold the same object.
		return "title=" + settings.getTitle() + "\nplatform=" + settings.getPlatform() + "\nsecret=" + settings.getSecret()
				+ "\nlocal bean=" + (localSettings == settings);
	}

	@RequestMapping("/security")
	@ResponseBody
	public String security() {
		StringBuilder sb = new StringBuilder();
		// Prints one line per registered SecurityConfig with its bundle name, context path and
		// unprotected path, and then the map's keys.
		for (SecurityConfig config : SecurityConfig.getRegisterMap().values()) {
			sb.append(config.getBundleName()).append(' ').append(config.getBundleContextPath()).append(' ').append(config.getUnprotectedPath()).append('\n');
		}
		return sb.toString() + SecurityConfig.getRegisterMap().keySet();
	}

	/** another module's bean by bundle and bean name, or the result of one of its methods */
	@RequestMapping("/lookup")
	@ResponseBody
	public String lookup(@RequestParam("bundle") String bundle, @RequestParam("bean") String bean,
			@RequestParam(value = "method", required = false) String method, @RequestParam(value = "arg", required = false) String arg) {
		try {
			// With no method, the reply is only the class name of the bean found, or "null". With
			// a method, it is invoked with arg as its single argument, or with a null argument
			// array when arg is absent.
			if (method == null) {
				Object found = LocateServiceFactory.getBundleBean(bundle, bean);
				return found == null ? "null" : found.getClass().getName();
			}
			return String.valueOf(LocateServiceFactory.InvokeBundleBean(bundle, bean, method, arg == null ? null : new Object[] { arg }));
		} catch (RuntimeException e) {
			// Runtime failures of the lookup or the call are reported in the body instead of as an
			// error response.
			return "error: " + e.getMessage();
		}
	}

	/** a bean looked up by type and name from a class of this module */
	@RequestMapping("/lookup/type")
	@ResponseBody
	public String lookupByType(@RequestParam(value = "name", defaultValue = "world") String name) {
		// Resolves greetingService through this module's class instead of naming a bundle.
		return LocateServiceFactory.getBean(HelloController.class, GreetingService.class, "greetingService").greet(name);
	}

	@RequestMapping("/sessions")
	@ResponseBody
	public String sessions(HttpServletRequest request, @RequestParam(value = "action", required = false) String action) {
		// The create action forces a session, which the container reports to listeners, and
		// invalidate ends the current session if there is one. Any other action only reads the
		// counters.
		if ("create".equals(action)) {
			request.getSession(true);
		} else if ("invalidate".equals(action)) {
			HttpSession session = request.getSession(false);
			if (session != null) {
				session.invalidate();
			}
		}
		return "created=" + sessions.getCreated() + " destroyed=" + sessions.getDestroyed();
	}
}
