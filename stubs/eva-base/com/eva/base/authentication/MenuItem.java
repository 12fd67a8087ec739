// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// one entry of the application menu: its place in the tree (parentId, order), whether it is a tab,
// its children (sub-tabs or sub-menus) and their ids. Items are equal when their ids are.
package com.eva.base.authentication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class MenuItem implements Serializable, Comparable<MenuItem> {
	private static final long serialVersionUID = 1L;

	private Integer id;
	private Integer parentId;
	private String displayName;
	private boolean tab;
	private int order;
	private List<MenuItem> subTabs;
	private List<MenuItem> subMenus;
	private List<Long> subTabIds;
	private List<Long> subMenuIds;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isTab() {
		return tab;
	}

	public void setTab(boolean tab) {
		this.tab = tab;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public List<MenuItem> getSubTabs() {
		return subTabs;
	}

	public void setSubTabs(List<MenuItem> subTabs) {
		this.subTabs = subTabs;
	}

	public List<MenuItem> getSubMenus() {
		return subMenus;
	}

	public void setSubMenus(List<MenuItem> subMenus) {
		this.subMenus = subMenus;
	}

	public List<Long> getSubTabIds() {
		return subTabIds;
	}

	public void setSubTabIds(List<Long> subTabIds) {
		this.subTabIds = subTabIds;
	}

	public List<Long> getSubMenuIds() {
		return subMenuIds;
	}

	public void setSubMenuIds(List<Long> subMenuIds) {
		this.subMenuIds = subMenuIds;
	}

	public void addTabAndSort(MenuItem item) {
		subTabs = addAndSort(subTabs, item);
	}

	public void addMenuAndSort(MenuItem item) {
		subMenus = addAndSort(subMenus, item);
	}

	private static List<MenuItem> addAndSort(List<MenuItem> items, MenuItem item) {
		List<MenuItem> sorted = items == null ? new ArrayList<>() : items;
		sorted.add(item);
		Collections.sort(sorted);
		return sorted;
	}

	@Override
	public int compareTo(MenuItem other) {
		return Comparator.comparingInt(MenuItem::getOrder)
				.thenComparing(MenuItem::getId, Comparator.nullsLast(Comparator.naturalOrder())).compare(this, other);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MenuItem && Objects.equals(id, ((MenuItem) other).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
