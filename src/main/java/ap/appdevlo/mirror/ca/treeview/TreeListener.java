/*
 * Callbacks a tree sends when its selection or a shown folder changes.
 */
package ap.appdevlo.mirror.ca.treeview;

import java.util.ArrayList;

public interface TreeListener
{
	public void onSelectedNodeChanged(String thePath, ArrayList<String> whiteList);
	
	public void onCurrentFolderUpdated();
}
