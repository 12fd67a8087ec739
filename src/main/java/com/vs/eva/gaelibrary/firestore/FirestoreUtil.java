/*
 * Maps models to Firestore document locations: one collection per table and one document per
 * model, whose id is the model's primary key values joined by "_$_". getDocuments returns the
 * reference to write and fetches the Firestore connection from ConnectionManager. The DB
 * connection must therefore have been registered first, as BaseGaeFSDal's static initializer does.
 */
package com.vs.eva.gaelibrary.firestore;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.dal.providers.connection.ConnectionManager;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.model.BaseModel;
import com.eva.base.util.DBUtility;
import com.google.cloud.firestore.CollectionReference;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.Firestore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class FirestoreUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(FirestoreUtil.class);
	public static final String FS_KEY_SEPERATOR = "_$_";
	public static final String FS_PATH_SEPERATOR = "/";

	public static String[] getDocumentIdFields(Class<?> modelClazz) {
		return DBUtility.getPrimaryKeys(modelClazz);
	}

	public static String getDocumentPath(Class<?> modelClass, Map<String, Object> modelObject) {
		return getDocumentPath(modelClass, modelObject, DBUtility.getTableName(modelClass));
	}

	/**
	 * Builds the collection name and "/" followed by the key values in key-field order: keys a and
	 * b with values 7 and x give "coll/7_$_x". A missing or empty key value returns null rather
	 * than a path built from the remaining keys.
	 */
	public static String getDocumentPath(Class<?> modelClass, Map<String, Object> modelObject, String collectionName) {

		StringBuilder path = new StringBuilder(collectionName).append(FS_PATH_SEPERATOR);
		String[] id_fields = getDocumentIdFields(modelClass);
		int id_field_count = id_fields.length;
		int processed_id_field_count = 0;
		for (String id_field : id_fields) {

			Object value = modelObject.get(id_field);
			if (value == null || value.toString().isEmpty())
				return null;
			path.append(value.toString());

			if (id_field_count != ++processed_id_field_count) {
				path.append(FS_KEY_SEPERATOR);
			}

		}
		return path.toString();
	}

	public static <T extends BaseModel> Object getDocumentId(Class<?> modelClass, T modelObject) {
		return DBUtility.formPrimaryKey(modelObject, FS_KEY_SEPERATOR);
	}

	/**
	 * Returns a one-entry ordered map from the root document to the model. When the model yields
	 * no id, the reference gets a Firestore auto id. Either way sid is set to the chosen id, so
	 * callers that read sid afterwards see the key that was actually written.
	 */
	public static <T extends BaseModel> LinkedHashMap<DocumentReference, Object> getDocuments(Class<?> modelClass, T modelObject) {

		LinkedHashMap<DocumentReference, Object> doc_map = new LinkedHashMap<>();

		String document_id = Objects.toString(getDocumentId(modelClass, modelObject), null);

		Firestore connection = (Firestore) ConnectionManager.getConnection(PersistenceType.DB).get();

		CollectionReference collection = connection.collection(DBUtility.getTableName(modelClass));
		DocumentReference rootDocument = StringUtils.isEmpty(document_id) ? collection.document() : collection.document(document_id);

		modelObject.setSid(rootDocument.getId());
		doc_map.put(rootDocument, modelObject);

		return doc_map;
	}

	/**
	 * Appends the id as given, without the key separator, so for a model with several keys the
	 * caller must pass the already joined id.
	 */
	public static String getDocumentPathById(Class<?> modelClass, Object id) {
		return DBUtility.getTableName(modelClass) + FS_PATH_SEPERATOR + id;
	}
}
