/*
 * Mapper for notes: inserts one, and lists a board's notes one page at a time.
 */
package com.telberio.example;

import java.util.List;

import org.apache.ibatis.session.RowBounds;

public interface NoteMapper {

	int insert(Note note);

	List<Note> list(String board, RowBounds rowBounds);

}
