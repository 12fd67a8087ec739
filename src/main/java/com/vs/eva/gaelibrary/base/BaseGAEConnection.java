/*
 * Base for App Engine connections that carry a project id and a persistence type, and that build
 * Google credentials from servlet context settings. getCredential derives a parameter key with
 * getFileconfig, reads the bucket and the file name from the context loader, and passes both to
 * the credential factory.
 */
package com.vs.eva.gaelibrary.base;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.dal.providers.connection.Connection;
import com.eva.base.exception.InternalException;
import com.eva.base.loader.ServletContextParamLoader;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.google.auth.Credentials;
import com.vs.eva.gaelibrary.credential.CredentialFactory;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseGAEConnection<T> implements Connection<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseGAEConnection.class);

    private String projectId;

    private PersistenceType type;

    public BaseGAEConnection(String projectId, PersistenceType type) {
        this.projectId = projectId;
        this.type = type;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public PersistenceType type() {
        return this.type;
    }

    protected Credentials getCredential() {

        ServletContextParamLoader loader = ServletContextParamLoader.getInstance();

        final String configBucket = loader.get("config_bucket");
        final String file = getFileconfig();
        final String fileName = loader.get(file);

        LOGGER.debug("loading the credential from the bucket {}, file {}", configBucket, fileName);

        // Either value being empty fails at once, and the exception carries both parameter names,
        // "config_bucket" and the derived key, whichever of them was missing.
        if (StringUtils.isEmpty(configBucket) || StringUtils.isEmpty(fileName)) {

            throw new InternalException(GaeErrorCode.CONTEXT_INIT_PARAM_NOT_FOUND, new Object[]{"config_bucket", file});
        }

        Credentials credential = CredentialFactory.getManager().getCredential(configBucket, fileName);

        LOGGER.info("Successfully loaded the credential for the project {} , type {}", getProjectId(),
                type());

        return credential;
    }

    /**
     * Builds the context parameter key, not the file name: projectId "p1" with a type named
     * DATASTORE gives "p1_datastore_auth_file_json", and the value stored under that key is the
     * file name.
     */
    public String getFileconfig() {

        return getProjectId() + "_" + StringUtils.lowerCase(type().name()) + "_auth_file_json";
    }
}
