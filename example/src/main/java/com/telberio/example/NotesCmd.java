/*
 * Request command with a required board, optional text, and paging fields that default to page 1
 * and size 10.
 */
package com.telberio.example;

import com.telberio.service.framework.idata.Cmd;
import com.telberio.service.framework.utils.annotation.NotNull;

public class NotesCmd extends Cmd {

	@NotNull
	String board;
	// 有 text 时先写入一条留言
	String text;
	int page = 1;
	int size = 10;

}
