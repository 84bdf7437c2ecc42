/*
 * Handles the proxy-mode preference. On change it saves the choice at once and, for any mode other
 * than "0", shows a non-cancelable login dialog prefilled from the saved HTTP, SOCKS5 or SOCKS4
 * fields for that mode. The dialog's fields and checkbox are kept in instance fields, so the
 * editor-action and click callbacks, and the Cancel and Save listeners handed this object, can
 * reach them. Editor actions only hide the soft keyboard, and the checkbox toggles whether the
 * password is shown in plain text.
 */
package app.proxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ydt.wujie.R;

public class ProxyPreferenceListener implements Preference.OnPreferenceChangeListener, TextView.OnEditorActionListener, View.OnClickListener {

	public Activity activity = null;
	public SharedPreferences prefs = null;
	public SharedPreferences.Editor prefsEdit = null;
	public EditText serverIpEdit = null;
	public EditText serverPortEdit = null;
	public EditText usernameEdit = null;
	public EditText passwordEdit = null;
	public CheckBox showPasswordCheck = null;
	/**
	 * Last chosen proxy mode; it keeps its previous value when the new value is not "1", "2" or
	 * "3".
	 */
	public String proxyType = "0";
	
	public ProxyPreferenceListener(Activity activity, SharedPreferences prefs) {
		this.prefs = prefs;
		// One editor is created here and reused for every commit this listener makes.
		this.prefsEdit = prefs.edit();
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("PREF_PROXY_OPTION")) {
			// Committed before the dialog is built, so the mode is saved whether or not the dialog
			// is shown. newValue must be a String.
			prefsEdit.putString("PREF_PROXY_OPTION", (String) newValue);
			prefsEdit.commit();
			if (((String) newValue).equalsIgnoreCase("1")) {
				proxyType = "1";
			} else if (((String) newValue).equalsIgnoreCase("3")) {
				proxyType = "3";
			} else if (((String) newValue).equalsIgnoreCase("2")) {
				proxyType = "2";
			}
			if (!((String) newValue).equalsIgnoreCase("0")) {
				//Pop up the login dialog box only if it is not direct connection
                // Any failure while building or showing the dialog is swallowed, so the new option
                // is still kept and the method still returns true.
                try {
                    View dialogLayout = null;
                    AlertDialog pxLogin = null;

                    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			    dialogLayout  = layoutInflater.inflate(R.layout.proxylogin, null,false);
                    
                    TextView pxTitle = (TextView)dialogLayout.findViewById(R.id.pxtitle);
                    // The layout's title text holds a $proxytype$ placeholder, replaced below with
                    // http, socks4 or socks5.
                    String pxTitleText = (String)pxTitle.getText();
        			serverIpEdit = (EditText)dialogLayout.findViewById(R.id.pxserveripedit);
        			serverPortEdit = (EditText)dialogLayout.findViewById(R.id.pxserverportedit);
        			usernameEdit = (EditText)dialogLayout.findViewById(R.id.pxunameedit);
        			passwordEdit = (EditText)dialogLayout.findViewById(R.id.pxpassedit);
        			showPasswordCheck = (CheckBox)dialogLayout.findViewById(R.id.showpass);
                    
        			if (showPasswordCheck.isChecked()) { //Show the password in plain text if the checkbox starts checked
        				passwordEdit.setTransformationMethod(null);
            		}
        			
        			if (proxyType.equalsIgnoreCase("3")) {
        				//Completely hide password input option box status for Socks4
        				passwordEdit.setVisibility(View.GONE);
        				((TextView)dialogLayout.findViewById(R.id.pxpasstext)).setVisibility(View.GONE);
        				showPasswordCheck.setVisibility(View.GONE);
        			}
        			
        			// Each branch fills the fields from that mode's own keys, showing empty text
        			// for keys never saved. In SOCKS4 mode the hidden password field stays empty.
        			if (proxyType.equalsIgnoreCase("1")) {
	        			pxTitle.setText(pxTitleText.replace("$proxytype$", "http"));
	        			serverIpEdit.setText(prefs.getString("PREF_PROXY_HTTP_SERVERIP", ""));
	        			serverPortEdit.setText(prefs.getString("PREF_PROXY_HTTP_SERVERPORT", ""));
	        			usernameEdit.setText(prefs.getString("PREF_PROXY_HTTP_USERNAME", ""));
	        			passwordEdit.setText(prefs.getString("PREF_PROXY_HTTP_PASSWORD", ""));
	    				prefsEdit.commit();
        			} else if (proxyType.equalsIgnoreCase("3")) {
	        			pxTitle.setText(pxTitleText.replace("$proxytype$", "socks4"));
	        			serverIpEdit.setText(prefs.getString("PREF_PROXY_SOCKS4_SERVERIP", ""));
	        			serverPortEdit.setText(prefs.getString("PREF_PROXY_SOCKS4_SERVERPORT", ""));
	        			usernameEdit.setText(prefs.getString("PREF_PROXY_SOCKS4_USERNAME", ""));
	    				prefsEdit.commit();
        			} else if (proxyType.equalsIgnoreCase("2")) {
	        			pxTitle.setText(pxTitleText.replace("$proxytype$", "socks5"));
	        			serverIpEdit.setText(prefs.getString("PREF_PROXY_SOCKS5_SERVERIP", ""));
	        			serverPortEdit.setText(prefs.getString("PREF_PROXY_SOCKS5_SERVERPORT", ""));
	        			usernameEdit.setText(prefs.getString("PREF_PROXY_SOCKS5_USERNAME", ""));
	        			passwordEdit.setText(prefs.getString("PREF_PROXY_SOCKS5_PASSWORD", ""));
	    				prefsEdit.commit();
        			}
        			
        			// Routes keyboard actions from all four fields, and clicks on the checkbox, to
        			// this object.
        			serverIpEdit.setOnEditorActionListener(this);
        			serverPortEdit.setOnEditorActionListener(this);
        			usernameEdit.setOnEditorActionListener(this);
        			passwordEdit.setOnEditorActionListener(this);
        			showPasswordCheck.setOnClickListener(this);
        			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        			pxLogin = alertBuilder.create();
                    // The dialog can only be left through its two buttons.
                    pxLogin.setCancelable(false);

        			pxLogin.setView(dialogLayout);
        			// BUTTON1 carries Cancel and BUTTON2 carries Save; the save listener is also
        			// given the current mode.
        			pxLogin.setButton(DialogInterface.BUTTON1, activity.getResources().getText(R.string.cancel).toString(), new ProxyDismissListener(this));
                    pxLogin.setButton(DialogInterface.BUTTON2, activity.getResources().getText(R.string.save).toString(), new ProxySaveListener(this, proxyType));
        			pxLogin.show();

                //Prevent unknown errors from causing force close
                } catch (Throwable e) { }
			}//end if not direct connection mode
		}//end if PREF_PROXY_OPTION
		
		return true; //Returning true lets the preference store the new value
	}//end onPreferenceChange
	
    @Override
    public void onClick(View v) {
        // Checked shows the password as plain text by removing the transformation; unchecked
        // restores masking.
        if (((CheckBox)v).isChecked()) {
        	passwordEdit.setTransformationMethod(null);
        } else {
        	passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
        }
    }
    
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Go, Done and the null action sent by the Enter key all just close the keyboard and are
		// consumed; other actions fall through to default handling.
		if  (actionId == EditorInfo.IME_ACTION_GO 
			|| actionId == EditorInfo.IME_NULL 
			|| actionId == EditorInfo.IME_ACTION_DONE) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					v.getWindowToken(), 0); //Make the soft keyboard disappear
			return true; //This OnEditorActionListener has been consumed
		}
		return false; //No OnEditorActionListener is consumed
	}
}
