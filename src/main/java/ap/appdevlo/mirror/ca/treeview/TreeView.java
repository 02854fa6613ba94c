/*
 * A vertical LinearLayout that holds one TreeNode per root path and tracks which node is
 * highlighted as selected. setRootPath stores the captions, paths and an optional white list, then
 * updateView discards every child view and builds fresh root nodes that each point back to this
 * view. goToPath opens the root whose path equals or prefixes a target path and hands the
 * remainder to that root to expand. onSelectedNodeChanged moves the highlight background and
 * forwards the event to the TreeListener when one is set.
 */
package ap.appdevlo.mirror.ca.treeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ap.appdevlo.mirror.ca.R;

import java.util.ArrayList;

public class TreeView extends LinearLayout {

	public static final int INDENTATION_WIDTH = 30;
	private Context mContext;
	private String[] mRootPaths;
	private TreeNode[] mRootNodes;

	private String[] mRootCaptions;


	private TreeListener mListener;
	private ArrayList<String> mRootNodeWhiteList = null;
	private TreeNode mSelectedNode = null;

	/**
	 * Kept apart from mSelectedNode; setRootPath resets it to the first root path, and setting it
	 * does not highlight any node.
	 */
	private String mSelectedPath = "";

	/**
	 * Copied into each root node only when updateView builds them, so a change takes effect on the
	 * next rebuild.
	 */
	private boolean mShouldListOnlyOnOpen = true;


	@SuppressLint("WrongConstant") 
	public TreeView(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		mContext = context;
	}

	@SuppressLint("WrongConstant") 
	public TreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(LinearLayout.VERTICAL);
		mContext = context;
	}

	public void setRootPath(String[] rootCaptions, String[] rootPaths, Runnable callback) {
		setRootPath(rootCaptions, rootPaths, null, callback);
	}

	/**
	 * updateView reads captions by the index of each path, so rootCaptions needs at least as many
	 * entries as rootPaths; rootPaths must hold at least one entry because its first path becomes
	 * the selected path.
	 */
	public void setRootPath(String[] rootCaptions, String[] rootPaths, ArrayList<String> whiteList, Runnable callback) {
		mRootNodeWhiteList = whiteList;
		mRootPaths = rootPaths;
		mRootCaptions = rootCaptions;
		mSelectedPath = rootPaths[0];
		updateView(callback);
	}

	public TreeNode[] getRootNodes() {
		return mRootNodes;
	}

	public void setTreeListener(TreeListener listener) {
		mListener = listener;
	}

	/**
	 * Only a null path also clears the highlighted node; a non-null path is just stored.
	 */
	public void setSelectedPath(String path) {
		mSelectedPath = path;
		if (path == null)
			clearSelection();
	}

	public String getSelectedPath() {
		return mSelectedPath;
	}

	public TreeListener getTreeListener() {
		return mListener;
	}

	public boolean getShouldListOnlyOnOpen() {
		return mShouldListOnlyOnOpen;
	}

	public void setShouldListOnlyOnOpen(boolean val) {
		mShouldListOnlyOnOpen = val;
	}

	/**
	 * Rebuilds the root nodes from the root paths and captions, then runs the callback.
	 */
	public void updateView(Runnable callback) {
		this.removeAllViews();
		// The whole array is replaced, so nodes returned earlier by getRootNodes are no longer
		// attached to this view.
		mRootNodes = new TreeNode[mRootPaths.length];
		for (int i=0; i<mRootPaths.length; i++) {
			mRootNodes[i] = new TreeNode(mContext);
			mRootNodes[i].setShouldListOnlyOnOpen(getShouldListOnlyOnOpen());
			mRootNodes[i].setTreeView(this);
			mRootNodes[i].setName(mRootCaptions[i]);
			mRootNodes[i].setWhiteList(mRootNodeWhiteList);
			mRootNodes[i].setPath(mRootPaths[i]);
			mRootNodes[i].setParentNode(null);
			this.addView(mRootNodes[i]);
		}
		// The callback runs synchronously, after every root node has been added.
		if (callback != null)
			callback.run();
	}


	/**
	 * Recursively expand a tree using relative path  (NO FIRST SLASH .e.g. XXX/ZZZZ/YYY)
	 * 
	 * @param node
	 * @param relPath
	 */
	private void recursiveExpand(TreeNode node, String relPath) {
		// Matches the first segment of relPath against child names and strips "name/" before
		// recursing: "A/B/" expands child A, leaves "B/", expands B, leaves "" and opens B.
		for (int i=0; i<node.getChildNodeCount(); i++) {
			TreeNode curNode = node.getChildNodeAt(i);
			if (curNode.getName().equals(relPath.split("/")[0])) {
				node.getChildNodeAt(i).setExpanded(true);
				String newRelPath = relPath.replace(node.getChildNodeAt(i).getName()+"/", "");
				if (newRelPath.equals("")) {
					node.getChildNodeAt(i).openNode(null);
					return;
				} else {
					recursiveExpand(node.getChildNodeAt(i), newRelPath);
					return;
				}
			}
		}
	}


	/**
	 * Depth-first search by exact path: each child is compared, then its subtree is searched
	 * before the next sibling; the starting node itself is never compared, and null means no
	 * match.
	 */
	private TreeNode findNodeByPathRecursive(TreeNode node, String absPath) {
		for (int i=0; i<node.getChildNodeCount(); i++) {
			TreeNode curNode = node.getChildNodeAt(i);
			if (curNode.getPath().equals(absPath)) {
				return curNode;
			} else {
				TreeNode foundNode = findNodeByPathRecursive(node.getChildNodeAt(i), absPath);
				if (foundNode!=null)
					return foundNode;
			}
		}
		return null;
	}

	/**
	 * @param path 
	 */
	public void goToPath(String path ) {
		// Does nothing until setRootPath or updateView has built the root nodes.
		if (mRootNodes == null)
			return;
		
		// The trailing slash makes "/x" and "/x/" compare the same against root paths.
		if (!path.endsWith("/"))
			path += "/";
		for (int i=0; i<mRootNodes.length; i++) {
			final TreeNode node = mRootNodes[i];
			if (path.equals(mRootNodes[i].getPath())) {
				mRootNodes[i].openNode(null);
				mRootNodes[i].setExpanded(true);
			}
			else if (path.startsWith(mRootNodes[i].getPath())) {
				String componentPath = mRootNodes[i].getPath();

				// Strip the root node path to get the path relative to the root node
				final String replacedPath = path.substring(componentPath.length()).replaceFirst("^/", "");
				// Expanding the remaining path is passed to openNode as its callback, so it runs
				// when openNode invokes it rather than right away.
				mRootNodes[i].openNode(new Runnable() {
					@Override
					public void run() {
						node.recursiveExpand(replacedPath);
					}
				});
				mRootNodes[i].setExpanded(true, null);
			}
		}
	}

	public TreeNode getSelectedNode() {
		return mSelectedNode;
	}

	public void onSelectedNodeChanged(TreeNode node, ArrayList<String> selectedPaths) {
		markSelectedNode(node);
		if (getTreeListener() != null)
			getTreeListener().onSelectedNodeChanged(node.getPath(), selectedPaths);
	}

	/**
	 * The previous node's background is cleared before the new one is highlighted; passing null
	 * only clears.
	 */
	public void markSelectedNode(TreeNode node) {
		if (mSelectedNode != null)
			mSelectedNode.getNameView().setBackgroundDrawable(null);
		mSelectedNode = node;
		if (mSelectedNode != null) {
			mSelectedNode.getNameView().setBackgroundResource(R.drawable.tree_selected_node_bg);
		}
	}

	/**
	 * Unlike setSelectedPath(null), this leaves mSelectedPath unchanged.
	 */
	public void clearSelection() {
		if (mSelectedNode != null) {
			mSelectedNode.getNameView().setBackgroundDrawable(null);
		}
		mSelectedNode = null;
	}

	public void onCurrentFolderUpdated() {
		if (getTreeListener() != null)
			getTreeListener().onCurrentFolderUpdated();
	}

}
