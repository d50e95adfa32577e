package com.ls.example.hello.api;

import java.util.List;

/**
 * NoteServiceImpl implements this and shares it as noteService, backed by the NOTE table.
 */
public interface NoteService {
	void add(String text);

	/** writes the note, then fails: the transaction rolls it back */
	void addThenFail(String text);

	List<String> list();
}
