// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a stored model's table name, key fields, table transformer and search index name.
package com.eva.base.annotations;

import com.eva.base.model.ITableTransformer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

	String name() default "";

	String[] keys() default {};

	@SuppressWarnings("rawtypes")
	Class<? extends ITableTransformer> mapper() default ITableTransformer.class;

	String searchIndex() default "";
}
