/*
 * One note of the example board. As a ResultContent it can be returned in a result, and its id is
 * filled from the generated key on insert.
 */
package com.telberio.example;

import com.telberio.service.dal.annotation.AutoIncrementPrimaryKey;
import com.telberio.service.framework.idata.ResultContent;
import com.telberio.service.framework.utils.annotation.Transfer;

/**
 * 留言板上的一条留言 (表 example_note)
 */
@Transfer(name = "note")
public class Note extends ResultContent {

	private static final long serialVersionUID = 1L;

	@AutoIncrementPrimaryKey
	public Integer id;
	public String board;
	public String text;

}
