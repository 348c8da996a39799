/*
 * Extends TextView so the view always reports itself as focused, and forwards focus and
 * window-focus changes to TextView only when focus is gained.
 */
package com.fenvanix.northdakotausa;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);		
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
	     super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	@Override
	public boolean isFocused() {
		// Returns true whatever the real focus is, so TextView code that checks focus behaves as
		// if this view had it.
		return true;		
	}
	
	@Override
	protected void onFocusChanged (boolean focused, int direction, Rect previouslyFocusedRect)	{
		// A loss of focus is dropped here, so TextView never learns that focus left.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
		
}
