package ydt.wujie;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.proxy.ProxyPreferenceListener;

public class WJSettings extends PreferenceActivity 
{

    /**
     * Inclusive bounds for a fixed proxy port. Only "0" (PREF_PROXY_PORT_AUTO) may fall outside
     * this range.
     */
    private static final int PROXY_PORT_MIN = 19090;
    private static final int PROXY_PORT_MAX = 65000;

    public static final String PREF_WJ = "PREF_WJ";
    public static final String PREF_PROXY_OPTION = "PREF_PROXY_OPTION";
    public static final String PREF_PROXY_OPTION_NO_PROXY = "0";
    public static final String PREF_PROXY_OPTION_HTTP_PROXY = "1";
    public static final String PREF_PROXY_OPTION_SOCKS5_PROXY = "2";
    public static final String PREF_PROXY_OPTION_SOCKS4_PROXY = "3";
    
    public static final String PREF_PROXY_PORT = "PREF_PROXY_PORT";
    public static final String PREF_PROXY_PORT_AUTO = "0";
    
    public static final String PREF_PROXY_MODE = "PREF_PROXY_MODE";    
    public static final String PREF_PROXY_SHOW_PASSWORD = "showpass";

    /** Property representing the HTTP proxy server */
    public static final String PREF_PROXY_HTTP_SERVERIP = "PREF_PROXY_HTTP_SERVERIP";
    
    /** Property representing the port number of the HTTP proxy server */
    public static final String PREF_PROXY_HTTP_SERVERPORT = "PREF_PROXY_HTTP_SERVERPORT";

    /** Property representing the HTTP proxy user name */
    public static final String PREF_PROXY_HTTP_USERNAME = "PREF_PROXY_HTTP_USERNAME";
    
    /** Property representing the HTTP proxy password */
    public static final String PREF_PROXY_HTTP_PASSWORD = "PREF_PROXY_HTTP_PASSWORD";
    
    /** Property representing the Socks5 server */
    public static final String PREF_PROXY_SOCKS5_SERVERIP = "PREF_PROXY_SOCKS5_SERVERIP";
    
    /** Property representing the port number of the Socks5 server */
    public static final String PREF_PROXY_SOCKS5_SERVERPORT = "PREF_PROXY_SOCKS5_SERVERPORT";
    
    /** Property representing the Socks5 user name */
    public static final String PREF_PROXY_SOCKS5_USERNAME = "PREF_PROXY_SOCKS5_USERNAME";
    
    /** Property representing the Socks5 password */
    public static final String PREF_PROXY_SOCKS5_PASSWORD = "PREF_PROXY_SOCKS5_PASSWORD";
    
    /** Property representing TV UI */
    public static final String PREF_TV_UI = "PREF_TV_UI";
    
    /** Property representing the Socks4 server */
    public static final String PREF_PROXY_SOCKS4_SERVERIP = "PREF_PROXY_SOCKS4_SERVERIP";
    
    /** Property representing the port number of the Socks4 server */
    public static final String PREF_PROXY_SOCKS4_SERVERPORT = "PREF_PROXY_SOCKS4_SERVERPORT";
    
    /** Property representing the Socks4 user name */
    public static final String PREF_PROXY_SOCKS4_USERNAME = "PREF_PROXY_SOCKS4_USERNAME";
    
    /** Property representing whether to show the menu at start */
    public static final String PREF_MENU_AT_START = "PREF_MENU_AT_START";
    
    /** Property representing whether to keep the font */
    public static final String PREF_KEEP_FONT = "PREF_KEEP_FONT";
    
    /** Property representing whether to check for new versions automatically */
    public static final String PREF_AUTO_NEW_VER = "PREF_AUTO_NEW_VER";
    
    /** Property representing: download path */
    public static final String PREF_DOWNLOAD_PATH = "PREF_DOWNLOAD_PATH";
    
    /** Property representing: disable cookies */
    public static final String PREF_NO_COOKIE = "PREF_NO_COOKIE";
    
    /** Property representing: no images */
    public static final String PREF_NO_IMAGE = "PREF_NO_IMAGE";
    
    /** Property representing: clean history on exit */
    public static final String PREF_CLEAN_HIS_ON_EXIT = "PREF_CLEAN_HIS_ON_EXIT";
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before the findPreference calls below, or those lookups
        // have nothing to find.
        addPreferencesFromResource(R.xml.preferences);
        
        SharedPreferences sharePrefs = getPreferenceManager().getSharedPreferences();
        ListPreference pref = (ListPreference) getPreferenceManager().findPreference(PREF_PROXY_OPTION);
        pref.setOnPreferenceChangeListener(new ProxyPreferenceListener(WJSettings.this, sharePrefs));
        
        //validate the proxy port: either auto (0) or within the allowed range
        EditTextPreference textPref = (EditTextPreference) getPreferenceManager().findPreference(PREF_PROXY_PORT);
        textPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Null or blank input is rejected. Null makes toString throw and blank fails
				// parseInt, and both are caught below, so val stays "" in either case.
				boolean notValid = false;
				String val = "";		
				if(newValue == null || newValue.toString().trim().length() == 0)
				{
					notValid = true;
				}
				try{
					val = newValue.toString().trim();
					int v = Integer.parseInt(val);
					// Only the exact text "0" means auto. For example, "00" parses to 0 but then
					// fails the range check; 8080 and 65001 are rejected, while 19090 and 65000
					// are accepted.
					if(!val.equalsIgnoreCase(PREF_PROXY_PORT_AUTO) && (v < PROXY_PORT_MIN || v > PROXY_PORT_MAX ))
					{
						notValid = true;
					}
				}catch(Exception e)
				{
					// Non-numeric text ends up here, and val already holds the trimmed input so
					// the message can show it.
					notValid = true;
				}
				
				if(notValid)
				{
					String mess = WJSettings.this.getApplicationContext().getResources().getText(R.string.proxy_port_invalid).toString();
			    	// The $port$ placeholder in the message is replaced by the rejected text,
			    	// which is blank when the input was null or empty.
			    	Toast toast = Toast.makeText(WJSettings.this.getApplicationContext(), mess.replace("$port$", val), Toast.LENGTH_LONG);
		    	    toast.setGravity(Gravity.CENTER, 0, 0);
		    	    ViewGroup group = (ViewGroup) toast.getView();
		    	    TextView messageTextView = (TextView) group.getChildAt(0);
		    	    messageTextView.setTextSize(20);
		    	    messageTextView.setTextColor(Color.YELLOW);
		    	    toast.show();  
				}
				
				
				// Returning false keeps the previously stored port instead of saving the new
				// value.
				return !notValid;
			}});
		    
    }
}
