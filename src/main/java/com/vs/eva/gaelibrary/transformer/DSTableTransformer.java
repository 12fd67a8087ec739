package com.vs.eva.gaelibrary.transformer;

import com.eva.base.annotations.Column;
import com.eva.base.model.ITableTransformer;
import com.eva.base.model.ITransformer;
import com.eva.base.transformer.JsonTransformer;
import com.eva.base.util.ReflectionUtil;
import com.google.appengine.api.datastore.Entity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Copies persistable model fields into a datastore Entity and back by reflection. Fields that fail
 * isPersistableField are never read or written.
 */
public class DSTableTransformer<T> implements ITableTransformer<T, Entity> {

	/**
	 * Helps to build entity from the model
	 */
	@Override
	public Entity toDb(T model, Entity entity) {
		Class<T> modelClass = (Class<T>) model.getClass();
		// getAllFields includes fields declared in superclasses, so inherited state is stored as
		// well.
		for (Field field : FieldUtils.getAllFields(modelClass)) {
			if (ReflectionUtil.isPersistableField(field)) {
				Object value = ReflectionUtil.getterValue(model, field);
				Column column = field.getAnnotation(Column.class);
				// Custom objects are converted by a transformer before storing; every other value
				// goes into the entity unchanged.
				value = getValueToDb(column, field, value);
				resolveIndexProperty(entity, field, column, value);
			}
		}
		return entity;
	}

	/**
	 * Retrieves the value used to save in the data storage
	 * 
	 * @param column
	 * @param field
	 * @param value
	 * @return
	 */
	private Object getValueToDb(Column column, Field field, Object value) {
		if (ReflectionUtil.isCustomObject(field, value)) {
			Class<? extends ITransformer> mapperClass = null;
			if (column != null) {
				mapperClass = column.mapper();
			}
			// Without a Column annotation the mapper class stays null, and JsonTransformer is
			// passed as the fallback.
			ITransformer newInstance = ReflectionUtil.getITransformerInstance(field, mapperClass, JsonTransformer.class);
			return newInstance.toDb(value);
		} else {
			return value;
		}
	}

	/**
	 * Converts entity from datastore
	 */
	@Override
	public T fromDb(Entity entity, T model) {
		Class<T> modelClass = (Class<T>) model.getClass();
		for (Field field : FieldUtils.getAllFields(modelClass)) {
			if (ReflectionUtil.isPersistableField(field)) {
				Method method = ReflectionUtil.setterMethod(modelClass, field);
				Column column = field.getAnnotation(Column.class);
				Object value = getValueFromDb(column, entity, field);
				ReflectionUtil.setValue(model, method, value);
			}
		}
		return model;
	}

	/**
	 * Retrieves the value as object
	 * 
	 * @param column
	 * @param entity
	 * @param field
	 * @return
	 */
	private Object getValueFromDb(Column column, Entity entity, Field field) {
		// The property is read under the same resolved name toDb writes, so a value stored under
		// any other name reads back as null.
		Object value = entity.getProperty(resolveFieldName(field, column));
		if (ReflectionUtil.isCustomObject(field)) {
			Class<? extends ITransformer> mapperClass = null;
			if (column != null) {
				mapperClass = column.mapper();
			}
			ITransformer newInstance = ReflectionUtil.getITransformerInstance(field, mapperClass, JsonTransformer.class);
			return newInstance.fromDb(value);
		} else {
			return value;
		}
	}

	/**
	 * Assigns the value to the field name resolved either from the annotation or
	 * field name.
	 * 
	 * @param entity
	 * @param field
	 * @param column
	 * @param value
	 */
	private void resolveIndexProperty(Entity entity, Field field, Column column, Object value) {
		// Indexing is the default; only a Column with index set to false makes the property
		// unindexed.
		if (column != null && !column.index()) {
			entity.setUnindexedProperty(resolveFieldName(field, column), value);
		}else{
			entity.setProperty(resolveFieldName(field, column), value);	
		}
	}

	/**
	 * Retrieves the field name either defined by the annotation or original
	 * field name.
	 * 
	 * @param field
	 * @param column
	 * @return
	 */
	private String resolveFieldName(Field field, Column column) {
		// A missing annotation or an empty Column name falls back to the Java field name.
		if (column == null || StringUtils.isEmpty(column.name())) {
			return field.getName();
		} else {
			return column.name();
		}
	}

}
