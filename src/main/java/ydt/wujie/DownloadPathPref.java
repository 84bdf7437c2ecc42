/*
 * Preference for a download folder whose dialog has three buttons. Save stores the typed text and
 * checks that the folder exists or can be created, reopening with an error title if not. The
 * neutral button restores LaunchPad.downloadPath and reopens. The negative button opens a
 * FileChooser rooted at external storage; the chosen folder is stored and the dialog reopened.
 * After every button the title is set back to the normal one.
 */
package ydt.wujie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.widget.EditText;

import app.proxy.FileChooser;

import java.io.File;

public class DownloadPathPref extends EditTextPreference {
	public static final int initialFlag = 0;
  /**
   * True when the last saved path could neither be found nor created.
   */
  public boolean pathInvalid = false;
  public EditText pathField;
  public Context context = null;
   
	public DownloadPathPref(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
		
    	pathField = getEditText();
    	pathField.getText().toString();
        setPositiveButtonText(R.string.save);
        // The negative button is used for choosing a path, not for cancelling.
        setNegativeButtonText(R.string.choosepath);
	}

	@Override
	public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
	    super.onPrepareDialogBuilder(builder);
	    builder.setNeutralButton(R.string.defaultvalue, this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which){
	    switch(which){                                                                                                              
    	case DialogInterface.BUTTON_POSITIVE:
    		String txt = pathField.getText().toString();
    		setText(txt);

    		//test path:
    		File newpath = new File(txt);
    		// mkdirs also creates missing parents and runs only when the path does not exist; the
    		// text is already stored even if this fails.
    		if( !newpath.exists() && !newpath.mkdirs() ){
    			pathInvalid = true;
    			setDialogTitle(R.string.invalidpath);
    			// Reopens so the user can correct the path under the error title.
    			showDialog(null);
    		}
    		else
    			pathInvalid = false;

    		break;
    	case DialogInterface.BUTTON_NEUTRAL:
    		/* set default path */
    	    setText(LaunchPad.downloadPath);
    	    txt = LaunchPad.downloadPath;

    	    // Reopens so the restored default is shown for review.
    	    showDialog(null);
    	    break;

    	case DialogInterface.BUTTON_NEGATIVE:
    		//choose path
    		FileChooser fileTree = new FileChooser(context, new File(Environment.getExternalStorageDirectory() + "/")); 
    		// Runs once a folder is picked, after this onClick has already returned.
    		fileTree.folderListeners.callbacks.add(new FileChooser.FolderCallback() {
    			@Override
    			public void onSelected(File folder) {
    	    		//re-open large preference dialog and set path:
    				String path = folder.getAbsolutePath();
    				
    				setText(path);
    				DownloadPathPref.reopenDialog(DownloadPathPref.this, null);
    			}
    		});
    		fileTree.allowChooseCurrent = true;
    		fileTree.showDialog();
    		break;
    	default:
    		
    		break;
	    } 
	    
	    // Runs after every button, so a title set in the positive case lasts only until this line.
	    setDialogTitle(R.string.pref_download_path);
	}

	public static void reopenDialog(DownloadPathPref pref, Bundle savedInstanceState) {
		pref.showDialog(null);
	}
}
