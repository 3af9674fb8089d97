/*
 * The three screens that the plug-in's menus and the New wizard open, each driven inside the real
 * IDE by its own buttons: Import Aspect, the single-aspect weave, the new-project wizard.
 */
package ui;

import static org.junit.Assert.*;

import java.io.File;

import integrate.Integrate;
import integrate.IntegrateTest;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.junit.runner.RunWith;

import drarevio.actions.ImportAspect;
import drarevio.actions.WeaveSecurity;

@RunWith(Host.class)
public class ScreensTest {
	/** Presses one of SetWeaveInfo's "..." and picks the file of that name from the list. */
	static void pick(Display display, Shell dialog, int button, String name) throws Exception {
		display.asyncExec(() -> ((Button) Host.widgets(dialog, Button.class).get(button)).notifyListeners(SWT.Selection, null));
		Shell list = Host.shell(display, "Select ");
		display.syncExec(() -> Host.type(list, 0, name));
		Thread.sleep(1000);
		display.syncExec(() -> {
			Table table = (Table) Host.widgets(list, Table.class).get(0);
			assertEquals(1, table.getItemCount());
			assertEquals(name + " - Secure/Security Aspects/security", table.getItem(0).getText());
			table.setSelection(0);
			Host.press(list, "OK");
		});
	}

	@Test
	public void importAspectCopiesBothFilesIntoAFolderNamedAfterIt() throws Exception {
		Display display = Host.display();
		IFolder concerns = Host.project("Imported", "Crosscutting concerns").getFolder("Crosscutting concerns");
		Host.run(display, new ImportAspect(), concerns);
		Shell dialog = Host.shell(display, "Import Aspect Models");
		display.syncExec(() -> {
			Host.type(dialog, 0, "security");
			Host.type(dialog, 1, IntegrateTest.model("withdraw.pointcut.xml").getAbsolutePath());
			Host.type(dialog, 2, IntegrateTest.model("security.advice.xml").getAbsolutePath());
			Host.press(dialog, "Confirm");
		});
		assertTrue(concerns.getFile("security/withdraw.pointcut.xml").exists());
		assertTrue(concerns.getFile("security/security.advice.xml").exists());
	}

	@Test
	public void weaveSecurityWeavesThePickedPointcutAndAdviceOnceBothArePicked() throws Exception {
		Display display = Host.display();
		IProject project = Host.project("Secure", "Security Aspects", "security");
		Host.run(display, new WeaveSecurity(), project.getFile("atm.xml"));
		Shell dialog = Host.shell(display, "Integrate Primary Model");
		pick(display, dialog, 0, "security.pointcut.xml");
		File woven = new File(project.getLocation().toFile(), "woven.xml");
		display.syncExec(() -> {
			Host.type(dialog, 3, "woven.xml");
			Host.press(dialog, "Confirm");
			assertFalse(dialog.isDisposed());
		});
		assertFalse(woven.exists());
		pick(display, dialog, 1, "security.advice.xml");
		display.syncExec(() -> Host.press(dialog, "Confirm"));
		assertEquals(1, IntegrateTest.named(Integrate.FillWithFile(woven), "Check PIN").size());
	}

	@Test
	public void newProjectWizardCreatesTheProjectWithTheModelAtItsRoot() throws Exception {
		Display display = Host.display();
		INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
				.findWizard("drarevio.newProject").createWizard();
		display.syncExec(() -> {
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			WizardDialog dialog = new WizardDialog(display.getActiveShell(), wizard);
			dialog.setBlockOnOpen(false);
			dialog.open();
			Host.type(dialog.getShell(), 0, "Started");
			Host.type(dialog.getShell(), 1, IntegrateTest.model("atm.xml").getAbsolutePath());
			Host.press(dialog.getShell(), "&Finish");
		});
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Started");
		assertTrue(project.isOpen());
		assertTrue(project.getFile("atm.xml").exists());
	}
}
