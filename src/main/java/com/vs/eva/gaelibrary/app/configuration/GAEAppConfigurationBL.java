/*
 * Loads application data from Cloud Storage objects into tables. Each public loader follows the
 * same order: validateArguments requires at least two arguments, the first two are turned into
 * bucket and file strings, and validateConfiguration rejects empty ones before the object is
 * opened through getStream. Configuration entries are parsed into individual rows. Menu and role
 * JSON is saved whole as one configuration row under "menu" or "role" and returned parsed. Task
 * handlers and service ACL entries are written through their own business-logic classes.
 */
package com.vs.eva.gaelibrary.app.configuration;

import com.eva.base.appconfiguration.BaseAppConfigurationBL;
import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.InternalException;
import com.eva.base.exception.ValidationError;
import com.eva.base.exception.ValidationException;
import com.eva.base.factory.InstanceFactory;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.model.ServiceAccessMapping;
import com.eva.base.service.acl.ServiceAcl;
import com.eva.base.service.acl.ServiceAclBL;
import com.eva.base.storage.providers.Options;
import com.eva.base.storage.providers.StorageOptions;
import com.eva.base.tasks.TaskHandler;
import com.eva.base.tasks.logic.ITaskHandlerBL;
import com.eva.base.tasks.logic.TaskHandlerBL;
import com.eva.base.util.JsonUtil;
import com.eva.base.util.ServiceAccessCheckUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.vs.eva.gaelibrary.app.role.GAEApplicationRole;
import com.vs.eva.gaelibrary.base.AppEngineProperty;
import com.vs.eva.gaelibrary.gcs.CloudStorage;
import com.vs.eva.gaelibrary.gcs.CloudStorageOptions;
import com.vs.eva.gaelibrary.gcs.GCSOption;
import com.vs.eva.gaelibrary.user.menu.GAEApplicationMenu;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class GAEAppConfigurationBL<T extends GAEAppConfiguration> extends
		BaseAppConfigurationBL<T> implements IGAEAppConfigurationBL<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(GAEAppConfigurationBL.class);

	/**
	 * Kept so that saveToTableFromStorage can create a fresh model instance reflectively, which
	 * means the model class needs an accessible no-argument constructor.
	 */
	private Class<T> modelClass;

	public GAEAppConfigurationBL(Class<T> modelClass) {
		super(modelClass);
		this.modelClass = modelClass;
	}

	/**
	 * The first argument is expected to be the GCS bucket name <br>
	 * The second argument is expected to be the GCS file name <br>
	 */
	@Override
	public List<T> loadToTable(Object... config) {
		validateArguments(config);
		// Without a null default, a null argument becomes the text "null", which
		// validateConfiguration accepts as non-empty.
		String bucket = Objects.toString(config[0]);
		String file = Objects.toString(config[1]);
		validateConfiguration(bucket, file);
		// Every entry in the object's JSON array becomes its own configuration row.
		return saveConfigurationFromStorage(bucket, file);
	}

	/**
	 * The first argument is expected to be the GCS bucket name <br>
	 * The second argument is expected to be the GCS file name <br>
	 */
	@Override
	public List<GAEApplicationMenu> loadMenuToTable(
			Object... config) {
		validateArguments(config);
		String bucket = Objects.toString(config[0]);
		String file = Objects.toString(config[1]);
		validateConfiguration(bucket, file);
		// The raw JSON is stored under the key "menu" before it is parsed, so the stored row does
		// not depend on the parse below.
		String menujson = saveToTableFromStorage("menu", bucket, file);
		return JsonUtil.fromJson(menujson, new TypeReference<List<GAEApplicationMenu>>() {
		});

	}

	/**
	 * The first argument is expected to be the GCS bucket name <br>
	 * The second argument is expected to be the GCS file name <br>
	 */
	@Override
	public List<GAEApplicationRole> loadRoleToTable(
			Object... config) {
		validateArguments(config);
		// Here the null default keeps a null argument null, so validateConfiguration rejects it.
		String bucket = Objects.toString(config[0], null);
		String file = Objects.toString(config[1], null);
		validateConfiguration(bucket, file);
		// The role JSON is stored whole under the key "role", the same way the menu is.
		String rolejson = saveToTableFromStorage("role", bucket, file);
		return JsonUtil.fromJson(rolejson, new TypeReference<List<GAEApplicationRole>>() {
		});
	}

	/**
	 * The first argument is expected to be the GCS bucket name <br>
	 * The second argument is expected to be the GCS file name <br>
	 */
	@Override
	public List<TaskHandler> loadTaskHandlerToTable(
			Object... config) {
		validateArguments(config);
		String bucket = Objects.toString(config[0]);
		String file = Objects.toString(config[1]);
		validateConfiguration(bucket, file);
		// Unlike menus and roles, the handler JSON is only read and is not saved as a
		// configuration row.
		String menujson = getContentFromStorage(bucket, file);
		List<TaskHandler> handlers = JsonUtil.fromJson(menujson, new TypeReference<List<TaskHandler>>() {
		});
		// Each handler is stored on its own, in list order, replacing one loaded before.
		ITaskHandlerBL<TaskHandler> handlerBl = InstanceFactory.getInstance(
				TaskHandlerBL.class, TaskHandler.class);
		for (TaskHandler taskHandler : handlers) {
			handlerBl.update(taskHandler);
		}
		return handlers;
	}

	public String saveToTableFromStorage(String key, String bucket, String file) {
		try {
			String menujson = getContentFromStorage(bucket, file);
			// newInstance builds an empty model of the configured class; its key and value are
			// then set, and the row is written through the inherited update.
			T appconfig = modelClass.newInstance();
			appconfig.setKey(key);
			appconfig.setValue(menujson);
			update(appconfig);
			return menujson;
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error loading the data to table", e);
			throw new InternalException("LOADING_FROM_STORAGE_FAILED",
					new Object[] { key, bucket, file });
		}
	}

	public String getContentFromStorage(String bucket, String file) {
		InputStream stream = null;
		try {
			stream = getStream(bucket, file);
			// The whole object is decoded as UTF-8 text in a single read.
			return IOUtils.toString(stream, StandardCharsets.UTF_8);
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error loading the data to table", e);
			throw new InternalException("LOADING_FROM_STORAGE_FAILED",
					new Object[] { bucket, file });
		} finally {
			// The close call runs whether reading succeeded or failed.
			com.eva.base.util.IOUtils.close(stream);
		}
	}

	private List<T> saveConfigurationFromStorage(String bucket, String file) {
		InputStream stream = getStream(bucket, file);
		ConfigStreamConfigLoader loader = new ConfigStreamConfigLoader(stream);

		// Rows are written in the order of the loader's key set, each with PersistenceType.DB, and
		// the returned list holds what update gave back. Duplicate keys were already rejected by
		// the parser.
		Set<String> keys = loader.keys();
		List<T> menus = new ArrayList<>();
		for (String string : keys) {
			menus.add(update(PersistenceType.DB, (T) loader.get(string)));
		}
		return menus;
	}

	/**
	 * Describes the object to the storage layer by bucket, file name and App Engine project id,
	 * and returns the open stream. Closing it is left to the caller, as getContentFromStorage
	 * does.
	 */
	public InputStream getStream(String bucket, String file) {
		Map<Options, Object> metaInfo = new HashMap<>();
		metaInfo.put(GCSOption.BUCKET_NAME, bucket);
		metaInfo.put(GCSOption.FILE_NAME, file);
		metaInfo.put(GCSOption.PROJECT_ID, AppEngineProperty.PROJECT_ID);
		StorageOptions filter = new CloudStorageOptions(file, metaInfo);
		CloudStorage storage = new CloudStorage();
		return storage.stream(filter);
	}

	public void validateConfiguration(String bucket, String file) {
		ValidationException exception = new ValidationException(
				"LOADING_MENU_FROM_STORAGE_FAILED", new Object[] {
						"Failed in validation of bucket and file" });
		// Both checks run before anything is thrown, so problems are reported together; for
		// example, bucket "" and file null produce two errors in one ValidationException.
		if (StringUtils.isEmpty(bucket)) {
			exception
					.addError(new ValidationError("INVALID_MENU_BUCKET",
							"Bucket", new Object[] { bucket }));
		}
		if (StringUtils.isEmpty(file)) {
			exception
					.addError(new ValidationError("INVALID_MENU_FILE", "File",
							new Object[] { file }));
		}
		if (exception.hasError()) {
			LOGGER.error("Validation error", exception);
			throw exception;
		}
	}

	public ValidationException validateArguments(Object... config) {
		ValidationException exception = new ValidationException(
				"LOADING_MENU_FROM_STORAGE_FAILED", new Object[] { "Failed in validation of bucket and file" });
		// Only the argument count is checked, and arguments past the second are ignored. When the
		// count is fine, the returned exception carries no errors and the loaders here do not use
		// it.
		if (config.length < 2) {
			exception.addError(new ValidationError("INVALID_MENU_CONFIGURATION",
					"Bucket and file are needed for loading the menu from bucket",
					new Object[] {}));
			LOGGER.error("Validation error", exception);
			throw exception;
		}
		return exception;
	}

	public List<String> onBeforeGeneratedValidation() {
		return null;
	}

	public void onAfterGeneratedValidation(List<ValidationError> validationErrors) {
	}
	
	/**
     * Populate the service acl information from json stored in GCS to ServiceAcl table.
     */
	@Override
	public List<ServiceAcl> loadServiceAclToTable(Object... config) {
		validateArguments(config);
        // As in loadRoleToTable, a null argument stays null and fails validation.
        String bucket = Objects.toString(config[0], null);
        String file = Objects.toString(config[1], null);
        validateConfiguration(bucket, file);
        // "ServiceAcl" is used only to label the error raised if loading fails.
        return saveServiceAclToTableFromStream("ServiceAcl", bucket, file);
	}
	
	private List<ServiceAcl> saveServiceAclToTableFromStream(
            String key, String bucket, String file)
    {
        InputStream stream = null;
        ServiceAclBL serviceAclBL = new ServiceAclBL();
        List<ServiceAcl> serviceAclList = new ArrayList<>();
        try {
            // Load the service acl json from the GCS object
            stream = getStream(bucket, file);
            String serviceAclJson = IOUtils.toString(stream, StandardCharsets.UTF_8);

            // convert service config json to map info ...
            Map<String, ServiceAccessMapping> accessMap = JsonUtil.fromJson(serviceAclJson,
                    new TypeReference<Map<String, ServiceAccessMapping>>() {
                    });
            // traverse through each HTTP method (GET/POST/PUT/DELETE) info and
            // store into database using ServiceAclBL
            for (String rootService : accessMap.keySet()) {
                // Each root service's mapping is split by HTTP method, and each method's table is
                // passed on with the method name in lower case, matching the enum constant names.
                ServiceAccessMapping serviceAccessMapping = accessMap.get(rootService);
                processServiceAccessMapping(rootService, serviceAccessMapping.getGet(), ServiceAccessCheckUtil.HTTPMethod.get.name(),
                        serviceAclBL, serviceAclList);
                processServiceAccessMapping(rootService, serviceAccessMapping.getPost(), ServiceAccessCheckUtil.HTTPMethod.post.name(),
                        serviceAclBL, serviceAclList);
                processServiceAccessMapping(rootService, serviceAccessMapping.getPut(), ServiceAccessCheckUtil.HTTPMethod.put.name(),
                        serviceAclBL, serviceAclList);                
                processServiceAccessMapping(rootService, serviceAccessMapping.getDelete(), ServiceAccessCheckUtil.HTTPMethod.delete.name(),
                        serviceAclBL, serviceAclList);                
            }
            return serviceAclList;
        } catch (Exception e) {
            LOGGER.error("Error loading the data to table", e);
            throw new InternalException("LOADING_FROM_STORAGE_FAILED", new Object[] {
                    key, bucket, file });
        } finally {
            com.eva.base.util.IOUtils.close(stream);
        }
    }

    /**
     * Parse the JSON for each http method and store it using ServiceAclBL. The
     * urlmapping has the resource path as a key and list of access roles
     * allowed are defined against that.
     */
    private void processServiceAccessMapping(String rootServicePath,
            Map<String, List<String>> urlMapping, String httpMethod,
            ServiceAclBL serviceAclBL, List<ServiceAcl> serviceAclList)
    {
        // A method whose table is null or empty adds nothing.
        if (urlMapping != null && urlMapping.size() > 0) {
            for (String resourcePath : urlMapping.keySet()) {
                // Each resource path becomes one ServiceAcl row, which is saved through
                // serviceAclBL and also returned to the caller.
                ServiceAcl serviceAcl = new ServiceAcl();
                serviceAcl.setUrl(ServiceAccessCheckUtil.buildUniqueKey(
                        rootServicePath, httpMethod, resourcePath));
                serviceAcl.setAllowedRoles(urlMapping.get(resourcePath));
                serviceAclBL.update(serviceAcl);
                serviceAclList.add(serviceAcl);
            }
        }
    }

}
