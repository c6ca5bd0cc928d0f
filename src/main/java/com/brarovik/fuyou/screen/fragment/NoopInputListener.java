/*
 * Implements the empty InputListener; InputFragment holds one as emptyListener.
 */
package com.brarovik.fuyou.screen.fragment;

final class NoopInputListener implements InputListener {
}
