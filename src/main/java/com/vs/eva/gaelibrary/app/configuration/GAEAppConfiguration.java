/*
 * Application configuration entity mapped to the ApplicationConfiguration table, with "key" as its
 * key field; it adds nothing to AppConfiguration.
 */
package com.vs.eva.gaelibrary.app.configuration;

import com.eva.base.annotations.Table;
import com.eva.base.appconfiguration.AppConfiguration;

@Table(name = "ApplicationConfiguration", keys = "key")
public class GAEAppConfiguration extends AppConfiguration {

	private static final long serialVersionUID = -5047376716408992203L;

}
