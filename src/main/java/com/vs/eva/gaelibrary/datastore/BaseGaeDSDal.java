/*
 * Stores BaseModel objects in App Engine Datastore through one DSConnection, which the class
 * creates and registers with ConnectionManager as the DB connection when it is first loaded.
 * Writes turn a model into an Entity whose key comes from the model's primary key. save then saves
 * it through the current transaction, while saveBatch, update and updateBatch put it straight
 * through the connection. Reads build a Query, by ancestor key, by field equality or from Filter
 * and Sort lists, and turn each Entity back into a new model instance. Both directions copy
 * properties through the ITableTransformer named by the model's @Table annotation. Both also set
 * the model's sid from the entity key: its name if it has one, else its numeric id.
 */
package com.vs.eva.gaelibrary.datastore;

import com.eva.base.annotations.Table;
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
import com.eva.base.model.ITableTransformer;
import com.eva.base.model.PaginationRequest;
import com.eva.base.model.PaginationResponse;
import com.eva.base.transaction.Transaction;
import com.eva.base.util.DBUtility;
import com.eva.base.util.NumberUtils;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.PreparedQuery;
import com.google.appengine.api.datastore.Query;
import com.vs.eva.gaelibrary.AbstractBaseGaeDal;
import com.vs.eva.gaelibrary.adaptor.DSQueryUtil;
import com.vs.eva.gaelibrary.datastore.connection.DSConnection;
import com.vs.eva.gaelibrary.transformer.DSTableTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class BaseGaeDSDal<T extends BaseModel> extends AbstractBaseGaeDal<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseGaeDSDal.class);
    /**
     * Shared by every instance and every model type; the static block fills it once, when the
     * class is loaded.
     */
    public static final DSConnection connection;
    static {
        // A failure here surfaces as ExceptionInInitializerError on first use of the class, and
        // the class stays unusable afterwards.
        try {
            connection = new DSConnection();
            ConnectionManager.register(PersistenceType.DB, connection);
        }catch (BaseEvaException e){
            throw e;
        } catch (Exception e){
            LOGGER.error("Error initializing the datastore connection",e);
            throw new InternalException("FIRESTORE_INITIALIZATION_FAILED",e);

        }
    }

    @SuppressWarnings("unchecked")
    public BaseGaeDSDal(){
        super(PersistenceType.DB);
    }

    @Override
    public T findById(Object id,TableSettings<T> tSettings) {
        try{
        // The key is built as save built it: a Long id, or a model without declared keys (its
        // allocated number, also as text), by number; any other by name. A null id throws and is
        // wrapped below with the id in the message. The entity only supplies a key for the
        // ancestor query.
        Entity e = id instanceof Long || DBUtility.getPrimaryKeys(tSettings.getModelClass()).length == 0
                ? new Entity(tSettings.getTableName(), Long.parseLong(id.toString()))
                : new Entity(tSettings.getTableName(), id.toString());
        Query q = new Query(tSettings.getTableName(), e.getKey());
        // asSingleEntity returns null when nothing matches, and so does this method. It throws when
        // more than one entity matches.
        e = connection.get().prepare(q).asSingleEntity();
        return null == e ? null : convertEntityToModel(e,tSettings.getModelClass());
        }catch(BaseEvaException e){
            throw e;
        } catch (Exception e){
            // Exceptions other than BaseEvaException are wrapped in an InternalException carrying
            // the id, for example the NumberFormatException that parseLong throws for id "abc" on
            // a model without declared keys.
            throw new InternalException("Error retrieving result for the id::"+id,e);
        }
    }

    @Override
    public T findByField(String field, String value, TableSettings<T> tSettings) {
        // There is no try block here, so query and conversion errors reach the caller unwrapped.
        // The value is compared as a String, and more than one match makes asSingleEntity throw.
        // No match gives null.
        Query query = new Query(tSettings.getTableName());
        Query.Filter filter = new Query.FilterPredicate(field, Query.FilterOperator.EQUAL, value);
        query.setFilter(filter);
        PreparedQuery prepare = connection.get().prepare(query);
        Entity entity = prepare.asSingleEntity();
        return null == entity ? null : convertEntityToModel(entity,tSettings.getModelClass());
}

    @Override
    public List<T> findAll(List<Filter> filters, List<Sort> sorts, TableSettings<T> tSettings) {
        // Simple and composite filters become Datastore filters, the top-level ones joined by AND.
        Query query = DSQueryUtil.filter(filters, new Query(tSettings.getTableName()));
        // Sorts apply in list order, the first being the primary order; a null list throws
        // NullPointerException here.
        for(Sort sort:sorts) {
            query.addSort(sort.getProperty(),getDirection(sort));
        }
        PreparedQuery prepare = connection.get().prepare(query);
        // Every matching entity is converted, so the whole result is held in memory.
        Iterable<Entity> entities = prepare.asIterable();
        List<T> result = new ArrayList<>();
        for (Entity entity : entities) {
            result.add(convertEntityToModel(entity,tSettings.getModelClass()));
        }
        return result;
    }
    
    @Override
    public PaginationResponse findAll(PaginationRequest request, TableSettings<T> tSettings) {
        Query query = DSQueryUtil.filter(request.getFilters(), new Query(tSettings.getTableName()));
        for(Sort sort:request.getSort()) {
            query.addSort(sort.getProperty(),getDirection(sort));
        }
        PaginationResponse response = new PaginationResponse(request);
        PreparedQuery prepare = connection.get().prepare(query);
        // Datastore skips start entities and returns at most pageSize; for example, start 20 with
        // pageSize 10 reads entities 21 to 30.
        Iterable<Entity> entities = prepare.asIterable(FetchOptions.Builder.withOffset(request.getStart()).limit(request.getPageSize()));
        List<T> result = new ArrayList<>();
        for (Entity entity : entities) {
            result.add(convertEntityToModel(entity,tSettings.getModelClass()));
        }
        response.setResults(result);
        // No count query is run, so the totals are worked out from the page alone. With start 20
        // and pageSize 10, a full page of 10 gives filtered 30 and total 31, so the client sees a
        // further page. A page of 4 results gives 24 for both, which marks it as the last page.
        long filtered = NumberUtils.toInt(request.getStart()) + (result.size());
        long total = filtered;
        if (result.size() == request.getPageSize()) {
            total = request.getStart() + request.getPageSize() + 1;
        }
        response.setTotal(total);
        response.setFiltered(filtered);
        return response;
}
    
    public Query.SortDirection getDirection(Sort sort) {
        Sort.Direction direction = sort.getDirection();
        // Only DESC maps to descending; any other direction sorts ascending, and a null direction
        // throws NullPointerException at the switch.
        switch (direction) {
            case DESC:
                return Query.SortDirection.DESCENDING;
            default:
                return Query.SortDirection.ASCENDING;
        }
    }

    @Override
    public T save(T model,TableSettings<T> tSettings) {
            setCreatedDetails(model);
            try{
            Entity entity = convertModelToEntity(model,tSettings);
            // Saved through the current transaction, not the shared connection.
            Transaction transaction =  getCurrentTransaction();
            transaction.save(tSettings, entity);
            // The sid comes from the entity key as it stands after transaction.save.
            model.setSid(sid(entity.getKey()));
            return model;
            }catch(BaseEvaException e){
                throw e;
            }catch (Exception e) {
                LOGGER.error("Exception in save", e);
                // The cause is logged above because the thrown exception carries only the message
                // code.
                throw new InternalException("ERROR_PERSISTING_OBJECT_IN_TRANSACTION");
            }
    }

    @Override
    public List<T> saveBatch(List<T> models,TableSettings<T> tSettings) {
        // A null list gives null; an empty list reaches put with no entities.
        if (null == models) {
            return null;
        }
        // Converted on this thread, which holds the App Engine API environment that building a key
        // needs. put returns keys in input order, so keys[i] belongs to models[i].
        List<Entity> entities =
                models.stream().map(model -> convertModelToEntity(model,tSettings))
                        .collect(Collectors.toList());
        // Unlike save, batch writes go through the shared connection and not through
        // getCurrentTransaction.
        List<Key> keys = connection.get().put(entities);
        for (int i = 0; i < models.size(); i++) {
            T model = models.get(i);
            Key key = keys.get(i);
            model.setSid(sid(key));
        }
        return models;
    }

    @Override
    public T update(T model,TableSettings<T> tSettings) {
        Entity entity = convertModelToEntity(model,tSettings);
        // put overwrites any entity with the same key; a model without a primary key gets a newly
        // allocated id, so update then inserts.
        model.setSid(sid(connection.get().put(entity)));
        return model;
    }

    @Override
    public List<T> updateBatch(List<T> models,TableSettings<T> tSettings) {
        if (null == models) {
            return null;
        }
        List<Entity> entities =
                models.stream().map(model -> convertModelToEntity(model,tSettings))
                        .collect(Collectors.toList());
        // Same path as saveBatch: one put for all entities, keys in input order, each sid taken
        // from its key.
        List<Key> keys = connection.get().put(entities);
        for (int i = 0; i < models.size(); i++) {
            T model = models.get(i);
            Key key = keys.get(i);
            model.setSid(sid(key));
        }
        return models;
    }

    private void setCreatedDetails(T model){
        
    }

    public Entity convertModelToEntity(T model,TableSettings<T> tSettings) {
        // The key follows the primary key's type: null lets Datastore allocate a numeric id on
        // put, a Long becomes a numeric id, and anything else becomes a name via toString. So 42L
        // gives id 42, while an Integer 42 or the text 42 gives the name 42.
        Object id = DBUtility.formPrimaryKey(model);
        Entity entity = null;
        String tableName = tSettings.getTableName();
        if (null == id) {
            entity = new Entity(tableName);
        } else if (id instanceof Long) {
            entity = new Entity(tableName, (long) id);
        } else {
            entity = new Entity(tableName, Objects.toString(id));
        }
        // Properties are copied by the model's transformer; only the key comes from this method.
        getTableTransformer(model).toDb(model, entity);
        return entity;
}
    
    public T convertEntityToModel(Entity entity,Class<T> modelClazz) {
        T model = null;
        try {
            // The model class needs an accessible no-arg constructor. setSid runs after fromDb, so
            // the key overrides any sid the transformer set.
            model = modelClazz.newInstance();
            getTableTransformer(model).fromDb(entity, model);
            model.setSid(sid(entity.getKey()));
            return model;
        } catch (BaseEvaException e) {
            throw e;
        } catch (InstantiationException e) {
            LOGGER.error("Exception in convertEntityToModel", e);
            // The class name is passed as the message argument; the original exception appears
            // only in the log.
            throw new InternalException("INSTANTIATION_EXCEPTION",new Object[]{modelClazz.getName()});
        } catch (IllegalAccessException e) {
            LOGGER.error("Exception in convertEntityToModel", e);
            throw new InternalException("ILLEGAL_ACCESS_EXCEPTION",new Object[]{modelClazz.getName()});
        }
    }

    /** A name key's name, else its numeric id. */
    private static Object sid(Key key) {
        return null != key.getName() ? key.getName() : (Object) key.getId();
    }

    @SuppressWarnings("unchecked")
    private ITableTransformer getTableTransformer(T model){
        Class<T> modelClazz = (Class<T>) model.getClass();
        
        Table tableAnnotation = modelClazz.getAnnotation(Table.class);
        if (null == tableAnnotation) {
            // Only the direct superclass is checked; with @Table on neither class, the mapper()
            // call below throws NullPointerException.
            tableAnnotation = modelClazz.getSuperclass().getAnnotation(Table.class);
        }
        if (tableAnnotation.mapper().equals(ITableTransformer.class)) {
            return new DSTableTransformer<>();
        }

        Class<ITableTransformer> tableTransformerClass = (Class<ITableTransformer>) tableAnnotation.mapper();
        try {
            return tableTransformerClass.newInstance();
        } catch (InstantiationException e) {
            LOGGER.error("Exception in getTableTransformer", e);
            throw new InternalException("INSTANTIATION_EXCEPTION",new Object[]{modelClazz.getName()});
        } catch (IllegalAccessException e) {
            LOGGER.error("Exception in getTableTransformer", e);
            throw new InternalException("ILLEGAL_ACCESS_EXCEPTION",new Object[]{modelClazz.getName()});
        }
}

    public List<T> findAll(List<Filter> filters, List<Sort> sorts, int page, int pageSize,
            TableSettings<T> tSettings) {
        return null;
    }

    public CursorResponse<T> findAll(List<Filter> filters, List<Sort> sorts, String cursor, int limit,
            TableSettings<T> tSettings) {
        return null;
    }

    public boolean delete(T model, TableSettings<T> tSettings) {
        return false;
    }

    public boolean delete(String id, TableSettings<T> tSettings) {
        return false;
    }

    public T findByField(String field, Object value, TableSettings<T> tSettings) {
        return null;
    }

    public List<T> findAll(List<Filter> filters, List<Sort> sorts, int page, int pageSize,
            List<String> projectedFields, TableSettings<T> tSettings) {
        return null;
    }

    public CursorResponse<T> findAll(List<Filter> filters, List<Sort> sorts, String cursor, int limit,
            List<String> projectedFields, TableSettings<T> tSettings) {
        return null;
    }

    public PaginationResponse findAll(PaginationRequest request, List<String> projectedFields,
            TableSettings<T> tSettings) {
        return null;
    }

}
