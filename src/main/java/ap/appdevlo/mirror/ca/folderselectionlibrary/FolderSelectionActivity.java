/*
 * Lets the user pick a folder and returns its path to the caller as the "folder" extra with
 * RESULT_OK. onCreate starts from the launching intent's "folder" extra, creating that folder if
 * needed, or else from primary external storage. It roots the tree at every storage location that
 * getAllStorageLocations finds. mPath is the shared state: the tree listener overwrites it on each
 * selection, the new-folder dialog creates children under it, and the OK button returns it. Each
 * selection change also posts a runnable that scrolls the selected node into view.
 */
package ap.appdevlo.mirror.ca.folderselectionlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import ap.appdevlo.mirror.ca.R;
import ap.appdevlo.mirror.ca.treeview.TreeListener;
import ap.appdevlo.mirror.ca.treeview.TreeView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class FolderSelectionActivity extends Activity
{
	public static final String SD_CARD = "sdCard";
	public static final String EXTERNAL_SD_CARD = "externalSdCard";
	
	/**
	 * Created in onCreate after the tree is rooted; used to post the scroll runnable after each
	 * selection change.
	 */
	Handler mHandler = null;
	/**
	 * Currently chosen folder: it starts as the primary external storage path and is replaced by
	 * the intent extra or by the latest tree selection.
	 */
	String mPath = "";
	Activity mThis = null;
	TreeView mTreeView = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_selection);
				
		mThis = this;
		
		mPath = Environment.getExternalStorageDirectory().getPath();
		// A requested folder that does not exist yet is created with any missing parents so the
		// tree can navigate to it; the result of mkdirs is ignored.
		if (getIntent() != null && getIntent().getStringExtra("folder") != null)
		{
			mPath = getIntent().getStringExtra("folder");
			
			File f = new File(mPath);
			f.mkdirs();
		}
										
		String[] storageLocations = getAllStorageLocations();
	        	
		mTreeView = findViewById(R.id.treeView1);
		// The same list is passed as both arguments, and InitialPathRunnable is handed over so the
		// tree can move to mPath.
		mTreeView.setRootPath(storageLocations, storageLocations, new InitialPathRunnable());
		mHandler = new Handler();
		
		mTreeView.setTreeListener(new TreeListenerImpl());
		
		findViewById(R.id.new_folder).setOnClickListener(new NewFolderClickListener());
		findViewById(R.id.ok_button).setOnClickListener(new OkClickListener());
	}
	
	
	 /**
	  * Returns primary external storage first, followed by writable mount points listed both in
	  * /proc/mounts (lines for /dev/block/vold/ devices) and in /system/etc/vold.fstab (dev_mount
	  * lines). Mounts whose listing duplicates an earlier mount or matches primary storage are
	  * skipped. A read error is printed and leaves that list with only its seed entry, and the
	  * result always has at least one element.
	  */
	 public static String[] getAllStorageLocations() {
	        
		 String[] ret = new String[10];
	      ret[0] =  Environment.getExternalStorageDirectory().getPath() ;
		  int counter = 1;
	      Map<String, File> map = new HashMap<String, File>(10);
	      
	      List<String> mMounts = new ArrayList<String>(10);
	      List<String> mVold = new ArrayList<String>(10);
	      // Both lists are seeded with /mnt/sdcard, so that path always survives the intersection
	      // below.
	      mMounts.add("/mnt/sdcard");
	      mVold.add("/mnt/sdcard");
	      try 
	      {
	          File mountFile = new File("/proc/mounts");
	          if(mountFile.exists())
	          {
	              Scanner scanner = new Scanner(mountFile);
	              while(scanner.hasNext())
	              {
	                  String line = scanner.nextLine();
	                  if(line.startsWith("/dev/block/vold/"))
	                  {
	                      String[] lineElements = line.split(" ");
	                      // In /proc/mounts the second space-separated field is the mount point.
	                      String element = lineElements[1];
	                        
	                      if (!element.equals("/mnt/sdcard"))
	                          mMounts.add(element);
	                  }
	              }
	              scanner.close();
	          } 
	      } 
	      catch (Exception e) 
	      {
	          e.printStackTrace();
	      }
	        
	      try 
	      {
	          File voldFile = new File("/system/etc/vold.fstab");
	          if(voldFile.exists())
	          {
	              Scanner scanner = new Scanner(voldFile);
	              while(scanner.hasNext())
	              {
	                  String line = scanner.nextLine();
	                  if(line.startsWith("dev_mount"))
	                  {
	                      String[] lineElements = line.split(" ");
	                      // The third field of a dev_mount line is taken as the mount point, and
	                      // anything from a colon on is dropped, so "/mnt/ext:5" becomes
	                      // "/mnt/ext".
	                      String element = lineElements[2];
	                        
	                      if(element.contains(":"))
	                          element = element.substring(0, element.indexOf(":"));
	                        
	                      if (!element.equals("/mnt/sdcard"))
	                          mVold.add(element);
	                  }
	              }
	              scanner.close();
	          } 
	      } 
	      catch (Exception e) 
	      {
	          e.printStackTrace();
	      }
	        

	      // Keeps only mounts that are also listed in vold.fstab; the i-- after remove keeps the
	      // index on the element that shifted into the removed slot.
	      for(int i=0; i<mMounts.size(); i++)
	      {
	          String mount = mMounts.get(i);
	          if(!mVold.contains(mount))
	              mMounts.remove(i--);
	      }
	      mVold.clear();
	      
	      List<String> mountHash = new ArrayList<String>(10);
	        
	      for(String mount : mMounts)
	      {
	          File root = new File(mount);
	          if(root.exists() && root.isDirectory() && root.canWrite())
	          {
	              File[] list = root.listFiles();
	              // Builds a fingerprint from each entry's name hash and length; a folder holding
	              // only a 3-byte file "a" gives "[97:3, ]". Mounts with equal fingerprints count
	              // as the same storage and only the first is kept, while an unlistable folder
	              // gives "[]".
	              String hash = "[";
	              if(list!=null)
	              {
	                  for(File f : list)
	                      hash += f.getName().hashCode()+":"+f.length() + ", ";
	              }
	              hash += "]";
	              if(!mountHash.contains(hash))
	              {
	                  String key = "sdCard_" + map.size();
	                  if(map.size() == 0)
	                  {
	                  }
	                  else if(map.size() == 1)
	                  {
	                  }
	                  mountHash.add(hash);              
	                  // A root whose listing matches primary storage is skipped because ret[0]
	                  // already holds that path.
	                  if(compareFolders(root, Environment.getExternalStorageDirectory()))
	                  {
	                	  
	                  }
	                  else
	                  {
	                	  ret[counter] = root.getPath();
	                	  counter++;
	                  }
	              }
	          }
	      }
	      mMounts.clear();
	      // Copies only the filled slots, so the result has exactly counter entries.
	      String[] resRet = new String[counter];
	      for (int i = 0; i < counter; i++)
	      {
	    	  resRet[i] = ret[i];
	      }
	      
	      
	      return resRet;
	 }
	 
	 /**
	  * Returns true only when both folders can be listed, have the same entry count, and have
	  * equal names at each index in listFiles order.
	  */
	 private static boolean compareFolders(File f1, File f2)
	 {
		 File[] f1Ret = f1.listFiles();
		 File[] f2Ret = f2.listFiles();
		 
		 if(f1Ret == null || f2Ret == null || f1Ret.length != f2Ret.length)
		 {
			 Log.v("FolderCompare", "return false; 1 ");
			 return false;
		 }
		 
		 for (int i = 0; i < f1Ret.length; i++)
		 {
			 if (!(f1Ret[i].getName().equals(f2Ret[i].getName())))
			 {
				Log.v("FolderCompare", "return false; 2");
				return false;
			 }
			 
		 }
		 
		 Log.v("FolderCompare", "return true;");
		 return true;
	 }
	
	/**
	 * Handed to setRootPath; its run moves the tree to mPath.
	 */
	class InitialPathRunnable implements Runnable
	{
		@Override
		public void run() 
		{
			mTreeView.goToPath(mPath);
		}		
	}
	
	class TreeListenerImpl implements TreeListener
	{
		@Override
		public void onSelectedNodeChanged(String thePath, ArrayList<String> whiteList) 
		{
			// Records the selection so that OK and new-folder act on it; the scroll is posted to
			// run later on the main thread rather than inside this callback.
			mPath = thePath;
		
			mHandler.post(new ScrollToSelectedRunnable());
		}
		
		class ScrollToSelectedRunnable implements Runnable
		{
			@Override
			public void run() 
			{
				if (mTreeView.getSelectedNode() != null) 
				{
					ScrollView sv = findViewById(R.id.scroll_view);
					
					View selectedNode = mTreeView.getSelectedNode();
					
					int totalSum = 0;
					// Sums the top offsets of the node and each ancestor up to the TreeView,
					// giving the node's vertical position within the tree; a row at 40 inside a
					// node at 200 gives 240.
					while (!(selectedNode instanceof TreeView)) 
					{
						totalSum += selectedNode.getTop();
						selectedNode = (View) selectedNode.getParent();
					}
					
					// Scrolls only when that position lies outside the visible band: with scrollY
					// 0 and height 200, 240 is beyond 200, so the view scrolls to 240.
					if (sv.getScrollY() + sv.getHeight() < totalSum || sv.getScrollY() > totalSum) 
					{
						sv.scrollTo(0, totalSum);
					}
				}
			}
		}

		/**
		 * Changes in a shown folder need no action here.
		 */
		@Override
		public void onCurrentFolderUpdated() 
		{			
		}		
	}
	
	class NewFolderClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			createFolder();
		}		
	}
	
	class OkClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// Returns the last selected or initial folder under the "folder" extra.
			mThis.setResult(RESULT_OK, (new Intent()).putExtra("folder", mPath));
			mThis.finish();			
		}		
	}

	/**
	 * Asks for a name and creates that folder, with parents, under mPath. mkdirs returns false
	 * when creation fails or the folder already exists, and either case shows the failure toast;
	 * an empty name resolves to mPath itself, which exists, so it fails too. On success the tree
	 * moves to the new folder half a second later.
	 */
	@SuppressLint("ResourceType")
	private void createFolder() 
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.new_folder);
		b.setMessage(R.string.enter_folder_name);
		
		final EditText input = new EditText(this);
				
		b.setView(input);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {
	        	final String path = mPath + "/" + input.getText().toString();
	        	File f = new File(path);
	        	if (f.mkdirs())
	        	{
	        		mTreeView.postDelayed(new Runnable() 
	        		{
						@Override
						public void run() 
						{
							mTreeView.goToPath(path);
						}
						
					}, 500);
	        		
	        	}
	        	else
	        	{
	        		Toast.makeText(mThis, R.string.failed_to_create_folder, Toast.LENGTH_SHORT).show();
	        	}
	        }
		});

		b.setNegativeButton(android.R.string.cancel, new CancelClickListener());
		
		b.show();		
	}
	
	/**
	 * Does nothing; the dialog closes itself when a button is pressed.
	 */
	class CancelClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{					
		}		
	}
}
