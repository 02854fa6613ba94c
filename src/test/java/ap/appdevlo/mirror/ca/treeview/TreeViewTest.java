/*
 * Checks TreeView's roots, white listing and path navigation, and how it follows folders made and
 * removed on disk. setUp builds two roots: "One", holding keep/deep, Also and drop, and an empty
 * "Two". It white-lists "keep" and "also", selects one/keep/deep, and records each selection and
 * update the TreeListener reports. waitFor, which other tests also call, polls a condition while
 * idling the main looper.
 */
package ap.appdevlo.mirror.ca.treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TreeViewTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private String one;
	private TreeView tree;
	private final ArrayList<String> selections = new ArrayList<String>();
	private final AtomicBoolean updated = new AtomicBoolean();

	@Before
	public void setUp() throws Exception {
		one = tmp.newFolder("one").getPath();
		String two = tmp.newFolder("two").getPath();
		// drop is not on the white list, so only Also and keep show under One.
		for (String dir : new String[] { "/keep/deep", "/Also", "/drop" }) {
			new File(one + dir).mkdirs();
		}
		Activity activity = Robolectric.setupActivity(Activity.class);
		tree = new TreeView(activity);
		activity.setContentView(tree);
		tree.setTreeListener(new TreeListener() {
			public void onSelectedNodeChanged(String thePath, ArrayList<String> whiteList) {
				selections.add(thePath);
			}

			public void onCurrentFolderUpdated() {
				updated.set(true);
			}
		});
		tree.setRootPath(new String[] { "One", "Two" }, new String[] { one, two },
				new ArrayList<String>(Arrays.asList("keep", "also")), null);
		tree.goToPath(one + "/keep/deep");
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Child names in order, separated by single spaces.
	 */
	static String names(TreeNode node) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < node.getChildNodeCount(); i++) {
			sb.append(node.getChildNodeAt(i).getName()).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * Checks every 20 ms for up to ten seconds, idling the main looper each time so that updates
	 * posted from other threads run. The final assertion fails the test on a timeout.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void goesToANestedPathUnderWhiteListedRoots() {
		TreeNode[] roots = tree.getRootNodes();
		assertEquals("One", roots[0].getName());
		assertEquals("Two", roots[1].getName());
		// The white list matches "Also" despite its case, and children are sorted ignoring case.
		assertEquals("Also keep", names(roots[0]));
		assertEquals(one + "/keep/deep", tree.getSelectedNode().getPath());
		assertEquals(one + "/keep/deep", selections.get(selections.size() - 1));

		// A root stored with a trailing slash
		tree.setRootPath(new String[] { "One" }, new String[] { one + "/" }, null);
		tree.goToPath(one + "/keep/deep");
		ShadowLooper.idleMainLooper();
		assertEquals(one + "/keep/deep", tree.getSelectedNode().getPath());
	}

	@Test
	public void followsFoldersMadeAndRemovedOnDisk() throws Exception {
		// Index 1 is keep, since Also sorts first.
		final TreeNode keep = tree.getRootNodes()[0].getChildNodeAt(1);
		File made = new File(one + "/keep/made");
		made.mkdir();
		waitFor(() -> names(keep).equals("deep made"));
		// The listener is told that the current folder changed.
		assertTrue(updated.get());
		made.delete();
		waitFor(() -> names(keep).equals("deep"));

		// A relist of the root rebuilds its children and unfolds the way to the selection.
		new File(one + "/drop2").mkdir();
		final TreeNode root = tree.getRootNodes()[0];
		waitFor(() -> root.getChildNodeCount() == 2 && root.getChildNodeAt(1) != keep);
		TreeNode newKeep = root.getChildNodeAt(1);
		assertTrue(newKeep.isExpanded());
		assertEquals("deep", names(newKeep));
		assertSame(newKeep.getChildNodeAt(0), tree.getSelectedNode());
	}
}
