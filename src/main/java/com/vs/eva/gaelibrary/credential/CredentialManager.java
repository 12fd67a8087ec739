/*
 * Loads Google credentials in three ways: application default credentials, a credential JSON
 * stream, or a JSON file read from a Cloud Storage bucket. The bucket path first builds a
 * GCSConnection authorised with the default credential. It then streams the file through
 * CloudStorage and hands the stream to the stream parser. In every method a failure to load
 * becomes an InternalException with the code GOOGLE_CREDENTIAL_FAILED, while a BaseEvaException
 * already raised below passes through unchanged.
 */
package com.vs.eva.gaelibrary.credential;

import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.InternalException;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.storage.providers.Options;
import com.eva.base.storage.providers.StorageOptions;
import com.google.auth.Credentials;
import com.google.auth.oauth2.GoogleCredentials;
import com.vs.eva.gaelibrary.base.AppEngineProperty;
import com.vs.eva.gaelibrary.gcs.CloudStorage;
import com.vs.eva.gaelibrary.gcs.CloudStorageOptions;
import com.vs.eva.gaelibrary.gcs.GCSConnection;
import com.vs.eva.gaelibrary.gcs.GCSOption;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CredentialManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CredentialManager.class);

    public Credentials getDefaultCredential() {
        try {
            return GoogleCredentials.getApplicationDefault();
        } catch (IOException e) {
            throw new InternalException("GOOGLE_CREDENTIAL_FAILED", e);
        }
    }

    /**
     * The BaseEvaException catch lets getDefaultCredential's own InternalException pass without a
     * second wrap.
     */
    public Credentials getCredential(String projectId) {
        try {
            if (StringUtils.equals(projectId, AppEngineProperty.PROJECT_ID)) {
                return getDefaultCredential();
            }
            return GoogleCredentials.getApplicationDefault();
        } catch (BaseEvaException e) {
            throw e;
        } catch (IOException e) {
            throw new InternalException("GOOGLE_CREDENTIAL_FAILED", e);
        }
    }

    /**
     * The caller owns the stream; the bucket overload closes its own through try-with-resources.
     */
    public Credentials getCredential(InputStream stream) {
        try {
            GoogleCredentials credential = GoogleCredentials.fromStream(stream);
            LOGGER.debug("Loaded Credential");
            return credential;
        } catch (BaseEvaException e) {
            throw e;
        } catch (IOException e) {
            throw new InternalException("GOOGLE_CREDENTIAL_FAILED", e);
        }
    }

    public Credentials getCredential(String bucket, String file) {
        try {
            CloudStorage storage = new CloudStorage();
            Map<Options,Object> metaInfo = new HashMap<>();
            metaInfo.put(GCSOption.BUCKET_NAME, bucket);
            metaInfo.put(GCSOption.FILE_NAME, file);
            // The project for the read is always this application's PROJECT_ID, whatever bucket is
            // named.
            metaInfo.put(GCSOption.PROJECT_ID, AppEngineProperty.PROJECT_ID);
            GCSConnection connection = new GCSConnection(AppEngineProperty.PROJECT_ID);
            connection.useCredential(getDefaultCredential());
            metaInfo.put(GCSOption.STORAGE_SERVICE, connection);
            StorageOptions options = new CloudStorageOptions(file, metaInfo);
            // try-with-resources closes the stream once parsing ends, whether it succeeded or
            // threw.
            try (InputStream stream = storage.stream(options)) {
                return getCredential(stream);
            }
        } catch (BaseEvaException e) {
            throw e;
        } catch (Exception e) {
            throw new InternalException("GOOGLE_CREDENTIAL_FAILED", e);
        }
    }
}
