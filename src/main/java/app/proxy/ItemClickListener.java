package app.proxy;

import android.content.DialogInterface;

import java.io.File;

public class ItemClickListener implements DialogInterface.OnClickListener {

	public final FileChooser owner;
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which indexes owner.items, so items must match the list the dialog shows.
		File file = FileChooser.resolveItem( this.owner, this.owner.items[which] );
		if (file.isDirectory())
		{
			// A directory reloads items and reopens the dialog on it. A file only notifies file
			// listeners.
			this.owner.listDirectory(file);
		    dialog.cancel();
		    dialog.dismiss();
		    this.owner.showDialog();
		}
		else{
			this.owner.fileListeners.dispatch(new NotifyFileSelected(owner, file));
		}
	}
	
	
	public ItemClickListener(FileChooser owner){
		this.owner = owner;
	}
}
