/*
 * Hands out one CredentialManager obtained through SingletonGenerator, choosing
 * DevCredentialManager when AppEngineProperty.IS_DEV is true and the plain CredentialManager
 * otherwise.
 */
package com.vs.eva.gaelibrary.credential;

import com.eva.base.factory.SingletonGenerator;
import com.vs.eva.gaelibrary.base.AppEngineProperty;
import com.vs.eva.gaelibrary.devserver.DevCredentialManager;

public class CredentialFactory {

    private static SingletonGenerator.Singleton<CredentialManager> singleton = new SingletonGenerator.Singleton<>();

    public static CredentialManager getManager() {
        // The generator is given the static holder and a builder; the builder ignores its key
        // argument.
        return SingletonGenerator.getSingleton(singleton, (key) -> getCredentialProvider());
    }

    private static CredentialManager getCredentialProvider() {
        if (!AppEngineProperty.IS_DEV) {
            return new CredentialManager();
        }
        return new DevCredentialManager();
    }
}
