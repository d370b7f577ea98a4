package com.jalrodex.common.logic.listener;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Does nothing on every callback; extend it to override just the needed ones.
 */
public class WrapperTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
