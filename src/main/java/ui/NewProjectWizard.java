/*
 * The new-project wizard: shows the SetProjectInfo page and, on Finish, creates and opens the
 * project named there and copies the UML file named there into the project's root, where the
 * weave dialogs look for the primary model.
 */
package ui;

import java.io.File;
import java.io.FileInputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewProjectWizard extends Wizard implements INewWizard {
	private SetProjectInfo page;
	private IStructuredSelection selection;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public void addPages() {
		page = new SetProjectInfo();
		page.init(selection);
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot()
					.getProject(page.getProjectName());
			project.create(null);
			project.open(null);
			File uml = new File(page.getUMLPath());
			project.getFile(uml.getName()).create(new FileInputStream(uml),
					false, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
