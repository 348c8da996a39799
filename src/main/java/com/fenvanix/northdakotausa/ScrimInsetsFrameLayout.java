package com.fenvanix.northdakotausa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * ScrimInsetsFrameLayout
 * Scrim == "veil". Here scrimming means coloring the system insets */
public class ScrimInsetsFrameLayout extends FrameLayout  {
    /**
     * Painted over the inset bands. It is read from index 0 of the ScrimInsetsFrameLayout
     * styleable.
     */
    private Drawable insetForeground;
 
    // Container's insets. This are set to match Window's insets when method is called (matches system insets)
    private Rect insets;
 
    // Listener registered for inset changes.
    private OnInsetsCallback onInsetsCallback;
 
    // Temporarily used to hold rectangles and calculate bounds.
    private Rect tempRect = new Rect();
 
 
    public interface OnInsetsCallback {
    }
 
 
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }
 
 
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }
 
 
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray styleAttributes = context.obtainStyledAttributes(attrs,
        		R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
 
        // Returning here leaves insetForeground null, so draw paints no scrim.
        if ( styleAttributes == null ) return;
 
        insetForeground = styleAttributes.getDrawable(0);
 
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
        if ( insets == null || insetForeground == null ) return;
        final int saveCount = canvas.save();
        // Offsetting by the scroll keeps the bands on the visible edges while the content scrolls;
        // restoreToCount undoes this.
        canvas.translate(getScrollX(), getScrollY());
        // Top
        tempRect.set(0, 0, width, insets.top);
        // For example, at 1080×1920 with top 75 and bottom 144, the top band is (0,0,1080,75) and
        // the bottom band is (0,1776,1080,1920). The side bands span 75 to 1776 so corners are not
        // painted twice.
        insetForeground.setBounds(tempRect);
        insetForeground.draw(canvas);
        // Bottom
        tempRect.set(0, height - insets.bottom, width, height);
        insetForeground.setBounds(tempRect);
        insetForeground.draw(canvas);
        // Left
        tempRect.set(0, insets.top, insets.left, height - insets.bottom);
        insetForeground.setBounds(tempRect);
        insetForeground.draw(canvas);
        // Right
        tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
        insetForeground.setBounds(tempRect);
        insetForeground.draw(canvas);
 
        canvas.restoreToCount(saveCount);
    }
 
    
    /**
     * This method is called when window insets are available for the current window. 
     * It allows us to capture the window dimensions and do some other things dealing 
     * with statusbar. We keep the rect and apply it later to set the foreground with 
     * appropriate width and height.
     * */
    @Override protected boolean fitSystemWindows(Rect rect) {
        // The rect is copied so later changes to the passed rect don't alter the stored insets.
        insets = new Rect(rect);
        setWillNotDraw(insetForeground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
 
        // Returning true stops the insets being passed to children.
        return true; // consume window insets
    }
 
 
    /**
     *  This method is called right after view is attached. We handle foreground 
     *  drawble callback so we run invalidate() and capture dimensions later. 
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets the drawable's invalidations reach this view. It is cleared on detach
        // so the drawable stops referring to a detached view.
        if ( insetForeground != null ) insetForeground.setCallback(this);
    }
 
 
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if ( insetForeground != null ) insetForeground.setCallback(null);
    }
 
 
    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.onInsetsCallback = onInsetsCallback;
    }

}
