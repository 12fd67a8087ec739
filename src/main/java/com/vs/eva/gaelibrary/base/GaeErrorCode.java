/*
 * Holds the string error codes passed to the library's exceptions, such as InternalException,
 * LockException and UnSupportedOperator, together with their message arguments. Codes are grouped
 * by area: filters, initialization and credentials, transactions, queries, locking, menus,
 * configuration, users and tasks. Anything that matches on a code compares the string value, not
 * the constant name.
 */
package com.vs.eva.gaelibrary.base;

public class GaeErrorCode {

    /**
     * The value reverses the words of the constant name, so code that matches on the string must
     * use INVALID_ENUM_FILTER.
     */
    public static final String INVALID_FILTER_ENUM = "INVALID_ENUM_FILTER";

    public static final String FIRESTORE_INITIALIZATION_FAILED = "FIRESTORE_INITIALIZATION_FAILED";

    public static final String CLOUD_STORAGE_INITIALIZATION_FAILED = "CLOUD_STORAGE_INITIALIZATION_FAILED";

    /**
     * BaseGAEConnection.getCredential throws this with two arguments: the name "config_bucket" and
     * the derived auth file parameter key.
     */
    public static final String CONTEXT_INIT_PARAM_NOT_FOUND = "CONTEXT_INIT_PARAM_NOT_FOUND";

    public static final String GOOGLE_CREDENTIAL_FAILED = "GOOGLE_CREDENTIAL_FAILED";

    public static final String SET_CREDENTIAL_BEFORE_GET_CONNECTION = "SET_CREDENTIAL_BEFORE_GET_CONNECTION";

    public static final String ANOTHER_TRANSACTION_INPROGRESS = "ANOTHER_TRANSACTION_INPROGRESS";

    public static final String PERSISTENCE_NOT_DEFINED = "PERSISTENCE_NOT_DEFINED";

    public static final String TRANSACTION_FAILED = "TRANSACTION_FAILED";

    public static final String ERROR_PERSISTING_OBJECT_IN_TRANSACTION = "ERROR_PERSISTING_OBJECT_IN_TRANSACTION";

    public static final String ERROR_DELETING_OBJECT_IN_TRANSACTION = "ERROR_DELETING_OBJECT_IN_TRANSACTION";

    public static final String TRANSACTION_NOT_AVAILABLE = "TRANSACTION_NOT_AVAILABLE";

    public static final String ERROR_EXECUTING_QUERY = "ERROR_EXECUTING_QUERY";

    public static final String SEARCH_OFFSET_LIMIT_EXCEEDED = "SEARCH_OFFSET_LIMIT_EXCEEDED";
    public static final String INVALID_FILTER_INSTANCE = "INVALID_FILTER_INSTANCE";
    public static final String INVALID_FILTER_OPERATOR = "INVALID_FILTER_OPERATOR";

    public static final String INITIALIZE_APP_CONFIG_CACHE_FIRST = "INITIALIZE_APP_CONFIG_CACHE_FIRST";

    /**
     * SynchronizeCache passes the key and the timeout in whole seconds, and TimeUnit truncation
     * turns a 1500 ms timeout into 1.
     */
    public static final String LOCK_WAIT_TIMEOUT = "LOCK_WAIT_TIMEOUT";

    /**
     * SynchronizeCache raises this from query, because a lock can never be loaded on a cache miss.
     */
    public static final String QUERY_LOCK_NOT_ALLOWED = "QUERY_LOCK_NOT_ALLOWED";

    public static final String DUPLICATE_MENU_KEY = "DUPLICATE_MENU_KEY";
    public static final String INVALID_MENU_BUCKET = "INVALID_MENU_BUCKET";
    public static final String INVALID_MENU_CONFIGURATION = "INVALID_MENU_CONFIGURATION";
    public static final String INVALID_MENU_FILE = "INVALID_MENU_FILE";
    public static final String LOADING_MENU_FROM_STORAGE_FAILED = "LOADING_MENU_FROM_STORAGE_FAILED";

    public static final String LOADING_FROM_STORAGE_FAILED = "LOADING_FROM_STORAGE_FAILED";

    public static final String DUPLICATE_CONFIG_KEY = "DUPLICATE_CONFIG_KEY";

    public static final String CURRENT_USERS_NEED_IMPLEMENTATION = "CURRENT_USERS_NEED_IMPLEMENTATION";

    public static final String LOGIN_NOT_ALLOWED = "LOGIN_NOT_ALLOWED";
    public static final String USER_NOT_LOGGED_IN = "USER_NOT_LOGGED_IN";

    public static final String TASK_UPDATE_NOT_SUPPORTED = "TASK_UPDATE_NOT_SUPPORTED";
    public static final String TASK_DELETE_NOT_SUPPORTED = "TASK_DELETE_NOT_SUPPORTED";
    public static final String TASK_URL_NOT_CONFIGURED = "TASK_URL_NOT_CONFIGURED";
    public static final String TASK_QUEUE_UNKNOWN = "TASK_QUEUE_UNKNOWN";
    public static final String TASK_ASYNC_EXECUTION_NOT_SUPPORTED = "TASK_ASYNC_EXECUTION_NOT_SUPPORTED";

}
