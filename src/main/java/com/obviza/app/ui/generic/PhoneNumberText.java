/*
 * An EditText that keeps the soft keyboard closed. After each focus change and each touch is
 * handled normally, it asks InputMethodManager to hide the keyboard whenever the input method is
 * active for this view.
 */
package com.obviza.app.ui.generic;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class PhoneNumberText extends EditText {

	public PhoneNumberText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null && imm.isActive(this)) {
			imm.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// super runs first, so cursor placement and click handling still happen before the
		// keyboard is hidden, and its result is returned unchanged.
		boolean res = super.onTouchEvent(event);

		InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && imm.isActive(this)) {
			imm.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
		}

		return res;
	}

}
