package app.proxy;

import java.io.File;

/**
 * Hands the chosen folder to each FolderCallback. The owner argument is not kept.
 */
public class NotifyFolderSelected implements CallbackList.Callback{

	public final File file;
	@Override
	public void accept(Object listener) {
		((FileChooser.FolderCallback)listener).onSelected(this.file);
	}
	
	
	public NotifyFolderSelected(FileChooser owner, File file){
		this.file = file;
	}
}
