/*
 * Holds an id and its ordered codes, kept by reference, for ActionRouter.getCodes.
 */
package com.brarovik.fuyou.business;

class TableEntry {
    int id;
    int[] codes;

    TableEntry(int id, int... codes) {
        this.id = id;
        this.codes = codes;
    }
}
