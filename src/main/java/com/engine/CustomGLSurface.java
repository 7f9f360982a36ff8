/*
 * A GL surface that renders through GameRenderer and forwards every touch event to native code as
 * three 10-slot arrays indexed by pointer id. Each event clears the arrays and refills them from
 * all current pointers, so native code always receives a full snapshot rather than a delta.
 */
package com.engine;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class CustomGLSurface extends GLSurfaceView {

    /**
     * Slot state per pointer id: 0 absent, 1 went down in this event, 2 went up or was cancelled,
     * 3 still held.
     */
    private final int[] pointerIds = new int[10];
    private final float[] pointerX = new float[10];
    private final float[] pointerY = new float[10];

    public CustomGLSurface(Activity activity) {
    	super(activity);

		setSoundEffectsEnabled(false);
    	setEGLContextFactory(new ContextFactory());
    	setEGLConfigChooser(new ColorConfigChooser(4, 4, 4, 0, 0, 0));
		setRenderer(new GameRenderer(activity));
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {    	
    	int action = event.getAction();
    	int eventType = action & 0xFF;    	
    	// Bits 8 to 15 hold the pointer index, e.g. action 0x0105 gives type 5
    	// (ACTION_POINTER_DOWN) and index 1.
    	int pointerIndex = (action & 0x0000FF00) >> 8;
    	int pointerId = event.getPointerId(pointerIndex);
    	
    	// Events whose acting pointer has an id of 10 or more are dropped entirely.
    	if (pointerId >= 0 && pointerId < 10) {
	    	// Clearing first keeps pointers lifted in earlier events from lingering in the
	    	// snapshot.
	    	for (int i = 0; i != 10; i++) {
	    		pointerIds[i] = 0;
	    		pointerX[i] = 0;
	    		pointerY[i] = 0;
	    	}
	    	int pointerCount = event.getPointerCount();
	    	for (int i = 0; i != pointerCount; i++) {
	    		int id = event.getPointerId(i);
	    		if (id >= 0 && id < 10) {
	    			pointerIds[id] = 3;
	    			pointerX[id] = event.getX(i);
	    			pointerY[id] = event.getY(i);
	    		}
	    	}
	    	switch (eventType) {
	    	case MotionEvent.ACTION_DOWN:
	    	case MotionEvent.ACTION_POINTER_DOWN:
	    		pointerIds[pointerId] = 1;
	    		break;
	    	case MotionEvent.ACTION_UP:
	    	case MotionEvent.ACTION_POINTER_UP:
	    	case MotionEvent.ACTION_CANCEL:
	    		pointerIds[pointerId] = 2;
	    		break;
	    	}
	    	JniWrapper.nativeInput(event.getEventTime(), pointerIds, pointerX, pointerY);
    	}
    	// Every event is consumed, including dropped ones.
    	return true;
    }
}
