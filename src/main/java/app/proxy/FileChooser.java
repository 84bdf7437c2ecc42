package app.proxy;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import ydt.wujie.R;

public class FileChooser{

	public File currentDir;
	public String[] items;
    /**
     * Label of the parent-directory entry; resolveItem maps it to currentDir's parent.
     */
    private static final String PARENT_DIR = new String(Character.toChars(0x2934)); 
    public CallbackList<FileCallback> fileListeners = new CallbackList<FileCallback>();
    public CallbackList<FolderCallback> folderListeners = new CallbackList<FolderCallback>();
	public final Context context;
	public boolean allowChooseCurrent = false;
	
	public static File resolveItem(FileChooser owner, String item){
		// Items read "<icon> <name>", so the name is everything after the first space, e.g.
		// "<icon> a b" gives "a b".
		String file = item.substring(item.indexOf(" ") + 1);
		return file.equals(PARENT_DIR) ? owner.currentDir.getParentFile() : new File(owner.currentDir, file);
	}

	
	public void showDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(currentDir.getPath());
		if(this.allowChooseCurrent){
			builder.setPositiveButton(R.string.choosecurrpath, new ChooseCurrentListener(this));
		}
		 
        builder.setItems(items, new ItemClickListener(this));
        builder.show().show();
	}
	
	public FileChooser(Context context, File f){
		this.context = context;

		// Falls back to external storage when the given directory does not exist.
		this.currentDir = !f.exists() ? Environment.getExternalStorageDirectory() : f;
		 
        listDirectory(this.currentDir);
	}
	
	public final void listDirectory(File f)
    {
        this.currentDir = f;
        List<String> dirs = new ArrayList<String>();
        // A missing directory gives an empty list. Only readable subdirectories are listed, never
        // files.
        if (f.exists()){

            // There is no parent entry at the filesystem root.
            if (f.getParentFile() != null)
                dirs.add( new String(Character.toChars(0x1f4c1)) + " " + PARENT_DIR);
            String[] names = f.list(new FilenameFilter()
            {
                public boolean accept(File dir, String filename)
                {
                    File sel = new File(dir, filename);
                    if (!sel.canRead())
                        return false;
                    return sel.isDirectory();
                }
            });
            // An unreadable directory lists nothing but keeps its parent entry.
            if (names != null) for (String file : names)
            {
                dirs.add(new String(Character.toChars(0x1f4c1)) + " " + file);
            }
        }
        items = dirs.toArray(new String[0]);
    }
	
	public static interface FileCallback{
		void onSelected(File file);
	}
	
	public static interface FolderCallback{
		void onSelected(File folder);
	}
	
}
