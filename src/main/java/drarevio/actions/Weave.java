/*
 * Gathers every file below a "Security Aspects" folder that sits beside the diagram selected in
 * the workbench, and opens the weave settings table for that selection. Eclipse calls
 * setActivePart and selectionChanged to store the shell and selection, which run and getAspect
 * then read, so those callbacks must come first. getAspect walks the folder tree through
 * parseResource, and the inner label provider shows each gathered file as its name and parent
 * folder path.
 */
package drarevio.actions;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

import ui.SetWeaveInfoTable;
import ui.importAspectDialog;

import drarevio.Activator;

/**
 * 
 * Action that opens the UI for the Weave process.
 * 
 */
public class Weave implements IObjectActionDelegate {

	private Shell shell;
	private importAspectDialog dialog;
	/**
	 * Last selection given by the workbench; getAspect casts it to a structured selection and uses
	 * only its first element.
	 */
	private ISelection selection;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		shell = targetPart.getSite().getShell(); // get Shell
	}

	public void run(IAction action) {
		// open the weave settings table for the selected diagram
		SetWeaveInfoTable sit = new SetWeaveInfoTable(shell, selection);
		sit.open();
	}

	public Object[] getAspect() {// collects the aspect files
		ArrayList files = new ArrayList();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot(); // workspace root
		Object obj = ((IStructuredSelection) selection).getFirstElement();

		// "Security Aspects" folder next to the selected element
		String path = obj.toString().substring(obj.toString().indexOf("/"));
		// The element text is cut from its first slash, its last segment is dropped and the folder
		// name is appended, so text "x/proj/diag/m.xml" yields "/proj/diag/Security Aspects".
		path = path.substring(0, path.lastIndexOf("/"));
		path += "/Security Aspects";
		IFolder securityAspects = root.getFolder(new Path(path));
		IResource reses[] = null;
		// If the folder is missing or listing fails, the trace is printed and the files found so
		// far are returned.
		try {
			reses = securityAspects.members(); // get members
			for (IResource resource : reses) { // parse resources
				parseResource(resource, files);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return files.toArray();
	}

	/**
	 * Depth-first: folders are walked, files are appended in listing order and other resource
	 * kinds are ignored; a failure skips only the rest of the current folder's subtree.
	 */
	private void parseResource(IResource res, ArrayList files) {// collects
																// files
																// recursively
		try {
			if (res instanceof IFolder) { // folders
				IResource reses[] = ((IFolder) res).members();
				for (IResource resource : reses) {
					parseResource(resource, files); // repeat
				}
				return;
			}
			if (res instanceof IFile) { // files
				files.add(res);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection; // diagram selection change
	}

	public class MainFileLabelProvider extends LabelProvider {

		@Override
		public Image getImage(Object element) {
			return Activator.getDefault().getImageRegistry()
					.get("icons/sample.gif");
		}

		@Override
		public String getText(Object element) {
			IFile file = (IFile) element;
			String fileName = file.getName();
			String fileFullPath = file.getFullPath().toString();
			System.out.println("file full path: " + fileFullPath);
			int pos = fileFullPath.lastIndexOf("/"); // strip the file name
														// from the path
			fileFullPath = fileFullPath.substring(1, pos);
			return fileName + " - " + fileFullPath;
		}
	}

}
