package org.raltalix.dorian2;

import com.telvator.boctlhmgoogfull.BuildConfig;
import com.telvator.boctlhmgoogfull.R;

/**
 * Build facts the engine bridge reads from the app package.
 */
public class R_java {
	/**
	 * The app module's BuildConfig.DEBUG, which is true only in debug builds.
	 */
	static boolean IsDebug() {
		return BuildConfig.DEBUG;
	}

	/** Id of the string naming the file, under /sdcard/, that CheckLog looks for. */
	static int GetStringsFileName() {
		return R.string.check_log_file;
	}
}
