/*
 * Touch filter that consumes every touch while LaunchPad.menuHome is showing. The pad given to the
 * constructor is not kept, since menuHome is read statically.
 */
package app.proxy;

import android.view.MotionEvent;
import android.view.View;

import ydt.wujie.LaunchPad;

/**
 * Swallows touches while the home menu is shown; otherwise lets them pass on to the view.
 */
public class OverlayTouchListener implements View.OnTouchListener {
	public OverlayTouchListener(LaunchPad pad) {
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (LaunchPad.menuHome.isShown()) {
	        //if an options menu is open, first click should dismiss it
	        return true;
	    }
		return false;
	}
}
