package com.vs.eva.gaelibrary.devserver;

import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.InternalException;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.util.IOUtils;
import com.google.auth.Credentials;
import com.google.auth.oauth2.GoogleCredentials;
import com.vs.eva.gaelibrary.base.AppEngineProperty;
import com.vs.eva.gaelibrary.credential.CredentialManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The {@code DevCredentialManager} class is responsible for managing credentials
 * during local development with the Google App Engine.
 *
 * <p>This class reads the provided Google service account credentials in the
 * following precedence:</p>
 * <ol>
 * <li>If the system property <b>GOOGLE_APPLICATION_CREDENTIALS</b> is set, the
 * referenced file is copied to the development credential location.</li>
 * <li>Loads the credential from the development credential location.</li>
 * <li>Falls back to the application default credentials.</li>
 * </ol>
 *
 * <p>If the credentials are not found or provided, the user will need to set
 * them manually, either through the environment settings or by using
 * Cloud SDK to pull the default credentials.</p>
 *
 * <p><b>Note:</b> The credentials file must be placed in the {@code java.io.tmpdir/projectId}
 * directory with the name <b>dev_credential.json</b> for automatic configuration.
 * Alternatively, you can explicitly provide the location of the credentials
 * file using the system variable <b>GOOGLE_APPLICATION_CREDENTIALS</b>.</p>
 *
 * <p>This class extends {@link CredentialManager} and overrides the credential
 * retrieval logic for the development environment.</p>
 */
public class DevCredentialManager extends CredentialManager
{
    /** Logger for logging messages. */
    private static Logger LOGGER = LoggerFactory.getLogger(DevCredentialManager.class);

    /** Name of the system property for Google application credentials. */
    private static final String GOOGLE_APPLICATION_CREDENTIALS = "GOOGLE_APPLICATION_CREDENTIALS";

    /**
     * Retrieves the default credential for local development.
     *
     * <p>This method attempts to load credentials from the location specified
     * by the {@code GOOGLE_APPLICATION_CREDENTIALS} system property. If the
     * credentials are not found, it fails with a message explaining how to set
     * them in the appropriate environment.</p>
     *
     * @return the {@link GoogleCredentials} for the application
     * @throws InternalException if there is an error loading the credentials
     */
    @Override
    public Credentials getDefaultCredential()
    {
        // The stream is declared outside the try so the finally block closes it on every return
        // and throw path.
        InputStream stream = null;
        try
        {
            String tmpDir = System.getProperty("java.io.tmpdir");
            // fileSuffix = PROJECT_ID/dev_credential.json
            String fileSuffix = AppEngineProperty.PROJECT_ID + File.separator + "dev_credential.json";
            // For example, tmpdir "/tmp" and project id "demo" give
            // "/tmp/demo/dev_credential.json".
            File credentialFile = new File(tmpDir, fileSuffix);

            String credProp = System.getProperty(GOOGLE_APPLICATION_CREDENTIALS);
            if(null != credProp)
            {
                System.setProperty(GOOGLE_APPLICATION_CREDENTIALS, credProp);
                // When the property is set, the file is copied on every call and overwrites any
                // existing dev copy. The property therefore wins over a file already in place.
                IOUtils.copy(new File(credProp), credentialFile);
            }
                
            if(credentialFile.exists()) 
            {
                LOGGER.debug("Loading Dev Credential from the file :: " + credentialFile.getAbsolutePath());
                stream = new FileInputStream(credentialFile);
                // getCredential is inherited from CredentialManager.
                return this.getCredential(stream);
                
            }

            LOGGER.warn("Dev Credential is not available in the location :: " + credentialFile.getAbsolutePath());

            // Try getting your application credentials from cloud login
            GoogleCredentials credential = null;
            try
            {
                // Any failure here is swallowed and treated as no credential, which leads to
                // SET_CREDENTIAL_BEFORE_GET_CONNECTION below.
                credential = GoogleCredentials.getApplicationDefault();
            } catch(Exception e)
            { }
            if(null == credential)
            {
                String message = this.getMessage();
                LOGGER.error("Trying to load the configuration from local environment ::" + message);
                throw new InternalException("SET_CREDENTIAL_BEFORE_GET_CONNECTION", new Object[]{message});
            }
            return credential;
        } catch(BaseEvaException gce)
        {
            // Library exceptions pass through unchanged instead of being wrapped as
            // GOOGLE_CREDENTIAL_FAILED.
            throw gce;
        } catch(IOException e)
        {
            // An IOException from copying or opening the file becomes GOOGLE_CREDENTIAL_FAILED.
            // Other runtime exceptions propagate as they are.
            LOGGER.error("Error loading the development credential", e);
            throw new InternalException("GOOGLE_CREDENTIAL_FAILED", e);
        } finally
        {
        	IOUtils.close(stream);
        }
    }

    /**
     * Generates a message with details on how to set up credentials for development.
     *
     * @return a formatted message with instructions on setting credentials
     */
    public String getMessage()
    {
        // The message starts with a line separator so the list begins on its own line when
        // appended to a log entry.
        StringBuilder msg = new StringBuilder();
        msg.append(System.lineSeparator())
                .append("Make sure you have done any one of the following:").append(System.lineSeparator())
                .append("1. Set the property in the environment ")
                .append(GOOGLE_APPLICATION_CREDENTIALS)
                .append("=<location of the file>").append(System.lineSeparator())
                .append("2. Pass as java argumemnt ")
                .append("-D").append(GOOGLE_APPLICATION_CREDENTIALS)
                .append("=<location of the file>").append(System.lineSeparator())
                .append("3. Set the default account for the cloud init by executing the command 'gcloud auth application-default login' in terminal").append(System.lineSeparator())
                .append("4. Place the credential json in " + new File(System.getProperty("java.io.tmpdir"), AppEngineProperty.PROJECT_ID + File.separator + "dev_credential.json")).append(System.lineSeparator());
        return msg.toString();
    }

    /**
     * Prompts the user to enter the location of the credentials file and loads
     * it into an {@link InputStream}.
     *
     * @param reader the {@link BufferedReader} for reading user input
     * @return the {@link InputStream} of the credentials file, or null at the end of the input
     */
    public InputStream readFile(BufferedReader reader)
    {
        // This keeps prompting until an existing path opens, and each retry is a recursive call.
        // The end of the input gives null. The caller owns and must close the returned stream.
        try
        {
            // Enter data using BufferReader
            System.out.print("Enter Location of the credential file :: ");

            // Reading data using readLine
            String readLine = reader.readLine();
            // At the end of the input there is no path left to try.
            if(null == readLine)
            {
                return null;
            }
            File file = new File(readLine);

            // A path that does not exist is prompted again without raising an exception.
            if(!file.exists())
            {
                LOGGER.error("Invalid File");
                return readFile(reader);
            }
            return new FileInputStream(file);
        } catch(Exception e)
        {
            LOGGER.warn("Error Reading the given file", e);
            return readFile(reader);
        }
    }
}
