/*
 * Empty package-private class with no fields, methods or behaviour.
 */
package com.brarovik.fuyou.business;

class BusinessFlowPlaceholder {

}
