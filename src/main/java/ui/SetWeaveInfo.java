/*
 * Shows a dialog that gathers the inputs for weaving: the primary model taken from the current
 * workspace selection, a pointcut model and an advice model picked from the project's Security
 * Aspects folder, and a name for the integrated output. The constructor resolves the selected
 * file. createContents builds and lays out the form, and the two pick buttons fill the pointcut
 * and advice files from the list that getAspect returns. confirm checks all four inputs, makes
 * sure the output exists as a workspace file, hands everything to Integrate.Integrate and then
 * closes the dialog; a failure is shown and leaves the dialog open.
 */
package ui;

import integrate.Integrate;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

import drarevio.Activator;

public class SetWeaveInfo extends Dialog {
	private Text primaryModel;
	private Text pointcutModel;
	private Text adviceModel;
	private Text integratedModel;

	private Button confirm;
	private Button cancel;

	private Button selectPointcut;
	private Button selectAdvice;

	private ISelection selection;
	private Shell shell;

	/**
	 * These are file-system handles for the chosen models. They stay null until picked, and
	 * confirm treats null as missing input.
	 */
	private File primaryFile;
	private File pointcutFile;
	private File adviceFile;

	public SetWeaveInfo(Shell parentShell, ISelection selection) {
		super(parentShell);
		this.selection = selection;

		try {
			// The selection's first element must be an IFile. Any failure is printed and leaves
			// primaryFile null.
			IFile primary = (IFile) ((IStructuredSelection) selection)
					.getFirstElement();
			primaryFile = primary.getLocation().toFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Integrate Primary Model with Security Models ");
	};

	/**
	 * Overrides createContents rather than createDialogArea, so the standard button bar is never
	 * built and the Confirm and Cancel buttons below take its place.
	 */
	protected Control createContents(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		FormLayout formLayout = new FormLayout();
		formLayout.marginHeight = 10;
		formLayout.marginWidth = 20;
		area.setLayout(formLayout);

		Label primaryModelLabel = new Label(area, SWT.NONE);
		primaryModelLabel.setText("Primary model: ");
		primaryModel = new Text(area, SWT.SINGLE | SWT.BORDER);
		primaryModel.setEditable(false);
		primaryModel.setText(primaryFile.toString());

		Label pointcutNameLabel = new Label(area, SWT.NONE);
		pointcutNameLabel.setText("Pointcut Model: ");
		pointcutModel = new Text(area, SWT.SINGLE | SWT.BORDER);
		pointcutModel.setEditable(false);

		Label adviceNameLabel = new Label(area, SWT.NONE);
		adviceNameLabel.setText("Aadvice Model: ");
		adviceModel = new Text(area, SWT.SINGLE | SWT.BORDER);
		adviceModel.setEditable(false);

		selectPointcut = new Button(area, SWT.PUSH);
		selectPointcut.setText("...");
		selectPointcut.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ElementListSelectionDialog dialog = new ElementListSelectionDialog(
						shell, new MainFileLabelProvider());
				dialog.setTitle("Select pointcut file ");
				dialog.setMessage("Pointcut file ");
				Object[] totalFiles = getAspect();
				dialog.setElements(totalFiles);
				if (dialog.open() == Window.OK) {
					// The list holds only IFile objects from getAspect, so this cast holds. On
					// Cancel the previous choice is kept.
					IFile selected = (IFile) dialog.getFirstResult();
					pointcutFile = selected.getLocation().toFile();
					pointcutModel.setText(pointcutFile.toString());
				}
			}
		});

		selectAdvice = new Button(area, SWT.PUSH);
		selectAdvice.setText("...");
		selectAdvice.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ElementListSelectionDialog dialog = new ElementListSelectionDialog(
						shell, new MainFileLabelProvider());
				dialog.setTitle("Select advice file ");
				dialog.setMessage("Advice file ");
				Object[] totalFiles = getAspect();
				dialog.setElements(totalFiles);
				if (dialog.open() == Window.OK) {
					IFile selected = (IFile) dialog.getFirstResult();
					adviceFile = selected.getLocation().toFile();
					adviceModel.setText(adviceFile.toString());
				}
			}
		});

		Label integratedLabel = new Label(area, SWT.NONE);
		integratedLabel.setText("Integrated model: ");
		// Unlike the other three fields this one is editable. Its text is taken as a file name
		// inside the primary file's project.
		integratedModel = new Text(area, SWT.SINGLE | SWT.BORDER);

		Composite bottom = new Composite(area, SWT.NONE);
		RowLayout rowLayout = new RowLayout();
		// justify spreads Confirm and Cancel across the row's full width.
		rowLayout.justify = true;
		bottom.setLayout(rowLayout);

		confirm = new Button(bottom, SWT.PUSH);
		confirm.setText("Confirm");
		confirm.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				confirm();
			}
		});

		cancel = new Button(bottom, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				cancel();
			}
		});

		FormData data = new FormData();
		// The first label is attached at 15 percent of the area's height. Each later label hangs
		// 15 pixels below the one above it and shares its left edge.
		data.top = new FormAttachment(15, 0);
		primaryModelLabel.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(primaryModelLabel, 15, SWT.BOTTOM);
		data.left = new FormAttachment(primaryModelLabel, 0, SWT.LEFT);
		pointcutNameLabel.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(pointcutNameLabel, 15, SWT.BOTTOM);
		data.left = new FormAttachment(pointcutNameLabel, 0, SWT.LEFT);
		adviceNameLabel.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(adviceNameLabel, 15, SWT.BOTTOM);
		data.left = new FormAttachment(adviceNameLabel, 0, SWT.LEFT);
		integratedLabel.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(primaryModelLabel, 0, SWT.CENTER);
		// Each text field starts 10 pixels right of the integrated label and ends 200 pixels past
		// its own left edge. This gives every field a fixed width of 200 and lines them up in one
		// column.
		data.left = new FormAttachment(integratedLabel, 10, SWT.RIGHT);
		data.right = new FormAttachment(primaryModel, 200, SWT.LEFT);
		primaryModel.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(pointcutNameLabel, 0, SWT.CENTER);
		data.left = new FormAttachment(integratedLabel, 10, SWT.RIGHT);
		data.right = new FormAttachment(pointcutModel, 200, SWT.LEFT);
		pointcutModel.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(adviceNameLabel, 0, SWT.CENTER);
		data.left = new FormAttachment(integratedLabel, 10, SWT.RIGHT);
		data.right = new FormAttachment(adviceModel, 200, SWT.LEFT);
		adviceModel.setLayoutData(data);

		data = new FormData();
		// Each pick button sits 10 pixels right of its text field and is centred on it vertically.
		data.top = new FormAttachment(pointcutModel, 0, SWT.CENTER);
		data.left = new FormAttachment(pointcutModel, 10, SWT.RIGHT);
		selectPointcut.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(adviceModel, 0, SWT.CENTER);
		data.left = new FormAttachment(adviceModel, 10, SWT.RIGHT);
		selectAdvice.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(integratedLabel, 0, SWT.CENTER);
		data.left = new FormAttachment(integratedLabel, 10, SWT.RIGHT);
		data.right = new FormAttachment(integratedModel, 200, SWT.LEFT);
		integratedModel.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(integratedLabel, 15, SWT.BOTTOM);
		data.left = new FormAttachment(integratedLabel, 0, SWT.LEFT);
		// The button row reaches from the labels' left edge to the right edge of the integrated
		// text field, so justify spreads the buttons over the form's width.
		data.right = new FormAttachment(integratedModel, 0, SWT.RIGHT);
		bottom.setLayoutData(data);

		return area;
	}

	public void init(IWorkbench workbench) {
	}

	private void cancel() {
		close();
	}

	private void confirm() {
		// Any missing input only prints a message and returns, leaving the dialog open so the user
		// can complete it.
		if(primaryFile == null||pointcutFile==null||adviceFile==null||integratedModel.getText().length()==0){
			System.out.println("null");
			return ;
		}
			
		try {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IWorkspaceRoot root = workspace.getRoot();
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			// Cuts the selection's string form at its first slash to get a workspace path; for
			// example, L/Proj/model.xml gives /Proj/model.xml.
			String path = obj.toString().substring(obj.toString().indexOf("/"));
			IFile priIFile = root.getFile(new Path(path));
			// The cast needs the primary file to sit directly in a project. Otherwise the
			// exception is shown and the dialog stays open without integrating.
			IProject projectFolder = (IProject) priIFile.getParent();
			
			File integratedFile = new File(projectFolder.getLocation()
					.toFile() + "/" + integratedModel.getText());

			// The typed text names the workspace file as it names integratedFile, folders
			// included.
			IFile integratedIFile = projectFolder.getFile(integratedModel.getText());
			// When the output exists neither in the workspace nor on disk, it is first created
			// with the primary model's content. This way the workspace knows about the file that
			// Integrate then writes.
			if (!integratedIFile.exists()) {
				File systemIntegratedFile = integratedIFile.getLocation()
						.toFile();
				if (!systemIntegratedFile.exists()) {
					integratedIFile.create(new FileInputStream(primaryFile),
							false, null);
				}
			}
			 Integrate.Integrate(primaryFile, pointcutFile, adviceFile,
			 integratedFile);

		} catch (Exception e) {
			e.printStackTrace();
			// The inputs stay in the open dialog, so that the user can mend them.
			MessageDialog.openError(getShell(), "Weave failed", e.toString());
			return;
		}
		// Runs only after a successful integration.
		close();

	}

	public class MainFileLabelProvider extends LabelProvider {
		@Override
		public Image getImage(Object element) {
			return Activator.getDefault().getImageRegistry()
					.get("icons/sample.gif");
		}

		@Override
		public String getText(Object element) {
			// Shows the file name followed by its folder path without the leading slash; for
			// example, /Proj/Security Aspects/a.xml gives pos at the last slash and shows as a.xml
			// - Proj/Security Aspects.
			IFile file = (IFile) element;
			String fileName = file.getName();
			String fileFullPath = file.getFullPath().toString();
			int pos = fileFullPath.lastIndexOf("/");
			fileFullPath = fileFullPath.substring(1, pos);
			return fileName + " - " + fileFullPath;
		}
	}

	/**
	 * Lists every file under the Security Aspects folder that sits beside the selected file; for
	 * /Proj/model.xml the path is cut back to /Proj and the folder is /Proj/Security Aspects. If
	 * that folder cannot be read, the exception is printed and an empty array is returned.
	 */
	public Object[] getAspect() {
		ArrayList files = new ArrayList();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		Object obj = ((IStructuredSelection) selection).getFirstElement();
		String path = obj.toString().substring(obj.toString().indexOf("/"));
		path = path.substring(0, path.lastIndexOf("/"));
		path += "/Security Aspects";
		IFolder securityAspects = root.getFolder(new Path(path));
		IResource[] reses = null;
		try {
			reses = securityAspects.members();
			for (IResource resource : reses) {
				parseResource(resource, files);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return files.toArray();
	}

	/**
	 * Walks the tree depth-first: folders recurse into their members, files are appended, and
	 * other resource types are ignored. A folder that cannot be read is printed and skipped
	 * without stopping the walk over its siblings.
	 */
	private void parseResource(IResource res, ArrayList files) {
		try {
			if (res instanceof IFolder) {
				IResource[] reses = ((IFolder) res).members();
				for (IResource resource : reses) {
					parseResource(resource, files);
				}
			} else if (res instanceof IFile) {
				files.add(res);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
