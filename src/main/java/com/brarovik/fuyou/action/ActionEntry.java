/*
 * Holds one action class, its lazily created shared instance and ids.
 */
package com.brarovik.fuyou.action;

class ActionEntry {
	Class actionClass;
	Action actionInstance;
	int[] actionIds;

	ActionEntry(Class actionClass, int... actionIds) {
		this.actionClass = actionClass;
		this.actionIds = actionIds;
	}
}
