package renverix.core.java.imagej;

import ij.io.OpenDialog;

public class FilesAndFoldersTools {

	/**
	 * Asks for a file with ImageJ's open dialog, starting at defaultPath when one is given; returns
	 * the chosen file's full path, or null when the user cancels.
	 */
	public static String getOpenPath(String title, String defaultPath) {
		OpenDialog od = defaultPath == null ? new OpenDialog(title) : new OpenDialog(title, defaultPath, null);
		return od.getPath();
	}
}
