/*
 * Base for persistence providers over a model type; it records the PersistenceType given to its
 * constructor and returns it from persistenceType, leaving the provider operations to subclasses.
 */
package com.vs.eva.gaelibrary;

import com.eva.base.dal.providers.IPersistenceProvider;
import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.model.BaseModel;

public abstract class AbstractBaseGaeDal<T extends BaseModel> implements IPersistenceProvider<T> {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBaseGaeDal.class);
	
	private PersistenceType type;
	
	public AbstractBaseGaeDal(PersistenceType type) {
		this.type = type;
	}
	
	public PersistenceType persistenceType() {
		return type;
	}
}
