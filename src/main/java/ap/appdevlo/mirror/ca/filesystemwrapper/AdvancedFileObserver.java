/*
 * Shares one FileObserver per watched path among any number of listeners, and forwards each event
 * on that path to every listener registered for it. Both collections are static and both methods
 * synchronize on the class, so registration and dispatch do not interleave. Listeners receive the
 * event code and the watched path, not the name of the changed file.
 */
package ap.appdevlo.mirror.ca.filesystemwrapper;

import android.os.FileObserver;

import java.util.ArrayList;
import java.util.HashMap;

public class AdvancedFileObserver {	
	
	private static final int FLAGS =     FileObserver.CLOSE_WRITE | 
				FileObserver.CREATE |
				FileObserver.DELETE |
				FileObserver.DELETE_SELF |
				FileObserver.MODIFY |
				FileObserver.MOVED_FROM |
				FileObserver.MOVED_TO;
	
	/**
	 * Keyed by the exact path string, so "/data/x" and "/data/x/" get separate observers.
	 */
	private static HashMap<String, ArrayList<FileObserverListener>> mListeners = new HashMap<String, ArrayList<FileObserverListener>>();
	/**
	 * Keeps each observer reachable, since a garbage-collected FileObserver stops delivering
	 * events.
	 */
	private static ArrayList<FileObserver>      					mObservers = new ArrayList<FileObserver>(); 
 
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// addFileObserver 
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static synchronized boolean addFileObserver(final String path, FileObserverListener pFileObserverListener) {
		if (!mListeners.containsKey(path)) {
			mListeners.put(path, new ArrayList<FileObserverListener>());
			FileObserver observer = new FileObserver(path, FLAGS) {
				public void onEvent(int event, String file) {
					onAnyEvent(event, path, file);
				}
			};
			mObservers.add(observer);
			observer.startWatching();
		}
		
		// Listeners are compared with equals, so a second registration of the same listener
		// returns false and leaves one entry.
		if (!mListeners.get(path).contains(pFileObserverListener)) {
			mListeners.get(path).add(pFileObserverListener);
		}
		else {
			return false;
		}
		
		return true;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// onAnyEvent 
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static synchronized void onAnyEvent(int event, String path, String file) {
		ArrayList<FileObserverListener> callbacks = mListeners.get(path);
		
		if (callbacks != null) {
			for (int i = 0; i < callbacks.size(); i ++) {
				FileObserverListener callback = callbacks.get(i);
				
				if (callback != null) {
					callback.onEvent(event, path);
				}
			}
		}
	}
}
