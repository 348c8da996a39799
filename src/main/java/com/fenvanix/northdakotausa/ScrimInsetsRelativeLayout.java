package com.fenvanix.northdakotausa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout  {
	/**
	 * Painted over the inset bands. It uses the ScrimInsetsFrameLayout styleable, so all three
	 * scrim layouts share the same attribute.
	 */
	private Drawable scrimDrawable;
 
    // Container's insets. These are set to match Window's insets when method is called (matches system insets)
    private Rect insets;
 
    // Listener registered for inset changes.
    private OnInsetsCallback insetsCallback;
 
    // Temporarily used to hold rectangles and calculate bounds.
    private Rect scrimBounds = new Rect();
 
 
    public interface OnInsetsCallback {
    }
 
 
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }
 
 
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }
 
 
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray styleAttributes = context.obtainStyledAttributes(attrs,
        		R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
 
        // Returning here leaves scrimDrawable null, so draw paints no scrim.
        if ( styleAttributes == null ) return;
 
        scrimDrawable = styleAttributes.getDrawable(0);
 
        // The drawable has already been fetched, so it stays usable after the TypedArray is
        // recycled.
        styleAttributes.recycle();
        // Drawing stays off until insets arrive; fitSystemWindows turns it back on when a drawable
        // exists.
        setWillNotDraw(true);
    }
 
 
    @Override public void draw(Canvas canvas) {
        // Children are drawn first so the scrim covers them.
        super.draw(canvas);
 
        final int width = getWidth();
        final int height = getHeight();
        if ( insets == null || scrimDrawable == null ) return;
        final int saveCount = canvas.save();
        // Offsetting by the scroll keeps the bands on the visible edges while the content scrolls;
        // restoreToCount undoes this.
        canvas.translate(getScrollX(), getScrollY());
        // Top
        scrimBounds.set(0, 0, width, insets.top);
        // For example, at 1080×1920 with top 75 and bottom 144, the side bands run from y 75 to
        // 1776, so they never overlap the top or bottom bands.
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        // Bottom
        scrimBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        // Left
        scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        // Right
        scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
 
        canvas.restoreToCount(saveCount);
    }
 
    
    /**
     * This method is called when window insets are available for the current window. 
     * It allows us to capture the window dimensions and do some other things dealing 
     * with statusbar. We keep the rect and apply it later to set the foreground with 
     * appropriate width and height.
     * */
        @Override
        protected boolean fitSystemWindows(Rect rect) {
            // The rect is copied so later changes to the passed rect don't alter the stored
            // insets.
            insets = new Rect(rect);
            setWillNotDraw(scrimDrawable == null);
            android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        	
            // Returning true stops the insets being passed to children.
            return true; // consume window insets
        }
    
 
    /**
     *  This method is called right after view is attached. We handle foreground 
     *  drawble callback so we run invalidate() and capture dimensions later. 
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets the drawable's invalidations reach this view. It is cleared on detach
        // so the drawable stops referring to a detached view.
        if ( scrimDrawable != null ) scrimDrawable.setCallback(this);
    }
 
 
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if ( scrimDrawable != null ) scrimDrawable.setCallback(null);
    }
 
 
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }


}
