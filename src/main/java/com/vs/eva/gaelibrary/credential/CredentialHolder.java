/*
 * Keeps Google OAuth2 credentials in a HashMap keyed by string, giving SingletonGenerator a store
 * in which it can get, set, test, invalidate and clear them.
 */
package com.vs.eva.gaelibrary.credential;

import com.eva.base.factory.SingletonGenerator;
import com.google.api.client.auth.oauth2.Credential;

import java.util.HashMap;
import java.util.Map;

public class CredentialHolder implements SingletonGenerator.Holder<String, Credential> {
    private final Map<Object, Credential> credentials = new HashMap<>();

    @Override
    public Credential get(String key) {
        return credentials.get(key);
    }

    @Override
    public void set(String key, Credential credential) {
        credentials.put(key, credential);
    }

    @Override
    public boolean has(String key) {
        // Tells a stored null apart from a missing key, which get cannot do, since both give null
        // there.
        return credentials.containsKey(key);
    }

    public void flush() {
        credentials.clear();
    }

    @Override
    public Credential invalidate(String key) {
        return credentials.remove(key);
    }
}
