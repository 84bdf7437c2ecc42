package app.proxy;

import android.content.DialogInterface;

public class ChooseCurrentListener implements
		DialogInterface.OnClickListener {

	public final FileChooser owner;
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Reports the directory being shown, not a list item, to folder listeners.
		this.owner.folderListeners.dispatch(new NotifyFolderSelected(owner, owner.currentDir));
	}
	
	
	public ChooseCurrentListener(FileChooser owner){
		this.owner = owner;
	}

}
