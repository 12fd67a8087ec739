/*
 * Stores BaseModel objects in Cloud Datastore through the google-cloud-datastore client, each
 * instance holding its own Datastore service that the constructor builds by calling init with no
 * project. Writes turn a model into a FullEntity keyed by its sid, with every persistable field
 * stored as a string or null. The entities go into one Batch that is submitted at the end, and
 * save and update are the single-model form of saveBatch and updateBatch. Reads fetch by key or by
 * string equality on one property and rebuild the model by passing each stored string to its
 * field's setter, parsing JSON fields first. When first loaded, the class also creates a
 * DSConnection and registers it with ConnectionManager as the DB connection.
 */
package com.vs.eva.gaelibrary.datastore;

import com.eva.base.dal.Filter;
import com.eva.base.dal.Sort;
import com.eva.base.dal.TableSettings;
import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.dal.providers.connection.ConnectionManager;
import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.InternalException;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.model.BaseModel;
import com.eva.base.model.CursorResponse;
import com.eva.base.model.PaginationRequest;
import com.eva.base.model.PaginationResponse;
import com.eva.base.transformer.JsonTransformer;
import com.eva.base.util.ReflectionUtil;
import com.google.cloud.datastore.BaseEntity;
import com.google.cloud.datastore.Batch;
import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.EntityQuery;
import com.google.cloud.datastore.FullEntity;
import com.google.cloud.datastore.IncompleteKey;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.NullValue;
import com.google.cloud.datastore.Query;
import com.google.cloud.datastore.QueryResults;
import com.google.cloud.datastore.StringValue;
import com.google.cloud.datastore.StructuredQuery;
import com.vs.eva.gaelibrary.AbstractBaseGaeDal;
import com.vs.eva.gaelibrary.base.AppEngineProperty;
import com.vs.eva.gaelibrary.credential.CredentialFactory;
import com.vs.eva.gaelibrary.datastore.connection.DSConnection;
import com.vs.eva.gaelibrary.firestore.BaseGaeFSDal;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

public class BaseGaeFSDatastoreDao<T extends BaseModel> extends AbstractBaseGaeDal<T> {

    /**
     * Per-instance client service, replaced whenever init runs.
     */
    private Datastore datastore;

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseGaeFSDal.class);
    /**
     * Created and registered with ConnectionManager as the DB connection when the class is first
     * loaded; a failure surfaces as ExceptionInInitializerError.
     */
    private static final DSConnection connection;

    static {
        try {
            connection = new DSConnection();
            ConnectionManager.register(PersistenceType.DB, connection);
        } catch (BaseEvaException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error initializing the datastore connection", e);
            throw new InternalException("FIRESTORE_INITIALIZATION_FAILED", e);

        }
    }

    public BaseGaeFSDatastoreDao() {
        super(PersistenceType.DB);
        // With no project id the builder's defaults apply: the project and credentials the client
        // library finds in its environment.
        init(null);
    }

    public Datastore init(String projectId) {

        DatastoreOptions.Builder builder = DatastoreOptions.newBuilder();
        // A non-blank project id also switches to the default credential from CredentialFactory's
        // manager.
        if (StringUtils.isNoneBlank(projectId)) {
            builder.setProjectId(projectId);
            builder.setCredentials(CredentialFactory.getManager().getDefaultCredential());
        }

        // Keys elsewhere are always built with AppEngineProperty.PROJECT_ID, whatever project this
        // service was given.
        this.datastore = builder.build().getService();
        return this.datastore;
    }
    
    @Override
    public T findById(Object id, TableSettings<T> tSettings) {
        // A numeric id, as a Long or as its text, is the allocated id; any other is the key's name.
        // A null id throws NullPointerException.
        Entity entity = datastore.get(StringUtils.isNumeric(id.toString())
                ? Key.newBuilder(AppEngineProperty.PROJECT_ID, tSettings.getTableName(), Long.parseLong(id.toString())).build()
                : Key.newBuilder(AppEngineProperty.PROJECT_ID, tSettings.getTableName(), id.toString()).build());
        // A missing key gives null from get, and then null here. A digit string too long for a
        // long, past 19 digits, makes parseLong throw NumberFormatException.
        return convertEntityToModel(entity, tSettings.getModelClass());
    }
    

    @Override
    public T findByField(String field, Object value, TableSettings<T> tSettings) {
        EntityQuery.Builder queryBuilder = Query.newEntityQueryBuilder()
                .setKind(tSettings.getTableName());
        // Values are compared as strings, the form fields are stored in: 5 matches "5". A null
        // matches a stored null. Only the first match is used, and further matches are ignored.
        StructuredQuery.PropertyFilter filter = null == value ? StructuredQuery.PropertyFilter.isNull(field)
                : StructuredQuery.PropertyFilter.eq(field, Objects.toString(value));
        queryBuilder.setFilter(filter);
        // The query runs with no limit or order, so when several entities match, Datastore decides
        // which comes first.
        QueryResults<Entity> result = datastore.run(queryBuilder.build());
        T model = null;
        if (result.hasNext()) {
            model = convertEntityToModel(result.next(), tSettings.getModelClass());
        }
        return model;
    }

   
    public List<T> findAll(List<Filter> filters, List<Sort> sorts, Class<T> modelClazz) {
        return null;
    }

    

    public List<T> findAll(List<Filter> filters, List<Sort> sorts, int page, int pageSize,
            Class<T> modelClazz) {
        return null;
    }

    @Override
    public PaginationResponse findAll(PaginationRequest request, TableSettings<T> tSettings) {
        return null;
    }

    @Override
    public T save(T model, TableSettings<T> tSettings) {
        // saveBatch returns one model per input, so this is the given model itself, with its sid
        // set if it had none.
        List<T> saveBatch = saveBatch(Collections.singletonList(model), tSettings);
        if (null != saveBatch && !saveBatch.isEmpty()) {
            return saveBatch.get(0);
        }
        return null;
    }

    @Override
    public List<T> saveBatch(List<T> models, TableSettings<T> tSettings) {
        if (null == models) {
            return null;
        }
        // Added to the batch on this thread: the client's batch is not safe for concurrent puts.
        Batch newBatch = datastore.newBatch();
        List<T> updated =
                models.stream().map(model -> {
                    FullEntity<IncompleteKey> incompleteEntity = convertModelToEntity(model, tSettings);
                    Entity entity = newBatch.put(incompleteEntity);
                    // A model that already has a sid keeps it; a missing sid is filled from the
                    // key id of the entity that put returns.
                    if (null == model.getSid()) {
                        model.setSid(entity.getKey().getId());
                    }
                    return model;
                }).collect(Collectors.toList());

        // Nothing is written until submit, which sends every put of the batch in one call.
        Batch.Response submit = newBatch.submit();
        submit.getGeneratedKeys();
        return updated;
    }

    @Override
    public T update(T model, TableSettings<T> tSettings) {
        // As in save, the single model goes through updateBatch and comes back as itself.
        List<T> updateBatch = updateBatch(Collections.singletonList(model), tSettings);
        if (null != updateBatch && !updateBatch.isEmpty()) {
            return updateBatch.get(0);
        }
        return null;
    }

    @Override
    public List<T> updateBatch(List<T> models, TableSettings<T> tSettings) {
        if (null == models) {
            return null;
        }
        // Added to the batch on this thread: the client's batch is not safe for concurrent puts.
        Batch newBatch = datastore.newBatch();
        // Identical to saveBatch: Datastore put replaces any entity already stored under the same
        // key, and a model without a sid gets a new entity.
        List<T> updated =
                models.stream().map(model -> {
                    FullEntity<IncompleteKey> incompleteEntity = convertModelToEntity(model, tSettings);
                    Entity entity = newBatch.put(incompleteEntity);
                    if (null == model.getSid()) {
                        model.setSid(entity.getKey().getId());
                    }
                    return model;
                }).collect(Collectors.toList());

        Batch.Response submit = newBatch.submit();
        submit.getGeneratedKeys();
        return updated;
    }

    public FullEntity<IncompleteKey> convertModelToEntity(T model,
            TableSettings<T> tSettings) {
        // The key comes from the sid, not from declared primary keys. A null sid gives an
        // incomplete key for Datastore to fill, a Long a numeric id, and anything else a name via
        // toString. So sid 7L is id 7 and sid "a7" is the name a7.
        Object id = model.getSid();
        IncompleteKey key = null;
        String tableName = tSettings.getTableName();
        if (null == id) {
            key = Key.newBuilder(AppEngineProperty.PROJECT_ID, tableName).build();
        } else if (id instanceof Long) {
            key = Key.newBuilder(AppEngineProperty.PROJECT_ID, tableName, (long) id).build();
        } else {
            key = Key.newBuilder(AppEngineProperty.PROJECT_ID, tableName, Objects.toString(id)).build();
        }
        @SuppressWarnings("unchecked")
        FullEntity.Builder<IncompleteKey> entityBuilder = FullEntity.newBuilder();
        entityBuilder.setKey(key);
        // Every persistable field is stored as text (custom objects as JSON), the form findByField
        // compares with; a null stays null.
        for (Field field : FieldUtils.getAllFields(model.getClass())) {
            if (ReflectionUtil.isPersistableField(field)) {
                Object value = ReflectionUtil.getterValue(model, field);
                if (ReflectionUtil.isCustomObject(field, value)) {
                    value = ReflectionUtil.getITransformerInstance(field, null, JsonTransformer.class).toDb(value);
                }
                // The property is named after the Java field, including fields inherited from
                // superclasses.
                entityBuilder.set(field.getName(), null == value ? NullValue.of() : StringValue.of(value.toString()));
            }
        }
        return entityBuilder.build();
    }
    
    public T convertEntityToModel(BaseEntity entity, Class<T> modelClazz){
        // A null entity, as from a missing key, gives a null model.
        if (null == entity) {
            return null;
        }
        T model = ReflectionUtil.getObjectInstance(modelClazz);
        for (Field field : FieldUtils.getAllFields(modelClazz)) {
            // Fields with no stored property keep the values the new instance starts with.
            if (ReflectionUtil.isPersistableField(field) && entity.contains(field.getName())) {
                // Every stored property is read as a string; a stored null gives null.
                Object value = entity.isNull(field.getName()) ? null : entity.getString(field.getName());
                if (ReflectionUtil.isCustomObject(field)) {
                    // Custom object fields are parsed back from their JSON text through
                    // JsonTransformer.
                    value = ReflectionUtil.getITransformerInstance(field, null, JsonTransformer.class).fromDb(value);
                }
                // Values are handed to the field's setter, found by ReflectionUtil.setterMethod.
                ReflectionUtil.setValue(model, ReflectionUtil.setterMethod(modelClazz, field), value);
            }
        }
        // The key's name or allocated id is the sid, whatever the stored sid property held.
        model.setSid(((Key) entity.getKey()).getNameOrId());
        return model;
}


    @Override
    public boolean delete(T model, TableSettings<T> tSettings) {
        return false;
    }

    @Override
    public boolean delete(String id, TableSettings<T> tSettings) {
        return false;
    }

   


    @Override
    public List<T> findAll(List<Filter> filters, List<Sort> sorts, TableSettings<T> tSettings) {
        return null;
    }



    @Override
    public List<T> findAll(List<Filter> filters, List<Sort> sorts, int page, int pageSize,
            TableSettings<T> tSettings) {
        return null;
    }



    @Override
    public CursorResponse<T> findAll(List<Filter> filters, List<Sort> sorts, String cursor, int limit,
            TableSettings<T> tSettings) {
        return null;
    }



    @Override
    public List<T> findAll(List<Filter> filters, List<Sort> sorts, int page, int pageSize,
            List<String> projectedFields, TableSettings<T> tSettings) {
        return null;
    }



    @Override
    public CursorResponse<T> findAll(List<Filter> filters, List<Sort> sorts, String cursor, int limit,
            List<String> projectedFields, TableSettings<T> tSettings) {
        return null;
    }



    @Override
    public PaginationResponse findAll(PaginationRequest request, List<String> projectedFields,
            TableSettings<T> tSettings) {
        return null;
    }

}
