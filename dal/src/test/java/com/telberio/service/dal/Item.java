/*
 * Row of dal_item for the tests; insert writes the generated id into the annotated field.
 */
package com.telberio.service.dal;

import com.telberio.service.dal.annotation.AutoIncrementPrimaryKey;

public class Item {

	@AutoIncrementPrimaryKey
	public Integer id;
	public String name;

	public Item() {
	}

	public Item(String name) {
		this.name = name;
	}

}
