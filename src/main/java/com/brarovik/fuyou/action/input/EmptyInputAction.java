/*
 * Base for inputs whose empty entry is answered with 3, by overriding onEmpty.
 */
package com.brarovik.fuyou.action.input;

public class EmptyInputAction extends InputAction {
	
	@Override
	protected int onEmpty() {
		return 3;
	}
}
