// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the business logic of one model: a save or update writes through the DB provider, then through
// the provider of each of getOtherPersistenceTypes(), inside one framework transaction that is committed
// at the end (or joined when one is active); reads go to the DB provider.
package com.eva.base.logic;

import com.eva.base.dal.Filter;
import com.eva.base.dal.TableSettings;
import com.eva.base.dal.providers.IPersistenceProvider;
import com.eva.base.dal.providers.PersistenceManager;
import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.exception.ValidationError;
import com.eva.base.exception.ValidationException;
import com.eva.base.model.BaseModel;
import com.eva.base.transaction.TransactionManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public abstract class BaseBusinessLogic<T extends BaseModel> implements ICRUDOperation<T> {
	private final TableSettings<T> settings;

	protected BaseBusinessLogic(Class<T> modelClass) {
		this.settings = new TableSettings<>(modelClass, getClass());
	}

	/** The stores written after DB; null for none. */
	public PersistenceType[] getOtherPersistenceTypes() {
		return null;
	}

	/** Called as each write's validation starts. */
	public List<String> onBeforeGeneratedValidation() {
		return null;
	}

	/** Called to finish each write's validation; any error it adds stops the write. */
	public void onAfterGeneratedValidation(List<ValidationError> validationErrors) {
	}

	@Override
	public T save(T model) {
		return write(model, true, stores());
	}

	@Override
	public T update(T model) {
		return write(model, false, stores());
	}

	public T save(PersistenceType type, T model) {
		return write(model, true, type);
	}

	public T update(PersistenceType type, T model) {
		return write(model, false, type);
	}

	@Override
	public T getById(Object id) {
		return provider(PersistenceType.DB).findById(id, settings);
	}

	@Override
	public T getByField(String field, String value) {
		return provider(PersistenceType.DB).findByField(field, value, settings);
	}

	@Override
	public List<T> getAll(List<Filter> filters) {
		return provider(PersistenceType.DB).findAll(filters, new ArrayList<>(), settings);
	}

	private PersistenceType[] stores() {
		return ArrayUtils.addAll(new PersistenceType[] { PersistenceType.DB }, getOtherPersistenceTypes());
	}

	private T write(T model, boolean create, PersistenceType... types) {
		validate();
		return TransactionManager.getInstance().execute(() -> {
			for (PersistenceType type : types) {
				if (create) {
					provider(type).save(model, settings);
				} else {
					provider(type).update(model, settings);
				}
			}
			return model;
		});
	}

	private void validate() {
		onBeforeGeneratedValidation();
		List<ValidationError> errors = new ArrayList<>();
		onAfterGeneratedValidation(errors);
		if (!errors.isEmpty()) {
			ValidationException exception = new ValidationException("VALIDATION_FAILED", settings.getTableName());
			errors.forEach(exception::addError);
			throw exception;
		}
	}

	private IPersistenceProvider<T> provider(PersistenceType type) {
		return PersistenceManager.getProvider(type);
	}
}
