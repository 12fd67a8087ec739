package com.vs.eva.gaelibrary.authentication;

import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.logic.ConfigToDBLoader;
import com.vs.eva.gaelibrary.user.menu.GAEApplicationMenu;

import java.util.Map;
import java.util.Set;

/**
 * Ties GAEApplicationMenu entries keyed by String into ConfigToDBLoader, with saveToDB left empty
 * so this class writes no menu to the store.
 */
public class MenuToDBLoader extends ConfigToDBLoader<String, GAEApplicationMenu> {

	/**
	 * The logger is named after ConfigToDBLoader, so its output appears under that class's name.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigToDBLoader.class);

	public MenuToDBLoader(Set<Map.Entry<String, GAEApplicationMenu>> loader) {
		super(loader);
	}

	@Override
	protected void saveToDB(GAEApplicationMenu value) {
	}

}
