/*
 * Holds one shared CfgData, null until other code assigns it.
 */
package com.telberio.service.framework.cfg;

import com.telberio.tools.cfg.CfgData;

public class Cfg {

	public static CfgData msg = null;
}
