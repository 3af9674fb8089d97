/*
 * The Weave job inside the real IDE: the action as Eclipse drives it on a model in Project
 * Explorer, the table of the project's crosscutting concerns, Move Down and Confirm.
 */
package drarevio.actions;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import integrate.Integrate;
import integrate.IntegrateTest;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;
import org.junit.runner.RunWith;

import ui.Host;

@RunWith(Host.class)
public class WeaveTest {

	static Shell weave(Display display, IProject project) throws Exception {
		Host.run(display, new Weave(), project.getFile("atm.xml"));
		return Host.shell(display, "Integrete Primary model");
	}

	@Test
	public void confirmWeavesTheAspectsInTableOrder() throws Exception {
		Display display = Host.display();
		IProject project = Host.project("Bank", "Crosscutting concerns", "logging", "security");
		// a pointcut whose name sorts before the advice's
		project.getFile("Crosscutting concerns/security/security.pointcut.xml").move(new Path("check.pointcut.xml"), true, null);
		Shell dialog = weave(display, project);
		Host.sync(display, () -> {
			Table table = (Table) Host.widgets(dialog, Table.class).get(0);
			assertEquals(2, table.getItemCount());
			assertEquals("logging", table.getItem(0).getText(1));
			assertEquals("logging.pointcut.xml", table.getItem(0).getText(2));
			assertEquals("logging.advice.xml", table.getItem(0).getText(3));
			table.setSelection(0);
			Host.press(dialog, "Move Down");
			assertEquals("security", table.getItem(0).getText(1));
			assertEquals("logging", table.getItem(1).getText(1));
			assertEquals("check.pointcut.xml", table.getItem(0).getText(2));
		});
		// without a name for the integrated model nothing is written and the dialog stays open
		display.asyncExec(() -> Host.press(dialog, "Confirm"));
		Host.sync(display, () -> {
			assertFalse(dialog.isDisposed());
			for (Shell shell : display.getShells())
				assertFalse(shell.getText().startsWith("Weave failed"));
			assertFalse(new File(project.getLocation().toFile(), "Bank").exists());
			Host.type(dialog, 1, "woven.xml");
			Host.press(dialog, "Confirm");
			assertTrue(dialog.isDisposed());
		});
		Document woven = Integrate.FillWithFile(project.getFile("woven.xml").getLocation().toFile());
		List nodes = IntegrateTest.activity(woven).elements("node");
		// the primary's five nodes, then security's Check PIN, then logging's action bound to Withdraw Cash
		assertEquals(7, nodes.size());
		assertEquals("Check PIN", ((Element) nodes.get(5)).attributeValue("name"));
		assertEquals("Withdraw Cash", ((Element) nodes.get(6)).attributeValue("name"));
	}

	@Test
	public void confirmWithNoConcernsWritesNothingAndStaysOpen() throws Exception {
		Display display = Host.display();
		IProject project = Host.project("Empty", "Crosscutting concerns");
		Shell dialog = weave(display, project);
		Host.sync(display, () -> {
			Host.type(dialog, 1, "woven.xml");
			Host.press(dialog, "Confirm");
			assertFalse(dialog.isDisposed());
			Host.press(dialog, "Cancel");
		});
		assertFalse(new File(project.getLocation().toFile(), "woven.xml").exists());
	}
}
