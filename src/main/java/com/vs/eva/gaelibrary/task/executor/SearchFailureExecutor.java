/*
 * Replays search-index work that failed earlier, one Action per call: execute walks the actions in
 * enum order and gets a business-logic instance for each payload key through getBusinessLogic and
 * getInstance. It then re-saves each listed record to the search store or, for DELETE, removes its
 * document from the "GlobalSearch" index. Names of finished actions are stored as JSON under
 * "completed" in the progress info, so a later call skips them.
 */
package com.vs.eva.gaelibrary.task.executor;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.TaskException;
import com.eva.base.factory.InstanceHolder;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.logic.BaseBusinessLogic;
import com.eva.base.model.BaseModel;
import com.eva.base.tasks.Task;
import com.eva.base.tasks.execution.EvaTaskExecutor;
import com.eva.base.tasks.model.TaskProgress;
import com.eva.base.util.JsonUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.vs.eva.gaelibrary.search.BaseGAESearchDal;
import com.vs.eva.gaelibrary.search.connection.SearchTransaction.Action;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;

public class SearchFailureExecutor extends EvaTaskExecutor {

	private static final Logger	LOGGER					= LoggerFactory.getLogger(SearchFailureExecutor.class);
	
	/**
	 * Holds one logic instance per logic class for the executor's life. The model class is not
	 * part of the key, so the first model class seen for a logic class fixes the instance that
	 * later keys receive.
	 */
	private InstanceHolder<Class<?>, Object> instanceHolder = new InstanceHolder<>();
	
	public SearchFailureExecutor() {
		super(true);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean execute(Task task, TaskProgress progress) {
		
		LOGGER.debug("Executing the search Failure executor");
		try {
			Map<String, List<String>> progressInfo = new HashMap<>();
			
			String progressData = progress.getProgressInfo();
			if(!StringUtils.isEmpty(progressData)) {
				progressInfo = JsonUtil.fromJson(progressData, new TypeReference<Map<String, List<String>>>() {});
			}
			List<String> completed = progressInfo.get("completed");
			if(null == completed) {
				completed = new ArrayList<>();
				progressInfo.put("completed", completed);
			}
			Map<String, Object> payload = task.getPayload();
			// Payload "data" maps each Action to keys of the form "logicClass~~modelClass", each
			// with the ids to re-save, or for DELETE to remove from the index. A missing "data"
			// entry parses as an empty map.
			Map<Action, Map<String, Set<String>>> failed = JsonUtil.fromJson(Objects.toString(payload.get("data"), "{}"), new TypeReference<Map<Action, Map<String, Set<String>>>>() {});

			Action[] values = Action.values();
			for (Action action : values) {
				if(completed.contains(action.name())) {
					continue;
				}
				// Each pending action adds an equal integer share; with three actions that is
				// 100/3 = 33 per step, and setPercent(100) at the end covers the remainder.
				progress.setPercent((progress.getPercent() + 100/values.length));
				if(null != failed.get(action)) {
					Map<String, Set<String>> map = failed.get(action);
					Iterator<Entry<String, Set<String>>> iterator = map.entrySet().iterator();
					while(iterator.hasNext()) {
						Entry<String, Set<String>> entry = iterator.next();
						
						BaseBusinessLogic<BaseModel> logic = getBusinessLogic(entry.getKey());
						Set<String> value = entry.getValue();
						LOGGER.debug("Creating searchIndex for the table model {}", value);
						Iterator<String> sidIterator = value.iterator();
						while(sidIterator.hasNext()) {
							String sid = sidIterator.next();
							// A deleted record is gone from the DB, so its document only leaves the index.
							if (action == Action.DELETE) {
								BaseGAESearchDal.deleteDocumentFromIndex("GlobalSearch", sid);
								continue;
							}
							BaseModel model = logic.getById(sid);
							logic.save(PersistenceType.SEARCH, model);
						}
					}
					// Only one action with data is handled per call: it is marked completed, the
					// progress info is saved, and false is returned, leaving the remaining actions
					// to a later call.
					completed.add(action.name());
					progress.setProgressInfo(JsonUtil.toJson(progressInfo));
					return false;
				} else {
					// An action without data is marked done only in memory; it reaches the saved
					// progress info with the next action that has data.
					completed.add(action.name());
				}
			}
			progress.setPercent(100);
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error creating search index", e);
			throw new TaskException("TASK_EXECUTION_FAILED", e, task.getSid());
		}
		return true;
	}
	/**
	 * Splits the key on '~' characters, so "a.Logic~~b.Model" yields the logic and model class
	 * names, then loads both classes. A key with no second part, a class that fails to load, or
	 * any exception from getInstance, a TaskException included, surfaces here as
	 * LOGIC_MODEL_CLASS_LOAD_FAILED with the key.
	 */
	@SuppressWarnings("unchecked")
	private BaseBusinessLogic<BaseModel> getBusinessLogic(String key) {
		try {
			String[] split = StringUtils.split(key, "~~");
			Class<BaseBusinessLogic<BaseModel>> logicClass =(Class<BaseBusinessLogic<BaseModel>>) ClassUtils.getClass(split[0]);
			Class<BaseModel> modelClass =(Class<BaseModel>) ClassUtils.getClass(split[1]);
			return getInstance(logicClass, modelClass);
		} catch (Exception e) {
			LOGGER.error("Error creating instance for the logic class", e);
			throw new TaskException("LOGIC_MODEL_CLASS_LOAD_FAILED",e, key);
		}
	}
	/**
	 * Uses the cached instance if there is one. Otherwise it takes the first public constructor,
	 * in getConstructors' unspecified order, that takes either no argument or one BaseModel
	 * subtype; the latter is fed a new model from the model class's no-arg constructor, and the
	 * result is cached. With no match, or a failing constructor, the caller gets a TaskException.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getInstance(Class<T> logicClass, Class<BaseModel> modelClass) {
		T instance = (T) instanceHolder.get(logicClass);
		if(null != instance){
			return instance;
		}
		try {
			Constructor<?>[] constructors = logicClass.getConstructors();
			for (Constructor<?> constructor : constructors) {
				if(constructor.getParameterCount()==0) {
					instance = (T) constructor.newInstance();
					instanceHolder.set(logicClass, instance);
					return instance;
				}
				if(constructor.getParameterCount()==1) {
					if(BaseModel.class.isAssignableFrom(constructor.getParameterTypes()[0])){
							instance = (T) constructor.newInstance(modelClass.newInstance());
							instanceHolder.set(logicClass, instance);
							return instance;
					}
				}
			}
			LOGGER.error("{} does not contains default constructor or the contructor with the model {} is not available", logicClass, modelClass);
			throw new TaskException("SEARCH_FAILURE_LOGIC_CONSTRUCTOR_UNAVAILABLE", logicClass, modelClass);
		} catch (BaseEvaException e) {
			LOGGER.error("Error creating instance for the logic class", e);
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error creating instance for the logic class", e);
			throw new TaskException("SEARCH_FAILURE_LOGIC_INSTANCE_EXCEPTION", e, logicClass, modelClass);

		}
	}
	
}
