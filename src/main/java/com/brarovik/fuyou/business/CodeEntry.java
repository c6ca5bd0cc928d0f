/*
 * Pairs an id with its varargs code array, kept by reference as given.
 */
package com.brarovik.fuyou.business;

class CodeEntry {
    int id;
    int[] codes;

    CodeEntry(int id, int... codes) {
        this.id = id;
        this.codes = codes;
    }
}
