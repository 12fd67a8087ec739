// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// an ordering on one property, ascending unless told otherwise.
package com.eva.base.dal;

public class Sort {

	public enum Direction {
		ASC, DESC
	}

	private final String property;
	private final Direction direction;

	public Sort(String property) {
		this(property, Direction.ASC);
	}

	public Sort(String property, Direction direction) {
		this.property = property;
		this.direction = direction;
	}

	public String getProperty() {
		return property;
	}

	public Direction getDirection() {
		return direction;
	}

	@Override
	public String toString() {
		return property + " " + direction;
	}
}
