/*
 * Holds a filesystem entry's name, path and folder flag, copied once from a java.io.File when the
 * object is built. Its child list starts empty and changes only through setChildItems or the list
 * that getChildItems returns.
 */
package ap.appdevlo.mirror.ca.filesystemwrapper;

import java.io.File;
import java.util.ArrayList;

public class FileSystemItem {
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public FileSystemItem() {
		super();
		mName = "";
		mPath = "";
		mIsFolder = false;
		mChildItems = new ArrayList<FileSystemItem>();
	}

	public FileSystemItem(String pName) {
		// The string is treated as a path: "docs/a.txt" gives name "a.txt" and path "docs/a.txt".
		this(new File(pName));
	}

	public FileSystemItem(File pFileSystemItem) {
		super();
		mChildItems = new ArrayList<FileSystemItem>();
		setPath(pFileSystemItem.getPath());
		setName(pFileSystemItem.getName());
		// The folder flag is read only here, so later changes on disk are not reflected.
		setIsFolder(pFileSystemItem.isDirectory());
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Setters/Getters
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	
	public String getExtension() {
		// Returns the text after the last dot, so "x.tar.gz" gives "gz". A name with no dot makes
		// lastIndexOf return -1, so the whole name comes back.
		return mName.substring(mName.lastIndexOf(".") + 1);
	}

	public boolean isFolder() {
		return mIsFolder;
	}
	public void setIsFolder(boolean mIsFolder) {
		this.mIsFolder = mIsFolder;
	}
	public ArrayList<FileSystemItem> getChildItems() {
		// Returns the live list, so a caller that adds to it changes this item.
		return mChildItems;
	}
	public void setChildItems(ArrayList<FileSystemItem> mChildItems) {
		this.mChildItems = mChildItems;
	}
	public String getPath() {
		return mPath;
	}
	public void setPath(String mPath) {
		this.mPath = mPath;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Private members
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private String	mName;
	private String 	mPath;
	private boolean	mIsFolder;
	private ArrayList<FileSystemItem> mChildItems;
}
