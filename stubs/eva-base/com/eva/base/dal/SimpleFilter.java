// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// one condition "field operator value"; EQUAL when no operator is given.
package com.eva.base.dal;

public class SimpleFilter implements Filter {
	private final String field;
	private final Object value;
	private final Operator operator;

	public SimpleFilter(String field, Object value) {
		this(field, value, Operator.EQUAL);
	}

	public SimpleFilter(String field, Object value, Operator operator) {
		this.field = field;
		this.value = value;
		this.operator = operator;
	}

	public String getField() {
		return field;
	}

	public Object getValue() {
		return value;
	}

	public Operator getOperator() {
		return operator;
	}

	@Override
	public String toString() {
		return field + " " + operator + " " + value;
	}
}
