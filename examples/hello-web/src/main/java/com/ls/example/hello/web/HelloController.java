package com.ls.example.hello.web;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class HelloController {
	@RequestMapping("/greet")
	@ResponseBody
	public String greet(@RequestParam(value = "name", defaultValue = "world") String name) {
		return "hello " + name;
	}

	/** rendered by views/hello.jsp through the framework's view resolver */
	@RequestMapping("/page")
	public String page(@RequestParam(value = "name", defaultValue = "world") String name, Model model) {
		model.addAttribute("message", "hello " + name);
		return "views/hello";
	}
}
