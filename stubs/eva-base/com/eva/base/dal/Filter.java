// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a query condition, simple or composite, and the operators a simple one may use.
package com.eva.base.dal;

public interface Filter {

	enum Operator {
		EQUAL("="), NOT_EQUAL("!="), GREATER_THAN(">"), GREATER_THAN_OR_EQUAL(">="), LESS_THAN("<"),
		LESS_THAN_OR_EQUAL("<="), IN("IN"), CONTAINS("CONTAINS");

		private final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}

		public String symbol() {
			return symbol;
		}
	}
}
