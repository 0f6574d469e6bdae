package renverix.core.java.gui;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import java.io.IOException;

/**
 * The frame of a plugin with one dialog. run(arg) calls beforeSetupDialog, setupDialog, shows gd,
 * then loadSettings and execute; it stops where one of them returns false or the user cancels.
 */
public abstract class _BaseDialog_ implements PlugIn {

	public GenericDialog gd;
	/** When true, run() takes the current image into imp before the dialog is set up. */
	public boolean autoOpenImp = true;
	public ImagePlus imp;
	/** When true, loadSettings() is called each time the user edits the dialog. */
	public boolean useSettingsObserver = true;
	public final Log log = new Log();

	public abstract boolean beforeSetupDialog(String arg);

	public abstract void setupDialog();

	public abstract boolean loadSettings();

	public abstract void execute() throws InterruptedException, IOException;

	@Override
	public void run(String arg) {
		if (!beforeSetupDialog(arg)) return;
		if (autoOpenImp) imp = WindowManager.getCurrentImage();
		setupDialog();
		if (useSettingsObserver) gd.addDialogListener((dialog, e) -> loadSettings());
		gd.showDialog();
		if (gd.wasCanceled() || !loadSettings()) return;
		try {
			execute();
		} catch (Exception e) {
			IJ.handleException(e);
		}
	}

	// Preferences are kept in ImageJ's Prefs under keys prefixed with the plugin's class name.
	public double getPrefs(String key, double defaultValue) {
		return Prefs.get(getClass().getName() + "." + key, defaultValue);
	}

	public void setPrefs(String key, double value) {
		Prefs.set(getClass().getName() + "." + key, value);
	}

	/** Writes ImageJ's preferences, these among them, to its preferences file. */
	public void savePrefs() {
		Prefs.savePreferences();
	}

	/** Writes to ImageJ's log window and status bar. */
	public static class Log {
		public void msg(String text) {
			IJ.log(text);
		}

		public void status(String text) {
			IJ.showStatus(text);
		}
	}
}
