/*
 * Shows a JSWebView sideways when the space it gets is taller than it is wide, by standing in for
 * it in the layout and forwarding events to it. onMeasure stores how much the height exceeds the
 * width in deltaY and measures the delegate with width and height swapped. onLayout offsets the
 * delegate by deltaY, and onSizeChanged turns the whole view 90 degrees with setRotation on
 * Honeycomb and later, or builds mForward and mReverse for onDraw and dispatchTouchEvent on older
 * releases. Key, focus, input-method and configuration calls go to the delegate, which reports
 * redraws and visibility changes back through the WebViewStateListener callbacks.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.WebViewStateListener;

public class RotatedWrapper extends View implements WebViewStateListener {
    /**
     * Three constructors create the delegate and the fourth receives it; the wrapper calls its
     * measure, layout and draw directly, so the delegate is sized and painted only when this view
     * is.
     */
    private JSWebView mDelegateView;

    // Canvas and touch transforms, only used before Honeycomb
    private Matrix mForward = null;
    private Matrix mReverse = null;

    // Translation of view
    private int deltaY = 0;

    public RotatedWrapper(Context context) {
        super(context);
        mDelegateView = new JSWebView(context);
        init();
    }

    public RotatedWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDelegateView = new JSWebView(context);
        init();
    }

    public RotatedWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDelegateView = new JSWebView(context);
        init();
    }

    /**
     * Adopts an existing delegate instead of creating one; the wrapper first takes the delegate's
     * visibility, so init() pushes the same value back and leaves the delegate unchanged.
     */
    public RotatedWrapper(Context context, JSWebView delagateView) {
        super(context);
        mDelegateView = delagateView;
        super.setVisibility(delagateView.getVisibility());
        init();
    }

    /**
     * Registering as listener lets the delegate's redraw and visibility requests reach this view,
     * and making the wrapper focusable and clickable lets it receive the focus and touches it
     * forwards; the last step copies the wrapper's visibility down to the delegate.
     */
    private void init() {
        mDelegateView.setStateListener(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        mDelegateView.setVisibility(getVisibility());
    }

    @Override
    public boolean checkInputConnectionProxy(View view) {
        // Returning true lets the input method manager accept calls from any view, which the input
        // connection needs because it comes from the delegate rather than from this view.
        return true;
    }

    @Override
    public void dispatchConfigurationChanged(Configuration newConfig) {
        super.dispatchConfigurationChanged(newConfig);
        mDelegateView.dispatchConfigurationChanged(newConfig);
    }

    @Override
    public void dispatchDisplayHint(int hint) {
        super.dispatchDisplayHint(hint);
        mDelegateView.dispatchDisplayHint(hint);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Unlike the other dispatch overrides, key events skip the wrapper's own handling and go
        // only to the delegate.
        return mDelegateView.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // The wrapper's own result is ignored; only the delegate's result decides whether the
        // event was consumed.
        super.dispatchKeyEventPreIme(event);
        return mDelegateView.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        super.dispatchKeyShortcutEvent(event);
        return mDelegateView.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // mReverse is only set before Honeycomb when drawing sideways. This view's coordinates are
        // mapped back through the inverse of the draw matrix.
        if (mReverse != null) {
            float[] pts = new float[] {event.getX(), event.getY()};
            mReverse.mapPoints(pts);
            // setLocation changes the passed event in place, so the delegate receives it in its
            // own unrotated coordinates.
            event.setLocation(pts[0], pts[1]);
        }

        return mDelegateView.dispatchTouchEvent(event);
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        super.dispatchWindowFocusChanged(hasFocus);
        mDelegateView.dispatchWindowFocusChanged(hasFocus);
    }

    public JSWebView getDelegate() {
        return mDelegateView;
    }

    @Override
    @ViewDebug.ExportedProperty(
            category = "focus"
    )
    public boolean hasFocus() {
        // mDelegateView is null only while the View superclass constructor runs, because the field
        // is assigned after super() returns; a focus query made then falls back to the wrapper's
        // own state.
        return mDelegateView == null ? super.hasFocus() : mDelegateView.hasFocus();
    }

    @Override
    public boolean hasFocusable() {
        return mDelegateView.hasFocusable();
    }

    @Override
    @ViewDebug.ExportedProperty(
            category = "focus"
    )
    public boolean isFocused() {
        return mDelegateView == null ? super.isFocused(): mDelegateView.isFocused();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return mDelegateView.onCheckIsTextEditor();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return mDelegateView.onCreateInputConnection(outAttrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // mForward exists only on pre-Honeycomb devices when deltaY is positive; save and restore
        // keep the rotation from affecting anything drawn on this canvas after the delegate.
        if (mForward != null) {
            canvas.save();
            canvas.concat(mForward);
            mDelegateView.draw(canvas);
            canvas.restore();
        } else {
            mDelegateView.draw(canvas);
        }
    }

    @Override
    public void onJSWebViewInvalidate() {
        invalidate();
    }

    @Override
    public void onJSWebViewInvalidate(int left, int top, int right, int bottom) {
        invalidate(left, top, right, bottom);
    }

    @Override
    public void onJSWebViewInvalidate(Rect rect) {
        invalidate(rect);
    }

    @Override
    public void onJSWebViewVisibilityChanged(int visibility) {
        // Calls super directly, because this class's setVisibility would pass the value back down
        // to the delegate.
        super.setVisibility(visibility);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The delegate is pushed down by deltaY while keeping the wrapper's bottom edge, so its
        // height shrinks by deltaY; e.g. bounds (0, 0, 800, 800) with deltaY 320 give the delegate
        // (0, 320, 800, 800), an 800 by 480 area matching its swapped measure.
        mDelegateView.layout(left, top + deltaY, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If we're drawing sideways, swap the measurements we give to the delegate.
        // setRotation() below will get us drawing at the right place
        deltaY = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) -
                MeasureSpec.getSize(widthMeasureSpec));
        // Example: width spec 480 and height spec 800 give deltaY 320; the wrapper measures itself
        // from the height spec in both directions (800 by 800 for exact specs), and the delegate
        // gets width 800 and height 480. When the width is at least the height, deltaY is 0 and
        // both specs pass through unchanged.
        if (deltaY > 0) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
            mDelegateView.measure(heightMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mDelegateView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        // Both matrices are cleared on every size change, so no old transform survives once deltaY
        // drops to 0 or on Honeycomb and later.
        mForward = null;
        mReverse = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            // Rotate the whole view when drawing sideways
            setRotation(deltaY > 0 ? 90f : 0f);

            // The translation is set even when deltaY is 0, which resets any earlier shift back to
            // zero.
            setTranslationX(-deltaY);
        } else if (deltaY > 0) {
            // Without setRotation(), build the matrices that transform the canvas
            // and map touch points back
            mForward = new Matrix();
            mReverse = new Matrix();
            // The centring offsets use integer division; for a square wrapper both are 0, so the
            // canvas is first moved down by deltaY and then turned 90 degrees about the wrapper's
            // centre.
            mForward.postTranslate((getHeight() - getWidth()) / 2, (getWidth() - getHeight()) / 2 + deltaY);
            mForward.postRotate(90, getWidth() / 2, getHeight() / 2);
            // mReverse is the inverse of the draw transform, letting dispatchTouchEvent map screen
            // touches back into the delegate's coordinates.
            mForward.invert(mReverse);
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        super.requestFocus(direction, previouslyFocusedRect);
        return mDelegateView.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public void setVisibility(int visibility) {
        // Does not call super: the wrapper's own visibility is set only in the constructor and in
        // onJSWebViewVisibilityChanged.
        mDelegateView.setVisibility(visibility);
    }


}
