/*
 * Test mapper over dal_item. missing has no statement in any config, and label returns a constant
 * that the reload test edits.
 */
package com.telberio.service.dal;

import com.telberio.service.dal.annotation.Flush;

import java.util.List;

import org.apache.ibatis.session.RowBounds;

public interface ItemMapper {

	int insert(Item item);

	@Flush
	int insertName(String name);

	int count();

	List<Item> list(RowBounds rowBounds);

	String label();

	String missing();

}
