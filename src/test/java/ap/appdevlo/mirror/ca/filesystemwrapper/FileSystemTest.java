/*
 * Checks FileSystemDataWrapper listings and AdvancedFileObserver listeners against a temporary
 * folder. list turns a listing into one string, "path: name folder/ ...". This works because the
 * callback has already run by the time getItemsForPath returns.
 */
package ap.appdevlo.mirror.ca.filesystemwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * An empty filter is passed as null; each folder name gets a trailing "/".
	 */
	private String list(String path, int flags, String... filter) {
		final StringBuilder sb = new StringBuilder();
		FileSystemDataWrapper.getItemsForPath(RuntimeEnvironment.getApplication(), path, flags,
				filter.length == 0 ? null : new ArrayList<String>(Arrays.asList(filter)),
				new FileSystemDataWrapper.FileSystemDataWrapperListener() {
					public void onDataReady(String pWhichPath, ArrayList<FileSystemItem> items) {
						sb.append(pWhichPath).append(':');
						for (FileSystemItem item : items) {
							sb.append(' ').append(item.getName()).append(item.isFolder() ? "/" : "");
						}
					}
				});
		return sb.toString();
	}

	@Test
	public void listsFoldersAndFilesByFlagFilterAndName() throws Exception {
		String dir = tmp.getRoot().getPath();
		tmp.newFolder("c");
		tmp.newFolder("A");
		tmp.newFile("D.txt");
		tmp.newFile("b.txt");
		int both = FileSystemDataWrapper.LIST_FILES | FileSystemDataWrapper.LIST_FOLDERS;
		// Names are sorted without regard to case, with folders and files mixed: "A/ b.txt c/
		// D.txt".
		assertEquals(dir + ": A/ b.txt c/ D.txt", list(dir, both));
		assertEquals(dir + ": A/ c/", list(dir, FileSystemDataWrapper.LIST_FOLDERS));
		assertEquals(dir + ": b.txt D.txt", list(dir, FileSystemDataWrapper.LIST_FILES));
		// The filter matches names regardless of case, so "d.txt" keeps D.txt and drops the rest.
		assertEquals(dir + ": c/ D.txt", list(dir, both, "d.txt", "c"));
		// A missing folder still gets a callback, with no items.
		assertEquals(dir + "/none:", list(dir + "/none", both));
	}

	/**
	 * Records the path of the first event; the latch lets the test wait for the observer's thread.
	 */
	static class Heard implements FileObserverListener {
		final CountDownLatch latch = new CountDownLatch(1);
		/**
		 * volatile because the observer thread writes it and the test thread reads it.
		 */
		volatile String path;

		public void onEvent(int pEvent, String pFile) {
			path = pFile;
			latch.countDown();
		}
	}

	@Test
	public void listenersOfAPathHearItsChanges() throws Exception {
		String dir = tmp.newFolder("watched").getPath();
		Heard first = new Heard();
		Heard second = new Heard();
		assertTrue(AdvancedFileObserver.addFileObserver(dir, first));
		// Adding the same listener to a path twice returns false, while a second listener on that
		// path is accepted.
		assertFalse(AdvancedFileObserver.addFileObserver(dir, first));
		assertTrue(AdvancedFileObserver.addFileObserver(dir, second));
		new File(dir, "new").mkdir();
		assertTrue(first.latch.await(10, TimeUnit.SECONDS));
		assertTrue(second.latch.await(10, TimeUnit.SECONDS));
		// The reported path is the watched folder, not the name of the folder made inside it.
		assertEquals(dir, second.path);
	}
}
