/*
 * An EditText that catches the Back key before the input method sees it: on release it hides the
 * search bar through LaunchPad, then returns false so the event is not consumed.
 */
package ydt.wujie;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class MyEditText extends EditText {
	 
	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	 
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {	
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ){		
			LaunchPad.showSearchBar(false,null);
			return false;
		}		
		return super.onKeyPreIme(keyCode, event);
	}
}
