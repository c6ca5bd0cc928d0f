/*
 * Links a handler class to the codes that select it, and holds the instance
 * ActionRouter.findHandler creates and caches.
 */
package com.brarovik.fuyou.business;

class HandlerEntry {
    Class handlerClass;
    int[] codes;
    Business instance;

    HandlerEntry(Class handlerClass, int... codes) {
        this.handlerClass = handlerClass;
        this.codes = codes;
    }
}
