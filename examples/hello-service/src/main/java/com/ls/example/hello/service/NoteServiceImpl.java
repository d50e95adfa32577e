/*
 * Keeps notes in a NOTE table through a JdbcTemplate built from the module's injected DataSource.
 * Both writes run in transactions, so the insert made by addThenFail is rolled back by the
 * exception it throws.
 */
package com.ls.example.hello.service;

import com.ls.example.hello.api.NoteService;
import com.ls.pf.base.api.framework.Service;
import com.ls.pf.base.api.framework.ServiceType;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "noteService", target = ServiceType.APPLICATION)
public class NoteServiceImpl implements NoteService {
	private JdbcTemplate jdbc;

	/**
	 * Must run before any other method, because jdbc stays null until the DataSource is injected.
	 */
	@Autowired
	public void setDataSource(DataSource dataSource) {
		jdbc = new JdbcTemplate(dataSource);
	}

	@Transactional
	public void add(String text) {
		jdbc.update("INSERT INTO NOTE(TEXT) VALUES (?)", text);
	}

	@Transactional
	public void addThenFail(String text) {
		jdbc.update("INSERT INTO NOTE(TEXT) VALUES (?)", text);
		// An unchecked exception, so Spring's default rollback rule applies and the row just
		// inserted is undone.
		throw new IllegalStateException("failed after writing " + text);
	}

	public List<String> list() {
		// Sorted by text, so the order of the list does not depend on the order of insertion.
		return jdbc.queryForList("SELECT TEXT FROM NOTE ORDER BY TEXT", String.class);
	}
}
