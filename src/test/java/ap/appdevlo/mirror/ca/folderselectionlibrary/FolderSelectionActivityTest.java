/*
 * Starts FolderSelectionActivity with a "folder" extra under the external storage folder. It then
 * checks the TreeView, the selection highlight, scrolling, new folder creation and the result
 * handed back on OK. Helpers find nodes by name, tap their name views, and idle the main looper so
 * that posted work runs before the assertions. pressOk checks that the activity finished with
 * RESULT_OK and returns the folder it reported.
 */
package ap.appdevlo.mirror.ca.folderselectionlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import ap.appdevlo.mirror.ca.R;
import ap.appdevlo.mirror.ca.treeview.TreeNode;
import ap.appdevlo.mirror.ca.treeview.TreeView;
import ap.appdevlo.mirror.ca.treeview.TreeViewTest;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FolderSelectionActivityTest {

	private static String root() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	private static FolderSelectionActivity start(String folder) {
		// The activity reads the start folder from the "folder" extra and returns its choice under
		// the same key.
		Intent intent = new Intent().putExtra("folder", folder);
		FolderSelectionActivity a = Robolectric.buildActivity(FolderSelectionActivity.class, intent).setup().get();
		// Runs the work the activity posted during setup, such as opening the start folder.
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static TreeView tree(Activity a) {
		return a.findViewById(R.id.treeView1);
	}

	/**
	 * Linear search of the node's direct children; returns null when no child has that name.
	 */
	static TreeNode child(TreeNode node, String name) {
		for (int i = 0; i < node.getChildNodeCount(); i++) {
			if (node.getChildNodeAt(i).getName().equals(name)) {
				return node.getChildNodeAt(i);
			}
		}
		return null;
	}

	private static String pressOk(Activity a) {
		a.findViewById(R.id.ok_button).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent().getStringExtra("folder");
	}

	private static void tap(TreeNode node) {
		node.getNameView().performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * A node counts as selected when its name view's background was made from
	 * tree_selected_node_bg.
	 */
	private static boolean highlighted(TreeNode node) {
		return node.getNameView().getBackground() != null
				&& shadowOf(node.getNameView().getBackground()).getCreatedFromResId() == R.drawable.tree_selected_node_bg;
	}

	private static void newFolder(Activity a, String name, int button) {
		a.findViewById(R.id.new_folder).performClick();
		// The new folder dialog's custom view is expected to be the EditText that takes the name.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void opensTheStartFolderAndReturnsIt() {
		String folder = root() + "/Pictures/Holiday";
		FolderSelectionActivity a = start(folder);
		// The opened folder must exist on disk once the activity has started.
		assertTrue(new File(folder).isDirectory());
		TreeView tree = tree(a);
		// A single root node at the storage folder, with the start path unfolded below it.
		assertEquals(1, tree.getRootNodes().length);
		assertEquals(root(), tree.getRootNodes()[0].getPath());
		assertEquals(folder, tree.getSelectedNode().getPath());
		assertTrue(highlighted(tree.getSelectedNode()));
		assertEquals(folder, pressOk(a));
	}

	@Test
	public void aPathThatRepeatsANameIsOpenedWhole() {
		// "Music" appears twice in this path; the whole path must be followed, not stopped at the
		// first match.
		String folder = root() + "/Music/My Music";
		FolderSelectionActivity a = start(folder);
		assertEquals(folder, tree(a).getSelectedNode().getPath());
		assertEquals(folder, pressOk(a));
	}

	@Test
	public void tappingSelectsOpensAndFolds() {
		// Forty siblings, f10 to f49, push f49 far enough down that selecting it has to scroll.
		// Two-digit numbers keep name order equal to number order.
		for (int i = 0; i < 40; i++) {
			new File(root() + "/f" + (10 + i)).mkdirs();
		}
		new File(root() + "/f49/inner").mkdirs();
		FolderSelectionActivity a = start(root() + "/f10");
		TreeNode rootNode = tree(a).getRootNodes()[0];
		TreeNode f10 = child(rootNode, "f10");
		TreeNode f49 = child(rootNode, "f49");

		tap(f49);
		// The scroll happens after a delay, so the looper is advanced by one second of simulated
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(f49.isExpanded());
		assertTrue(highlighted(f49));
		assertFalse(highlighted(f10));
		assertEquals("inner", f49.getChildNodeAt(0).getName());
		ScrollView sv = a.findViewById(R.id.scroll_view);
		assertTrue(sv.getScrollY() > 0);

		// Tapping the selected node again folds it and keeps it selected; a third tap unfolds it.
		tap(f49);
		assertFalse(f49.isExpanded());
		assertTrue(highlighted(f49));
		tap(f49);
		assertTrue(f49.isExpanded());

		// The arrow is the first view inside the node's first child group. It folds the node
		// without changing the selection, so OK still returns f49.
		ImageView arrow = (ImageView) ((ViewGroup) f49.getChildAt(0)).getChildAt(0);
		assertEquals(R.drawable.arrow_open, shadowOf(arrow.getDrawable()).getCreatedFromResId());
		arrow.performClick();
		assertFalse(f49.isExpanded());
		assertEquals(R.drawable.arrow_closed, shadowOf(arrow.getDrawable()).getCreatedFromResId());
		assertEquals(root() + "/f49", pressOk(a));
	}

	@Test
	public void newFolderIsCreatedAndOpened() throws Exception {
		FolderSelectionActivity a = start(root() + "/Docs");
		TreeNode docs = tree(a).getSelectedNode();
		newFolder(a, "Letters", AlertDialog.BUTTON_POSITIVE);
		String made = root() + "/Docs/Letters";
		assertTrue(new File(made).isDirectory());
		// The new child appears asynchronously, so the test polls for it and then advances 500 ms
		// for the selection to move to it.
		TreeViewTest.waitFor(() -> child(docs, "Letters") != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(made, tree(a).getSelectedNode().getPath());
		assertEquals(made, pressOk(a));
	}

	@Test
	public void aNameThatCannotBeMadeShowsTheToastAndCancelMakesNothing() {
		FolderSelectionActivity a = start(root() + "/Docs");
		// An empty name fails to create a folder and shows the failed_to_create_folder toast.
		newFolder(a, "", AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.failed_to_create_folder), ShadowToast.getTextOfLatestToast());

		// The negative button dismisses the dialog without creating the folder, and the selection
		// stays on Docs.
		newFolder(a, "Other", AlertDialog.BUTTON_NEGATIVE);
		assertFalse(new File(root() + "/Docs/Other").exists());
		assertEquals(root() + "/Docs", pressOk(a));
	}
}
