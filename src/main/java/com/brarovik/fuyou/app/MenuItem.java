/*
 * Immutable value: the seven public final fields are set once by the constructor and read
 * directly. There are no getters and no check on the ids or strings passed in.
 */
package com.brarovik.fuyou.app;

/**
 * One entry of MenuTable: a menu shown from layoutId, or a button (viewId) that starts transCode.
 * The ids are the table's own; parentNodeId -1 marks a top-level menu.
 */
public class MenuItem {
	public final int menuNodeId;
	public final int parentNodeId;
	public final int viewId;
	public final int transCode;
	public final int layoutId;
	public final String title;
	public final String tag;

	public MenuItem(int menuNodeId, int parentNodeId, int viewId, int transCode, int layoutId, String title, String tag) {
		this.menuNodeId = menuNodeId;
		this.parentNodeId = parentNodeId;
		this.viewId = viewId;
		this.transCode = transCode;
		this.layoutId = layoutId;
		this.title = title;
		this.tag = tag;
	}
}
