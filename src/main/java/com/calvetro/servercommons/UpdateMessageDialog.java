package com.calvetro.servercommons;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells of an update with the update server's message and an OK button.
 */
public class UpdateMessageDialog extends MessageDialog {

	public UpdateMessageDialog(Shell parentShell, String message) {
		super(parentShell, "Update", null, message, INFORMATION, 0, IDialogConstants.OK_LABEL);
	}
}
