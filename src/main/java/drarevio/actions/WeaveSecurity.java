package drarevio.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

import ui.SetWeaveInfo;

/**
 * 
 * Action that opens the dialog weaving one pointcut and advice, picked from the project's
 * Security Aspects, into the selected model.
 * 
 */
public class WeaveSecurity implements IObjectActionDelegate {

	private Shell shell;
	private ISelection selection;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		shell = targetPart.getSite().getShell(); // get Shell
	}

	public void run(IAction action) {
		new SetWeaveInfo(shell, selection).open();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection; // diagram selection change
	}

}
