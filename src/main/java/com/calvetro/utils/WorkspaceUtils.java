package com.calvetro.utils;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class WorkspaceUtils {

	/**
	 * The display's active shell, or null when there is none: a dialog over it is then top-level.
	 */
	public static Shell getShell() {
		return Display.getDefault().getActiveShell();
	}
}
