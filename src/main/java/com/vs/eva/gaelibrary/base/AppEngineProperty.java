package com.vs.eva.gaelibrary.base;

import com.google.appengine.api.utils.SystemProperty;

/**
 * Every value is read once, when the class loads. IS_DEV is true only when the runtime reports the
 * Development environment, and false when none is set.
 */
public final class AppEngineProperty {

    public static final String PROJECT_ID = SystemProperty.applicationId.get();
    public static final String APP_VERSION = SystemProperty.applicationVersion.get();
    public static final String APP_ENIGNE_VERSION = SystemProperty.version.get();
    public static final String ENVIRONMENT = SystemProperty.environment.get();
    public static final boolean IS_DEV = SystemProperty.Environment.Value.Development.value().equals(ENVIRONMENT);
}
