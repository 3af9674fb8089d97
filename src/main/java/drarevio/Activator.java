/*
 * The plug-in's activator: keeps the shared instance while the plug-in runs and loads images
 * from the plug-in's own files; its image registry holds the file lists' icon.
 */
package drarevio;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "drarevio";

	// The shared instance
	private static Activator plugin;

	public Activator() {
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * The icon that the file lists show on every row, made once and disposed with the registry
	 */
	protected void initializeImageRegistry(ImageRegistry registry) {
		registry.put("icons/sample.gif", getImageDescriptor("icons/sample.gif"));
	}
}
