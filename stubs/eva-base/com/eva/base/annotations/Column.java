// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a stored field's name, whether it is indexed and its transformer.
package com.eva.base.annotations;

import com.eva.base.model.ITransformer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

	String name() default "";

	boolean index() default true;

	@SuppressWarnings("rawtypes")
	Class<? extends ITransformer> mapper() default ITransformer.class;
}
