/*
 * Imports a pointcut model and an advice model from disk into the workspace as one aspect: a
 * subfolder, named after the aspect, of the folder selected when the dialog opened. Browse buttons
 * fill the two path fields through a native open dialog. Confirm creates or reuses that subfolder
 * and copies each file into it under its own file name. The dialog closes only after both copies
 * succeed. Selecting a "Crosscutting concerns" folder gives the one-folder-per-aspect layout that
 * SetWeaveInfoTable reads.
 */
package ui;

import java.io.File;
import java.io.FileInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;

public class importAspectDialog extends Dialog {

	/**
	 * Becomes the name of the aspect subfolder, and so the aspect name that SetWeaveInfoTable
	 * later shows.
	 */
	private Text aspectName;
	/**
	 * Full file-system path of the file to copy; only its last segment becomes the name inside the
	 * workspace.
	 */
	private Text pointcutPath;
	private Text advicePath;

	private Button confirm;
	private Button cancel;
	private Button selectPointcut;
	private Button selectAdvice;

	/**
	 * Selection at open time; its first element is the workspace folder that receives the aspect
	 * subfolder.
	 */
	private ISelection selection;

	public importAspectDialog(Shell parentShell, ISelection selection) {
		super(parentShell);
		this.selection = selection;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Import Aspect Models ");
	}

	/**
	 * Overriding createContents leaves out the default JFace button bar, so the Confirm and Cancel
	 * buttons built here end the dialog; there are three labeled fields, with browse buttons
	 * beside the two path fields.
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		FormLayout formLayout = new FormLayout();
		formLayout.marginHeight = 10;
		formLayout.marginWidth = 20;
		area.setLayout(formLayout);

		Label aspectNameLabel = new Label(area, SWT.NONE);
		aspectNameLabel.setText("Aspect Name: ");
		aspectName = new Text(area, SWT.BORDER | SWT.SINGLE);

		Label pointcutNameLabel = new Label(area, SWT.NONE);
		pointcutNameLabel.setText("Pointcut Path: ");
		pointcutPath = new Text(area, SWT.BORDER | SWT.SINGLE);

		Label adviceNameLabel = new Label(area, SWT.NONE);
		adviceNameLabel.setText("Advice Path: ");
		advicePath = new Text(area, SWT.BORDER | SWT.SINGLE);

		selectPointcut = new Button(area, SWT.PUSH);
		selectPointcut.setText("...");
		// Starts in the workspace's root directory on disk with XML files listed first; cancelling
		// returns null and leaves the field unchanged.
		selectPointcut.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				fd.setText("Open");
				fd.setFilterPath(Platform.getLocation().toFile().toString());
				String[] filterExt = {"*.xml", "*.*"};
				fd.setFilterExtensions(filterExt);
				String selected = fd.open();
				if (selected != null)
					pointcutPath.setText(selected);
			}
		});
		
		selectAdvice = new Button(area, SWT.PUSH);
		selectAdvice.setText("...");
		// Same as the pointcut browse button, but fills the advice path field.
		selectAdvice.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				fd.setText("Open");
				fd.setFilterPath(Platform.getLocation().toFile().toString());
				String[] filterExt = {"*.xml", "*.*"};
				fd.setFilterExtensions(filterExt);
				String selected = fd.open();
				if (selected != null)
					advicePath.setText(selected);
			}
		});

		Composite bottom = new Composite(area, SWT.NONE);
		RowLayout rowLayout = new RowLayout();
		rowLayout.justify = true;
		bottom.setLayout(rowLayout);
		confirm = new Button(bottom, SWT.PUSH);
		confirm.setText("Confirm");
		confirm.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				confirm();
			}
		});
		cancel = new Button(bottom, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				cancel();
			}
		});

		FormData data = new FormData();
		data.top = new FormAttachment(15, 0);
		aspectNameLabel.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(aspectNameLabel, 15, SWT.BOTTOM);
		data.left = new FormAttachment(aspectNameLabel, 0, SWT.LEFT);
		pointcutNameLabel.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(pointcutNameLabel, 15, SWT.BOTTOM);
		data.left = new FormAttachment(pointcutNameLabel, 0, SWT.LEFT);
		adviceNameLabel.setLayoutData(data);

		// All three fields take their left edge from the pointcut label's right side plus 10 so
		// they line up, and each right edge is tied to its own left plus 200, fixing the width.
		data = new FormData();
		data.top = new FormAttachment(aspectNameLabel, 0, SWT.CENTER);
		data.left = new FormAttachment(pointcutNameLabel, 10, SWT.RIGHT);
		data.right = new FormAttachment(aspectName, 200, SWT.LEFT);
		aspectName.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(pointcutNameLabel, 0, SWT.CENTER);
		data.left = new FormAttachment(pointcutNameLabel, 10, SWT.RIGHT);
		data.right = new FormAttachment(pointcutPath, 200, SWT.LEFT);
		pointcutPath.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(adviceNameLabel, 0, SWT.CENTER);
		data.left = new FormAttachment(pointcutNameLabel, 10, SWT.RIGHT);
		data.right = new FormAttachment(advicePath, 200, SWT.LEFT);
		advicePath.setLayoutData(data);

		// Each browse button sits 10 px right of its field and is vertically centred on it.
		data = new FormData();
		data.top = new FormAttachment(pointcutPath, 0, SWT.CENTER);
		data.left = new FormAttachment(pointcutPath, 10, SWT.RIGHT);
		selectPointcut.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(advicePath, 0, SWT.CENTER);
		data.left = new FormAttachment(advicePath, 10, SWT.RIGHT);
		selectAdvice.setLayoutData(data);

		// The button bar stretches from the labels' left edge to the advice browse button's right
		// edge.
		data = new FormData();
		data.top = new FormAttachment(adviceNameLabel, 15, SWT.BOTTOM);
		data.left = new FormAttachment(adviceNameLabel, 0, SWT.LEFT);
		data.right = new FormAttachment(selectAdvice, 0, SWT.RIGHT);
		bottom.setLayoutData(data);

		return area;
	}

	public void init(IWorkbench workbench) {
	}

	private void cancel() {
		close();
	}
	
	/**
	 * Creates the aspect folder under the selected folder and copies both files into it. A
	 * same-named file already present in the workspace or on disk is kept, not overwritten, so
	 * importing the same names again changes nothing.
	 */
	private void confirm() {
		// without a name the files would land in the selected folder itself
		if (aspectName.getText().length() == 0) {
			System.out.println("null");
			return;
		}
		try {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IWorkspaceRoot root = workspace.getRoot();
			Object obj = ((IStructuredSelection) this.selection).getFirstElement();
			// The selected element's text from its first slash onward is taken as the workspace
			// path of the target folder.
			String path = obj.toString().substring(obj.toString().indexOf("/"));
			
			IFolder selectedFolder = root.getFolder(new Path(path));
			// 创建以aspect名命名的文件夹，并将pointcut和advice文件复制到其中
			IFolder parent = createFolder(selectedFolder, aspectName.getText());
			File pointcutFile = new File(pointcutPath.getText());
			
			// Only the last segment of the typed path is used, e.g. /tmp/log.pointcut.xml becomes
			// log.pointcut.xml in the aspect folder.
			IFile pointcut = parent.getFile(pointcutFile.getName());
			if (!pointcut.exists()){
				File systemPointcutFile = pointcut.getLocation().toFile();
				// The disk check means create, called without force, is reached only when no file
				// exists at that location at all, even one the workspace does not yet know about.
				if (!systemPointcutFile.exists())
					pointcut.create(new FileInputStream(pointcutFile), false, null);
			}
			
			File adviceFile = new File(advicePath.getText());
			
			IFile advice = parent.getFile(adviceFile.getName());
			if (!advice.exists()){
				File systemAdviceFile = advice.getLocation().toFile();
				if (!systemAdviceFile.exists())
					advice.create(new FileInputStream(adviceFile), false, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// the dialog stays open with its inputs, so that the user can mend them and confirm again
			MessageDialog.openError(getShell(), "Import failed", e.toString());
			return;
		}

		close();
	}

	/**
	 * Returns the child folder of the given name, creating it first with the force and local flags
	 * set when it does not exist; an existing folder is returned as it is.
	 */
	private IFolder createFolder(IFolder folder, String folderName) throws CoreException {
		IFolder newFolder = folder.getFolder(folderName);
		if (!newFolder.exists())
			newFolder.create(true, true, null);
		return newFolder;
	}
}
