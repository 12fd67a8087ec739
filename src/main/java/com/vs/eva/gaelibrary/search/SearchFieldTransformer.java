/*
 * Converts reflected Java fields into App Engine Search document fields and reads them back.
 * setField takes the type name from the @Searchable dataType when present, or else from the
 * declared class's simple name. setValueToFieldBuilder lower-cases that name to choose a date,
 * number or text field, and it re-dispatches fields declared as Object by the value's runtime
 * class. Nested values are stored under "prefix__name". getField and getOnlyFieldValue use the
 * same naming to fetch one stored value and convert or cast it to the requested type.
 */
package com.vs.eva.gaelibrary.search;

import com.eva.base.annotations.Searchable;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.model.DateRange;
import com.eva.base.model.Lookup;
import com.eva.base.util.ReflectionUtil;
import com.google.appengine.api.search.Document;
import com.google.appengine.api.search.Field;
import com.google.appengine.api.search.ScoredDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.StringUtils;

public class SearchFieldTransformer implements GAESearchConstants {

	private static final Logger LOGGER = LoggerFactory.getLogger(SearchFieldTransformer.class);
	
	private static final String PREFIX_FIELD_SEPERATOR = "__";
        
    /**
     * The list is unmodifiable, so callers cannot alter the shared list.
     */
    public static final List<Class<?>> CUSTOM_MULTI_FIELD_TYPES;
	
	static{
        List<Class<?>> customMultiFieldTypes = new ArrayList<Class<?>>();
        customMultiFieldTypes.add(Lookup.class);
        customMultiFieldTypes.add(DateRange.class);
        CUSTOM_MULTI_FIELD_TYPES = Collections.unmodifiableList(customMultiFieldTypes);
    }

    public static List<Field> setField(Searchable searchAnnotation, java.lang.reflect.Field field, Object value, String prefixFieldName){
        // A null field gives null, whereas an unhandled type gives an empty list.
        if(null == field) return null;
        
        String clazzType= field.getType().getSimpleName();
        if(searchAnnotation != null) {
        	// The annotation wins over the declared type; for example, a Long field annotated with
        	// dataType "string" is indexed as text.
        	clazzType = searchAnnotation.dataType();
        }
        return setValueToFieldBuilder(field, value, clazzType, prefixFieldName);
    }

    private static List<Field> setValueToFieldBuilder(java.lang.reflect.Field field, Object value, String clazzType, String prefixFieldName) {
        LOGGER.debug("Set value to field builder for class :" + clazzType);
        String docFieldName = getDocFieldName(prefixFieldName, field.getName());
        Field.Builder builder = Field.newBuilder().setName(docFieldName);

        // Unmodifiable empty list, returned when nothing is indexed: a null date or an unhandled
        // type.
        List<Field> fields= Collections.emptyList(); 
        switch (clazzType.toLowerCase()) {
            case DATE_TYPE:
                if (value != null) {
                    fields = new ArrayList<>(1);
                    fields.add(builder.setDate((Date) value).build());
                }
                break;
            case LONG_TYPE:
            case NUMBER_TYPE:
            case DOUBLE_TYPE:
                fields = new ArrayList<>(1);
                // long, number and double all become one numeric field, after ConvertUtils turns
                // the value into a Double.
                fields.add(builder.setNumber((Double)ConvertUtils.convert(value, Double.class)).build());
                break;
            case CLOCK_TYPE:
            case STRING_TYPE:
            case BOOLEAN_TYPE:
                fields = new ArrayList<>(1);
                // clock, string and boolean are stored as the value's toString text, and a null
                // value stays null text.
                fields.add(builder.setText(Objects.toString(value, null)).build());
                break;
            default:
            	// For fields declared as Object the runtime class chooses the type, once: a runtime
            	// class that is not handled either is logged below. A null value is indexed as a
            	// string.
            	if(Object.class.equals(field.getType()) && (value == null || !value.getClass().getSimpleName().equals(clazzType))) {
            		if(value ==null) {
            			fields = setValueToFieldBuilder(field, value, String.class.getSimpleName(), prefixFieldName);
            		} else{
                        // The recursive call passes the runtime simple name, which then equals
                        // clazzType, so it is not re-dispatched a second time. A Long value
                        // becomes "long" and is stored as a number. An Integer becomes "integer",
                        // matches no case, and falls to the custom-object check.
                        fields = setValueToFieldBuilder(field, value, value.getClass().getSimpleName(), prefixFieldName);
            		}
            		break;
            	}
                if(ReflectionUtil.isCustomObject(field)){
                    //Check for custom objects and handle
                    fields = new ArrayList<>(1);
                    fields.add(builder.setText(Objects.toString(value, null)).build());
                }else{
                    LOGGER.error("Classtype :"+clazzType+ " not handled");
                }
                break;
        }
        return fields;
    }
    
    private static String getDocFieldName(String prefixFieldName, String fieldName) {
        // For example, prefix "address" and field "city" give "address__city", and a null or empty
        // prefix leaves "city".
        return StringUtils.isEmpty(prefixFieldName)?fieldName:(prefixFieldName + PREFIX_FIELD_SEPERATOR + fieldName);
	}

	public static Object getField(Document doc, String fieldName, String prefixFieldName, Class<?> fieldType){
        if(null == doc || StringUtils.isEmpty(fieldName)) return null;
        //We are assuming that doc will be having only one value for the doc field.
        String docFieldName = getDocFieldName(prefixFieldName, fieldName);
        // A missing field reads as null, just like a null document or an empty name, before
        // getOnlyField is reached.
        if(doc.getFieldCount(docFieldName) == 0) return null;
        Field field = doc.getOnlyField(docFieldName);
        Object obj = null;
        Field.FieldType type = field.getType();
        // Text and number values are converted to fieldType with ConvertUtils, so a stored number
        // can be read as Long. Date, atom and geo-point values are returned as stored, and any
        // other field type gives null.
        if(Field.FieldType.TEXT == type){
            obj = field.getText();
            return ConvertUtils.convert(obj, fieldType);
        }else if(Field.FieldType.NUMBER == type){
            obj = field.getNumber();
            return ConvertUtils.convert(obj, fieldType);
        }
        else if(Field.FieldType.DATE == type)  obj = field.getDate();
        else if(Field.FieldType.ATOM == type) obj = field.getAtom();
        else if(Field.FieldType.GEO_POINT == type) obj = field.getGeoPoint();
        return obj;
    }
	
	public static <T> T getOnlyFieldValue(ScoredDocument scoredDoc, String fieldName, String prefixFieldName, Class<T> fieldType){
		Object obj = getField(scoredDoc, fieldName, prefixFieldName, fieldType);
		if(null == obj) return null;
		// The cast throws ClassCastException when an unconverted value, such as a date, is
		// requested as another type.
		return fieldType.cast(obj);
	}

}
