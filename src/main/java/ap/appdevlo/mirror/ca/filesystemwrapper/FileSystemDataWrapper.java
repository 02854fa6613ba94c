/*
 * Lists the direct children of one directory, keeping folders, files or both according to bit
 * flags. It can optionally keep only names found in a lowercase list. It sorts them by
 * case-insensitive name and hands the list to the listener on the caller's thread. getItemsForPath
 * only forwards to the local listing.
 */
package ap.appdevlo.mirror.ca.filesystemwrapper;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileSystemDataWrapper {

	/**
	 * These are bit flags, so LIST_FILES | LIST_FOLDERS (3) lists both.
	 */
	public static final int LIST_FILES = 1;
	public static final int LIST_FOLDERS = 2;

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	// getItemsForPath
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static void getItemsForPath(Context pContext,
			String pPath,
			int pFlags,
			ArrayList<String> pFileNameFilter,
			FileSystemDataWrapperListener pFileSystemDataWrapperListener) {
		getLocalItemsForPath(pContext, pPath, pFlags, pFileNameFilter, pFileSystemDataWrapperListener);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	// getLocalItemsForPath
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static void getLocalItemsForPath(Context pContext, 
			String pPath,
			int pFlags,
			ArrayList<String> pFileNameFilter,
			FileSystemDataWrapperListener pFileSystemDataWrapperListener) {
		File f = new File(pPath);
		// listFiles returns null for a missing path, a plain file or an unreadable directory, and
		// the listener then gets an empty list.
		File[] files = f.listFiles();
		ArrayList<FileSystemItem> filesFiltered = new ArrayList<FileSystemItem>();
		if (files != null) {
			for (int i = 0; i < files.length; i ++) {
				// With pFlags LIST_FILES (1), 1 & 2 is 0, so folders are skipped.
				if (files[i].isDirectory() && ((pFlags & LIST_FOLDERS) == 0)) {
					continue;
				}
				else {
					if (files[i].isFile() && ((pFlags & LIST_FILES) == 0)) {
						continue;
					}
					else {
						// The whole lowercased name must appear in the list, so entries must be
						// lowercase full names such as "readme.txt", and folders are filtered too.
						if (pFileNameFilter != null) {
							if (!pFileNameFilter.contains(files[i].getName().toLowerCase())) {
								continue;
							}
						}
					}
				}
				filesFiltered.add(new FileSystemItem(files[i]));
			}
		}
		Collections.sort(filesFiltered, new SortFileName());
		pFileSystemDataWrapperListener.onDataReady(pPath, filesFiltered);
	}
	
	public static class SortFileName implements Comparator<FileSystemItem> {
		@Override
		public int compare(FileSystemItem arg0, FileSystemItem arg1) {
			return arg0.getName().toLowerCase().compareTo(arg1.getName().toLowerCase());
		}
	}

	public interface FileSystemDataWrapperListener {
		public void onDataReady(String pWhichPath, ArrayList<FileSystemItem> pFileSystemItems) ;
	}
}
