/*
 * Callbacks for server-supplied attributes and for the button a user pressed in a dialog.
 */
package ap.appdevlo.mirror.ca.autoupdate;

public interface AutoUpdateListener {
	public void OnAttributeSet(String pAttributeName, String pAttributeValue);
	public void OnDialogClick(DialogButton pWhichButton);
	
	public enum DialogButton { YES, NO, SKIP, NEVER };
}
