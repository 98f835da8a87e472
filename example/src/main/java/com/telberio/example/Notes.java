/*
 * Service for notes. When text is given, it inserts and commits a note on the board. It then
 * returns one page of that board's notes as the success content. The DAL is closed in finally on
 * every path.
 */
package com.telberio.example;

import com.telberio.service.dal.DAL;
import com.telberio.service.dal.DALFactory;
import com.telberio.service.framework.basic.Service;
import com.telberio.service.framework.idata.Result;
import com.telberio.service.framework.idata.ResultContentList;
import com.telberio.service.framework.idata.StatusCode;

import org.apache.ibatis.session.RowBounds;

/**
 * cmd=notes: 写入留言 (有 text 时), 返回留言板的一页留言
 */
public class Notes extends Service<NotesCmd> {

	@Override
	protected Result verify(NotesCmd cmd) {
		return null;
	}

	@Override
	protected Result execute(NotesCmd cmd) {
		DAL dal = DALFactory.createDAL();
		try {
			NoteMapper mapper = dal.getMapper(NoteMapper.class);
			if (cmd.text != null) {
				Note note = new Note();
				note.board = cmd.board;
				note.text = cmd.text;
				mapper.insert(note);
				// Committed before listing, so the insert is kept even if the list query fails and
				// close rolls back.
				dal.commit();
			}
			ResultContentList notes = new ResultContentList();
			// page is 1-based: page 3 with size 10 gives RowBounds(20, 10), which is rows 21 to
			// 30.
			for (Note note : mapper.list(cmd.board, new RowBounds((cmd.page - 1) * cmd.size, cmd.size))) {
				notes.addContent(note);
			}
			Result r = StatusCode.SUCCESS();
			r.setContent(notes);
			return r;
		}
		finally {
			dal.close();
		}
	}

}
