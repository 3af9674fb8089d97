package drarevio.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

import ui.importAspectDialog;

/**
 * 
 * Action that opens the dialog importing an aspect's pointcut and advice models into the selected
 * folder.
 * 
 */
public class ImportAspect implements IObjectActionDelegate {

	private Shell shell;
	private ISelection selection;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		shell = targetPart.getSite().getShell(); // get Shell
	}

	public void run(IAction action) {
		new importAspectDialog(shell, selection).open();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection; // folder selection change
	}

}
