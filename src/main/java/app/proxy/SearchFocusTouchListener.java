package app.proxy;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ydt.wujie.LaunchPad;

/**
 * Turns a touch on the small address field into the full search bar, carrying its trimmed text
 * over, raising the keyboard and focusing the full editor.
 */
public class SearchFocusTouchListener implements View.OnTouchListener {
	public final LaunchPad pad;
	
	public SearchFocusTouchListener(LaunchPad pad) {
		this.pad = pad;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent ev) {
	    if (LaunchPad.menuHome.isShown()) {
	        //if an options menu is open, first click should dismiss it
	        return true;
	    }
	    LaunchPad.urlEditor.setCompoundDrawables(null, null, null, null); //remove the compound drawables
	    LaunchPad.showSearchBar(true, LaunchPad.urlEditorSmall.getText().toString().trim()); //show address bar
	    ((InputMethodManager) pad.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(LaunchPad.urlEditor, InputMethodManager.SHOW_IMPLICIT); //show soft keyboard
	    LaunchPad.urlEditor.requestFocus(); //force focus on the text input field
	    return true; //consume the touch
	}
}
