// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// how a field goes into the search index: indexed or not, its transformer and its search data type.
package com.eva.base.annotations;

import com.eva.base.model.ITransformer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Searchable {

	boolean index() default true;

	@SuppressWarnings("rawtypes")
	Class<? extends ITransformer> mapper() default ITransformer.class;

	String dataType() default "String";
}
