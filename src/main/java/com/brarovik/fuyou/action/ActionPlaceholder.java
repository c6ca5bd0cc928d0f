/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.brarovik.fuyou.action;

class ActionPlaceholder {
}
