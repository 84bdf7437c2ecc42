package app.proxy;

import java.io.File;

/**
 * Hands the chosen file to each FileCallback. The owner argument is not kept.
 */
public class NotifyFileSelected implements CallbackList.Callback{

	public final File file;
	@Override
	public void accept(Object listener) {
		((FileChooser.FileCallback)listener).onSelected(this.file);
	}
	
	
	public NotifyFileSelected(FileChooser owner, File file){
		this.file = file;
	}
}
