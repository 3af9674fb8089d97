/*
 * Runs a test class inside the real Eclipse IDE: starts Equinox in this JVM from the bundle set
 * that start.sh uses (the test classes join the plug-in as a fragment), runs the IDE application
 * on a thread of its own, and hands the test class to JUnit as the plug-in's class loader loads it.
 * The static helpers find and press the widgets of an open dialog on the UI thread.
 */
package ui;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import integrate.IntegrateTest;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class Host extends BlockJUnit4ClassRunner {
	private static final String[] SHARED = { "atinject-jsr330-api-1.0", "batik-css", "batik-util", "batik-i18n",
			"batik-gui-util", "batik-dom", "batik-xml", "batik-parser", "batik-awt-util", "xml-apis-ext-1.4.01",
			"geronimo-annotation-1.3-spec", "icu4j-60.2", "jna-5.13.0", "jna-platform-5.13.0", "commons-io",
			"commons-logging-1.2", "xml-apis-1.3.04", "commons-jxpath", "xz-1.9", "org.apache.felix.scr" };
	private static Bundle plugin;

	public Host(Class test) throws Exception {
		super(start().loadClass(test.getName()));
	}

	private static synchronized Bundle start() throws Exception {
		if (plugin != null)
			return plugin;
		List bundles = new ArrayList();
		for (File jar : new File("/usr/lib/eclipse/plugins").listFiles()) {
			String name = jar.getName();
			if (name.startsWith("org.eclipse.osgi_") || name.startsWith("org.eclipse.equinox.launcher_"))
				continue;
			bundles.add("reference:" + jar.toURI()
					+ (name.matches("org\\.eclipse\\.(equinox\\.common|core\\.runtime|equinox\\.event)_.*") ? "@2:start" : ""));
		}
		for (String name : SHARED)
			bundles.add("reference:file:/usr/share/java/" + name + ".jar" + (name.endsWith("scr") ? "@2:start" : ""));
		for (File jar : new File("target/host").listFiles())
			bundles.add("reference:" + jar.toURI());
		bundles.add("reference:" + new File("target/classes").toURI());
		bundles.add("reference:" + new File("target/test-classes").toURI());

		File area = Files.createTempDirectory("host").toFile();
		Map props = new HashMap();
		props.put("osgi.bundles", String.join(",", bundles));
		props.put("osgi.bundles.defaultStartLevel", "4");
		props.put("osgi.install.area", "file:/usr/lib/eclipse");
		props.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
		props.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
		props.put("eclipse.application", "org.eclipse.ui.ide.workbench");
		props.put("osgi.noShutdown", "true");
		props.put("eclipse.consoleLog", "true");
		props.put("org.osgi.framework.bootdelegation", "org.junit.*,org.hamcrest.*,junit.*");
		props.put("osgi.parentClassloader", "app");
		EclipseStarter.setInitialProperties(props);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		Thread ide = new Thread(() -> {
			try {
				EclipseStarter.run(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "ide");
		ide.setDaemon(true);
		ide.start();
		for (Bundle bundle : context.getBundles())
			if ("drarevio".equals(bundle.getSymbolicName()))
				plugin = bundle;
		return plugin;
	}

	/** The IDE's display, once its workbench window is up. */
	public static Display display() throws InterruptedException {
		for (int i = 0; i < 1200 && (!PlatformUI.isWorkbenchRunning()
				|| PlatformUI.getWorkbench().getWorkbenchWindowCount() == 0); i++)
			Thread.sleep(100);
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** A new project holding the primary model at its root and, under its folder, these aspects. */
	public static IProject project(String name, String folder, String... aspects) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		copy("atm.xml", project, "atm.xml");
		IFolder concerns = project.getFolder(folder);
		concerns.create(true, true, null);
		for (String aspect : aspects) {
			IFolder aspectFolder = concerns.getFolder(aspect);
			aspectFolder.create(true, true, null);
			copy("withdraw.pointcut.xml", aspectFolder, aspect + ".pointcut.xml");
			copy(aspect + ".advice.xml", aspectFolder, aspect + ".advice.xml");
		}
		return project;
	}

	public static void copy(String model, IContainer container, String name) throws Exception {
		container.getFile(new org.eclipse.core.runtime.Path(name)).create(
				new FileInputStream(IntegrateTest.model(model)), true, null);
	}

	/** Runs the action on the resource as its popup menu in Project Explorer does. */
	public static void run(Display display, IObjectActionDelegate action, IResource selected) {
		display.syncExec(() -> {
			try {
				action.setActivePart(null, PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
						.showView("org.eclipse.ui.navigator.ProjectExplorer"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			action.selectionChanged(null, new StructuredSelection(selected));
		});
		display.asyncExec(() -> action.run(null));
	}

	/** Runs the check on the UI thread and throws here what it throws there, which the workbench only logs. */
	public static void sync(Display display, Runnable check) {
		Throwable[] thrown = new Throwable[1];
		display.syncExec(() -> {
			try {
				check.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		if (thrown[0] instanceof Error)
			throw (Error) thrown[0];
		if (thrown[0] != null)
			throw new RuntimeException(thrown[0]);
	}

	/** Waits for the dialog whose title starts so, opened by a job run asynchronously. */
	public static Shell shell(Display display, String title) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			Shell[] found = new Shell[1];
			display.syncExec(() -> {
				for (Shell shell : display.getShells())
					if (shell.isVisible() && shell.getText().startsWith(title))
						found[0] = shell;
			});
			if (found[0] != null)
				return found[0];
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** The widgets of that class under the composite, in the order they were made. */
	public static List widgets(Composite composite, Class type) {
		List found = new ArrayList();
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child))
				found.add(child);
			if (child instanceof Composite)
				found.addAll(widgets((Composite) child, type));
		}
		return found;
	}

	/** Types the value into the shell's text field of that index; call on the UI thread. */
	public static void type(Shell shell, int text, String value) {
		((Text) widgets(shell, Text.class).get(text)).setText(value);
	}

	/** Presses the button with this text; call on the UI thread. */
	public static void press(Composite composite, String text) {
		for (Object button : widgets(composite, Button.class))
			if (((Button) button).getText().equals(text)) {
				((Button) button).notifyListeners(SWT.Selection, null);
				return;
			}
		throw new AssertionError("no button " + text);
	}
}
