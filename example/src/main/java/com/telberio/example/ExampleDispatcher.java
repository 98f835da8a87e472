/*
 * Adds nothing to ServletDispatcher beyond a serialVersionUID.
 */
package com.telberio.example;

import com.telberio.service.framework.servlet.ServletDispatcher;

public class ExampleDispatcher extends ServletDispatcher {

	private static final long serialVersionUID = 1L;

}
