/*
 * Menu item subtype used by the menu caches; adds no fields.
 */
package com.vs.eva.gaelibrary.user.menu;

import com.eva.base.authentication.MenuItem;

public class GAEApplicationMenu extends MenuItem {
	 
	private static final long serialVersionUID = -770559605064896384L;

}
