/*
 * Holds string constants: a separator token and an attachment-bucket setting key.
 */
package com.vs.eva.gaelibrary.util;

import com.eva.base.util.Constants;

public class GAEConstants extends Constants {
  public static final String SEPARATOR = "$_$";
  public static final String ATTACHMENT_BUCKET_NAME = "attachment_bucket_name";
}
