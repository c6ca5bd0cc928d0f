package com.brarovik.fuyou.screen.fragment;

import android.text.TextWatcher;

/**
 * Package-private. InputFragment holds a single static instance of it as emptyWatcher.
 */
final class EmptyTextWatcher implements TextWatcher {
}
