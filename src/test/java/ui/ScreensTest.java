/*
 * The three screens that the plug-in's menus and the New wizard open, each driven inside the real
 * IDE by its own buttons: Import Aspect, the single-aspect weave, the new-project wizard; and the
 * icon of the file lists.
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.junit.runner.RunWith;

import drarevio.actions.ImportAspect;
import drarevio.actions.Weave;
import drarevio.actions.WeaveSecurity;

/**
 * Host starts the IDE only once per JVM, so the workspace outlives each test; every test therefore
 * creates its own project name (Imported, Secure, Started).
 */
@RunWith(Host.class)
public class ScreensTest {
	/** Presses one of SetWeaveInfo's "..." and picks the file of that name from the list. */
	static void pick(Display display, Shell dialog, int button, String name) throws Exception {
		// asyncExec is used because the button opens a modal list that blocks its caller until the
		// list closes; syncExec here would hang the test thread.
		display.asyncExec(() -> ((Button) Host.widgets(dialog, Button.class).get(button)).notifyListeners(SWT.Selection, null));
		Shell list = Host.shell(display, "Select ");
		Host.sync(display, () -> Host.type(list, 0, name));
		// This waits a second before the rows are counted, so the check sees the list after the
		// typed filter has been applied.
		Thread.sleep(1000);
		Host.sync(display, () -> {
			Table table = (Table) Host.widgets(list, Table.class).get(0);
			assertEquals(1, table.getItemCount());
			// A row shows the file name, " - ", and then its folder's workspace path, which is why
			// the project and folders at 893 are named as they are.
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
		Host.sync(display, () -> {
			// Text fields 1 and 2 take the pointcut and advice paths; field 0, the aspect name, is
			// left empty for now.
			Host.type(dialog, 1, IntegrateTest.model("withdraw.pointcut.xml").getAbsolutePath());
			Host.type(dialog, 2, IntegrateTest.model("security.advice.xml").getAbsolutePath());
		});
		// without a name nothing is copied and the dialog stays open
		display.asyncExec(() -> Host.press(dialog, "Confirm"));
		Host.sync(display, () -> {
			assertFalse(dialog.isDisposed());
			assertFalse(concerns.getFile("withdraw.pointcut.xml").exists());
			Host.type(dialog, 0, "security");
			Host.type(dialog, 2, IntegrateTest.model("missing.advice.xml").getAbsolutePath());
		});
		// a file that is not there is told, and the dialog stays open to mend it
		display.asyncExec(() -> Host.press(dialog, "Confirm"));
		Shell error = Host.shell(display, "Import failed");
		Host.sync(display, () -> {
			Host.press(error, "OK");
			assertFalse(dialog.isDisposed());
			Host.type(dialog, 2, IntegrateTest.model("security.advice.xml").getAbsolutePath());
			// A synchronous press is enough here, because the valid inputs open no modal dialog.
			Host.press(dialog, "Confirm");
		});
		// The files land in a subfolder named by field 0.
		assertTrue(concerns.getFile("security/withdraw.pointcut.xml").exists());
		assertTrue(concerns.getFile("security/security.advice.xml").exists());
	}

	@Test
	public void weaveSecurityWeavesThePickedPointcutAndAdviceOnceBothArePicked() throws Exception {
		Display display = Host.display();
		IProject project = Host.project("Secure", "Security Aspects", "security");
		Host.run(display, new WeaveSecurity(), project.getFile("atm.xml"));
		Shell dialog = Host.shell(display, "Integrate Primary Model");
		// Button 0 picks the pointcut; the advice is still unpicked, so Confirm must neither close
		// the dialog nor write woven.xml.
		pick(display, dialog, 0, "security.pointcut.xml");
		File woven = new File(project.getLocation().toFile(), "woven.xml");
		Host.sync(display, () -> {
			// Text field 3 holds the name of the output file.
			Host.type(dialog, 3, "woven.xml");
			Host.press(dialog, "Confirm");
			assertFalse(dialog.isDisposed());
		});
		assertFalse(woven.exists());
		// a weave that fails is told, and the dialog stays open with its inputs
		pick(display, dialog, 1, "security.pointcut.xml");
		display.asyncExec(() -> Host.press(dialog, "Confirm"));
		Shell error = Host.shell(display, "Weave failed");
		Host.sync(display, () -> {
			Host.press(error, "OK");
			assertFalse(dialog.isDisposed());
		});
		pick(display, dialog, 1, "security.advice.xml");
		Host.sync(display, () -> Host.press(dialog, "Confirm"));
		// One Check PIN is expected, since the pointcut copied from withdraw.pointcut.xml is
		// expected to select a single action.
		assertEquals(1, IntegrateTest.named(Integrate.FillWithFile(woven), "Check PIN").size());
	}

	@Test
	public void fileListsShowOneIconOnEveryRow() throws Exception {
		Host.sync(Host.display(), () -> {
			// assertSame across the four providers shows that they share a single image rather
			// than creating one each; getImage ignores its element, so null is enough.
			Image image = new Weave().new MainFileLabelProvider().getImage(null);
			assertNotNull(image);
			assertSame(image, new Weave().new MainFileLabelProvider().getImage(null));
			assertSame(image, new SetWeaveInfo(null, StructuredSelection.EMPTY).new MainFileLabelProvider().getImage(null));
			assertSame(image, new SetWeaveInfoTable(null, StructuredSelection.EMPTY).new MainFileLabelProvider().getImage(null));
		});
	}

	@Test
	public void newProjectWizardCreatesTheProjectWithTheModelAtItsRoot() throws Exception {
		Display display = Host.display();
		// The wizard is looked up by its id in the registry, so the test also covers its
		// registration.
		INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
				.findWizard("drarevio.newProject").createWizard();
		Host.sync(display, () -> {
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			WizardDialog dialog = new WizardDialog(display.getActiveShell(), wizard);
			// With blocking off, open returns at once, so the same UI-thread call can fill in the
			// fields and press Finish.
			dialog.setBlockOnOpen(false);
			dialog.open();
			Host.type(dialog.getShell(), 0, "Started");
			Host.type(dialog.getShell(), 1, IntegrateTest.model("atm.xml").getAbsolutePath());
			// The button's text includes the ampersand that marks its mnemonic.
			Host.press(dialog.getShell(), "&Finish");
		});
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Started");
		assertTrue(project.isOpen());
		assertTrue(project.getFile("atm.xml").exists());
	}
}
