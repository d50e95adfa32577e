/*
 * Maps /notes/add, /notes/fail and /notes/list onto the NoteService shared by hello.service. It
 * returns plain text, so listing after a failed add shows whether that write was rolled back.
 */
package com.ls.example.hello.web;

import com.ls.example.hello.api.NoteService;
import com.ls.pf.base.api.framework.ServiceAutowired;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/** notes kept by hello.service in a transaction */
@Controller
@RequestMapping("/notes")
public class NoteController {
	@ServiceAutowired("noteService")
	private NoteService notes;

	@RequestMapping("/add")
	@ResponseBody
	public String add(@RequestParam("text") String text) {
		notes.add(text);
		return "added " + text;
	}

	@RequestMapping("/fail")
	@ResponseBody
	public String fail(@RequestParam("text") String text) {
		try {
			// Getting to the next line would mean addThenFail returned without throwing.
			notes.addThenFail(text);
			return "not failed";
		} catch (RuntimeException e) {
			// The handler expects the service's exception to arrive wrapped and reads the message
			// from its cause, for example "failed: failed after writing x".
			return "failed: " + e.getCause().getMessage();
		}
	}

	@RequestMapping("/list")
	@ResponseBody
	public String list() {
		return notes.list().toString();
	}
}
