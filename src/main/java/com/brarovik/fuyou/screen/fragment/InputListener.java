/*
 * Marker interface with no methods; NoopInputListener implements it.
 */
package com.brarovik.fuyou.screen.fragment;

public interface InputListener {

}
