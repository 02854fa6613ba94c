package ap.appdevlo.mirror.ca.treeview;

import java.util.ArrayList;

public abstract interface TreeListener
{
	/**
	 * whiteList is the node's lower-case name filter. null means no filter.
	 */
	public abstract void onSelectedNodeChanged(String thePath, ArrayList<String> whiteList);
	
	public abstract void onCurrentFolderUpdated();
}
