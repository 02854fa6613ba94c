/*
 * Shows one folder in a tree as a vertical layout holding a row with an expand arrow and the name,
 * plus an indented, initially hidden layout of child TreeNodes. Children come from asynchronous
 * FileSystemDataWrapper folder listings, filtered by an optional lower-case name whitelist. Each
 * result is applied on the UI thread only if it is for the node's current path. Selection goes
 * through the owning TreeView, and a child added on the route to the tree's selected path expands
 * itself while recursiveExpand opens the remaining path segments one by one. A file observer on
 * the folder relists it when its contents change.
 */
package ap.appdevlo.mirror.ca.treeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ap.appdevlo.mirror.ca.R;
import ap.appdevlo.mirror.ca.filesystemwrapper.AdvancedFileObserver;
import ap.appdevlo.mirror.ca.filesystemwrapper.FileObserverListener;
import ap.appdevlo.mirror.ca.filesystemwrapper.FileSystemDataWrapper;
import ap.appdevlo.mirror.ca.filesystemwrapper.FileSystemItem;

import java.util.ArrayList;

public class TreeNode extends LinearLayout implements FileObserverListener
{
    private static final String TAG = "FileManager:TreeNode";
    
    /**
     * When true, openNode also starts a listing of the node's children.
     */
    private static final boolean EXPAND_ON_OPEN = true;
        
    private Context mContext = null;
    
    private String mName = "";
    
    private ImageView mArrowView = null;
    private TextView mNameView = null;
    
    private boolean mExpanded = false;
    
    private LinearLayout mChildrenLayout = null;
    
    /**
     * When true, children are listed each time the node expands, and listing results are applied
     * only while the node is expanded.
     */
    private boolean mShouldListOnlyOnOpen = false;
    
    /**
     * Null means every child folder is shown; otherwise a child is kept only if its lower-cased
     * name is in the list, so entries must be lower case to match.
     */
    private ArrayList<String> mNodeWhiteList = null;
    
    private TreeNode mParentNode = null;
    
    private String mPath = "";
        
    private TreeView mTreeView = null;
    
    private TreeNode self = null;
    
    @SuppressWarnings("deprecation")
	public TreeNode(Context context)
    {
        super(context);        
        mContext = context;
        
        setOrientation(LinearLayout.VERTICAL);
        
        // Lets inner classes pass this node to the tree and to the observer.
        self = this;
    }
    
    @SuppressWarnings("deprecation")
	public TreeNode(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        
        setOrientation(LinearLayout.VERTICAL);
        
        self = this;
    }
    
    public void setName(String name)
    {
        mName = name;
    }
    
    public String getName()
    {
        return mName;
    }
    
    /**
     * The first call builds the row and child layout, and later calls relist the children; either
     * way the observer is registered for the new path.
     */
    public void setPath(String path)
    {
        mPath = path;
        
        updateView();
    }
        
    public void setWhiteList(ArrayList<String> whiteList)
    {
    	mNodeWhiteList = whiteList;
    }
    
    public TextView getNameView()
    {
        return mNameView;
    }

    public void setExpanded(boolean expanded)
    {
        setExpanded(expanded, null);
    }
    
    /**
     * Does nothing when the state is unchanged. whenDone runs only if this call starts a listing,
     * that is, when it expands a node that lists on open; otherwise whenDone is dropped.
     */
    public void setExpanded(boolean expanded, Runnable whenDone)
    {
    	if (mExpanded != expanded)
    	{
	        mExpanded = expanded;
	        if (mChildrenLayout != null)
	        {	            
	        	mChildrenLayout.setVisibility(mExpanded ? VISIBLE : GONE);
		        
		        if (mArrowView != null)
		        	mArrowView.setImageResource(mExpanded ? R.drawable.arrow_open : R.drawable.arrow_closed);
	        }
	        
	        if (mExpanded && getShouldListOnlyOnOpen())
	        {
	        	listFolder(whenDone);
	        }
    	}
    }
    
    public boolean getShouldListOnlyOnOpen()
    {
    	return mShouldListOnlyOnOpen;
    }
    
    public void setShouldListOnlyOnOpen(boolean shouldListOnlyOnOpen)
    {
    	mShouldListOnlyOnOpen = shouldListOnlyOnOpen;
    }
    
    public boolean isExpanded()
    {
        return mExpanded;
    }
    
    public String getPath()
    {
    	return mPath;
    }
    
    public void setTreeView(TreeView treeView)
    {
    	mTreeView = treeView;
    }
    
    public TreeView getTreeView()
    {
    	return mTreeView;
    }
    
    public void setParentNode(TreeNode parentNode)
    {
    	mParentNode = parentNode;
    }
    
    public TreeNode getParentNode()
    {
    	return mParentNode;
    }
    
    public int getChildNodeCount()
    {
    	// Only valid after setPath has built the child layout; before that mChildrenLayout is
    	// null.
    	return mChildrenLayout.getChildCount();
    }
    
    public TreeNode getChildNodeAt(int position)
    {
    	return (TreeNode) mChildrenLayout.getChildAt(position);
    }

    /**
     * Expands and selects this node, then notifies the tree. For a collapsed node, setExpanded
     * starts a listing without a callback, and a second listing carries whenDone, which runs after
     * the children are added. For an already expanded node whenDone runs at once, and a collapsed
     * node that does not list on open never runs it.
     */
    public void openNode(Runnable whenDone)
    {    	
    	boolean isExpanded = isExpanded();
    	if (!isExpanded)
    	{
    		setExpanded(true); 
    		if (EXPAND_ON_OPEN && getShouldListOnlyOnOpen())
    			listFolder(whenDone);    		
    	}
    	
    	getTreeView().setSelectedPath(getPath());
    	
    	if (getTreeView() != null && getTreeView().getTreeListener() != null)
    		getTreeView().onSelectedNodeChanged(self, mNodeWhiteList);
    	
    	if (isExpanded && whenDone != null)
    	{
    		whenDone.run();
    	}
    	
    }
    
    private void listFolder(final Runnable whenDone)
    {
    	FileSystemDataWrapper.getItemsForPath(getContext(), mPath, FileSystemDataWrapper.LIST_FOLDERS, mNodeWhiteList, new FileSystemDataWrapper.FileSystemDataWrapperListener() 
        {
            @Override
            public void onDataReady(final String thePath, final ArrayList<FileSystemItem> items) 
            {
                // Results for a path the node no longer shows are ignored.
                if (thePath.equals(getPath()))
                {
                    // Posting moves the view changes onto the UI thread.
                    mChildrenLayout.post(new Runnable() 
                    {                                                
                        @SuppressWarnings("deprecation")
                        @Override 
                        public void run() 
                        {
                            if (!getShouldListOnlyOnOpen() || isExpanded()) 
                            {
                                // Rebuilds the children from scratch so that repeated listings do
                                // not duplicate nodes.
                                mChildrenLayout.removeAllViews();

                                for (int i = 0; i < items.size(); i++ ) 
                                {
                                    if (mNodeWhiteList == null || 
                                    		mNodeWhiteList.contains(items.get(i).getName().toLowerCase())) 
                                    {
                                        addChildNode(items.get(i));
                                    }
                                }

                                mArrowView.setImageResource(mChildrenLayout.getVisibility() == VISIBLE ? R.drawable.arrow_open : R.drawable.arrow_closed);
                            }

                            // The arrow is hidden when the listing is empty, counted before
                            // whitelist filtering.
                            mArrowView.setVisibility(items.size() == 0 ? INVISIBLE : VISIBLE);

                            if (whenDone != null) 
                            {
                                whenDone.run();
                            }
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Only sets the arrow's visibility from a listing; no child nodes are added here.
     */
    private void checkForChildren()
    {
        FileSystemDataWrapper.getItemsForPath(getContext(), mPath, FileSystemDataWrapper.LIST_FOLDERS, mNodeWhiteList, new ChildrenCheckListener());
    }
    
    /**
     * Opens the child named by the first segment of a relative path, then recurses with the rest
     * once that child has opened. For "DCIM/Camera/" it opens DCIM, then Camera with "", which
     * stops. Callers pass paths ending in "/"; a string without "/" keeps itself as the remainder
     * because indexOf returns -1. A segment with no matching child ends the walk.
     */
    public void recursiveExpand(final String whatToExpand)
    {
    	for (int i = 0; i < getChildNodeCount(); i++) 
    	{
    		if (getChildNodeAt(i).getName().equals(whatToExpand.split("/")[0])) 
    		{
    			final String newPath = whatToExpand.substring(whatToExpand.indexOf("/") + 1);
    			final TreeNode node = getChildNodeAt(i);
    					        		
    			node.openNode(new Runnable() 
    			{
					@Override
					public void run() 
					{
						if (!newPath.equals(""))
						{
							node.recursiveExpand(newPath);
						}						
					}
				});
    			
    			break;
    		}
    	}
    }
    
    public void addChildNode(FileSystemItem fsItem)
    {
    	addChildNode(fsItem, getShouldListOnlyOnOpen());
    }
    
    public void addChildNode(FileSystemItem fsItem, boolean shouldListOnlyOnOpen)
    {
    	// The child shares this node's tree and listing mode and records this node as its parent;
    	// setPath builds its views and starts its child check.
    	final TreeNode node = new TreeNode(mContext);
    	node.setShouldListOnlyOnOpen(shouldListOnlyOnOpen);
    	node.setTreeView(getTreeView());
    	node.setName(fsItem.getName());
    	node.setPath(fsItem.getPath());
    	node.setParentNode(self);
    	mChildrenLayout.addView(node);
    	    	
    	// Appending "/" to both sides makes this a whole-segment prefix test: the selected path
    	// "/sd/DCIM/Camera" matches child "/sd/DCIM" but not "/sd/DC". A match expands the child
    	// and, once it is listed, opens the rest of the selected path, here "Camera/".
    	if ((getTreeView().getSelectedPath() + "/").startsWith(fsItem.getPath() + "/"))
    	{
    		node.setExpanded(true, new Runnable() 
    		{
				@Override
				public void run() 
				{
					node.recursiveExpand(	(getTreeView().
											getSelectedPath() + "/").
											replace(node.getPath() + "/", ""));
				}
			});
    	}
    }
    
    /**
     * Builds the views only on the first call, and later calls relist the folder instead; the
     * name, icon, arrow state and observer registration are refreshed on every call.
     */
    @SuppressWarnings("deprecation")
	private void updateView()
    {
    	if (mNameView == null || mChildrenLayout == null)
    	{    	
	        removeAllViews();
	        
	        final LinearLayout nameLayout = new LinearLayout(mContext);
	        nameLayout.setOrientation(LinearLayout.HORIZONTAL);
	        
	        mArrowView = new ImageView(mContext);
	        mArrowView.setVisibility(View.INVISIBLE);
	        mArrowView.setOnClickListener(new ArrowClickListener());
	        
	        nameLayout.addView(mArrowView);
	        
	        mNameView = new TextView(mContext);
	        mNameView.setSingleLine();
	        mNameView.setTextColor(Color.BLACK);
	        mNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tree_text_size));
	        mNameView.setPadding(5, 0, 0, 0);
	        mNameView.setGravity(Gravity.CENTER_VERTICAL);
	        mNameView.setTag(this);
	        mNameView.setOnClickListener(new NameClickListener());
	        nameLayout.addView(mNameView);
	        addView(nameLayout);
	        
	        mChildrenLayout = new LinearLayout(mContext);
	        mChildrenLayout.setOrientation(LinearLayout.VERTICAL);
	        
	        mChildrenLayout.setPadding(TreeView.INDENTATION_WIDTH, 0, 0, 0);
	        // Children start hidden until the node is expanded.
	        mChildrenLayout.setVisibility(GONE);
	        setExpanded(mExpanded);
	        
	        // Decides whether the arrow is shown before any children are listed.
	        checkForChildren();
	        
	        addView(mChildrenLayout);
    	}
    	else
    	{
    		listFolder(null);
    	}
        
        mNameView.setText(mName);
        mNameView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.folder), null, null, null);
        mArrowView.setImageResource(mExpanded ? R.drawable.arrow_open : R.drawable.arrow_closed);
        
        AdvancedFileObserver.addFileObserver(getPath(), self);
        
        getNameView().setBackgroundResource(R.drawable.tree_selected_node_bg);
        getNameView().setBackgroundDrawable(null);
    }

	/**
	 * Called when the observed folder changes; the post runs updateView on the UI thread while the
	 * tree is told at once. Events that arrive before a tree is set are only logged.
	 */
	@Override
	public void onEvent(int event, final String path) 
	{
		if (getTreeView() != null)
		{
			post(new UpdateViewRunnable());
			
			getTreeView().onCurrentFolderUpdated();
		}
		else
		{
			Log.v(TAG, "getTreeView() is null.");
		}		
	}
	
	class UpdateViewRunnable implements Runnable
	{
		@Override
		public void run() 
		{
			updateView();
		}
	}

	/**
	 * The arrow only toggles expansion and leaves the selection unchanged.
	 */
	class ArrowClickListener implements View.OnClickListener 
	{		
	    @Override public void onClick(View v) 
	    {
	        setExpanded(!isExpanded());
	    }
	}
	
	class NameClickListener implements View.OnClickListener 
	{
	    @Override public void onClick(View v) 
	    {
	    	// Clicking the already selected folder marks it and toggles its expansion.
	    	if (getTreeView().getSelectedPath() != null && getTreeView().getSelectedPath().equals(getPath()))
	    	{
	    		getTreeView().markSelectedNode(self);
	    		
	    		setExpanded(!isExpanded());
	    		
	    		if (getTreeView() != null && getTreeView().getTreeListener() != null)
             		getTreeView().onSelectedNodeChanged(self, mNodeWhiteList);
	    	}
	    	else
	    	{
	    		openNode(null);	    		
	    	}
	    }
	}

	/**
	 * Shows the arrow only when the folder has subfolders; results for an outdated path are
	 * ignored.
	 */
	class ChildrenCheckListener implements FileSystemDataWrapper.FileSystemDataWrapperListener 
	{
	    @Override            
	    public void onDataReady(final String thePath, final ArrayList<FileSystemItem> items) 
	    {
	        if (thePath.equals(getPath())) 
	        {
	            mArrowView.post(new Runnable() 
	            {
	                @SuppressWarnings("deprecation")
	                @Override
	                public void run() 
	                {
	                    mArrowView.setVisibility(items.size() == 0 ? INVISIBLE : VISIBLE);
	                }
	            });
	        }
	    }
	}
}
