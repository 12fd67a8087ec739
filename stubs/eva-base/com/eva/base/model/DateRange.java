// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a period from one date to another.
package com.eva.base.model;

import java.io.Serializable;
import java.util.Date;

public class DateRange implements Serializable {
	private static final long serialVersionUID = 1L;

	private Date from;
	private Date to;

	public Date getFrom() {
		return from;
	}

	public void setFrom(Date from) {
		this.from = from;
	}

	public Date getTo() {
		return to;
	}

	public void setTo(Date to) {
		this.to = to;
	}
}
