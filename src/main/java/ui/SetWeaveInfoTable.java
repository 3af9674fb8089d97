/*
 * Weaves aspect models into a primary XML model, which is the first element of the workspace
 * selection, in an order the user sets in a table. At build time fillTable adds one row per
 * subfolder of the "Crosscutting concerns" folder beside the primary file, showing that aspect's
 * pointcut and advice file names. The Move buttons swap rows and renumber them. On Confirm, rows
 * are merged top to bottom through Integrate into the integrated file. That file is rewritten
 * after every row and reread as the next row's primary input, so each aspect builds on the earlier
 * ones.
 */
package ui;

import integrate.Integrate;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.dom4j.Document;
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import drarevio.Activator;

public class SetWeaveInfoTable extends Dialog {
	/**
	 * Selection given at construction; its first element is the primary model, and every workspace
	 * path in this class is derived from it.
	 */
	private ISelection selection;

	/**
	 * File-system location of the primary model, resolved in the constructor; it stays null if
	 * that fails, and confirm then does nothing.
	 */
	private File primaryFile;

	private Text primaryText;
	/**
	 * Holds a file name relative to the project containing the primary file; the woven result is
	 * written there.
	 */
	private Text integratedText;

	/**
	 * Row order is weaving order; column 0 holds a 1-based priority number and columns 1 to 3 the
	 * aspect folder, pointcut file and advice file names that confirm reads by index.
	 */
	private Table aspectTable;

	private ScrolledComposite sc;

	private Group groupConcerns;
	private Button moveUP;
	private Button moveDown;
	private Button confirm;
	private Button cancel;

	Shell shell;

	/**
	 * Resolves the primary file at once; a selection that is not structured, or whose first
	 * element is not a file with a location, is printed and leaves primaryFile null.
	 */
	public SetWeaveInfoTable(Shell parentShell, ISelection selection) {
		super(parentShell);
		shell = parentShell;

		this.selection = selection;

		try {
			IFile primary = (IFile) ((IStructuredSelection) selection)
					.getFirstElement();
			primaryFile = primary.getLocation().toFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Integrete Primary model with Security Models: ");
	}

	/**
	 * Overriding createContents instead of createDialogArea leaves out the standard JFace button
	 * bar, so the Confirm and Cancel buttons built here are the only way to finish. The rows are
	 * stacked with FormLayout, and the table is filled last, once its columns exist.
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		FormLayout formLayout = new FormLayout();
		formLayout.marginHeight = 10;
		formLayout.marginWidth = 20;
		area.setLayout(formLayout);

		Label primaryModelLabel = new Label(area, SWT.NONE);
		primaryModelLabel.setText("Primary model: ");
		primaryText = new Text(area, SWT.BORDER | SWT.SINGLE);
		primaryText.setEditable(false);
		primaryText.setText(primaryFile.toString());

		groupConcerns = new Group(area, SWT.NONE);
		groupConcerns.setText("Crosscutting concerns");
		// With no layout manager the children below get fixed pixel bounds: the scrolled table
		// area spans x 15 to 465 and both Move buttons sit at x 480.
		groupConcerns.setLayout(null);
		moveUP = new Button(groupConcerns, SWT.PUSH);
		moveUP.setText("Move UP");
		moveUP.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				moveUP();
			}
		});
		moveUP.setBounds(480, 40, 60, 25);
		moveDown = new Button(groupConcerns, SWT.PUSH);
		moveDown.setText("Move Down");
		moveDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				moveDown();
			}
		});
		moveDown.setBounds(480, 120, 60, 25);
		sc = new ScrolledComposite(groupConcerns, SWT.H_SCROLL | SWT.V_SCROLL);
		// The scrolled area is 450 by 280, smaller than the 1024 by 768 minimum size set below, so
		// scroll bars appear for the table.
		sc.setBounds(15, 15, 450, 280);
		this.aspectTable = new Table(sc, SWT.FULL_SELECTION);
		aspectTable.setLayout(new FillLayout());
		this.aspectTable.setHeaderVisible(true);
		this.aspectTable.setLinesVisible(true);
		this.aspectTable.setEnabled(true);

		sc.setContent(this.aspectTable);

		// 设置最小的长和宽
		sc.setMinSize(1024, 768);

		// 水平，垂直方向自动扩展
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);

		// Column order matters: confirm reads names from columns 1 to 3, and the Move methods copy
		// exactly the three values after column 0.
		TableColumn pri = new TableColumn(this.aspectTable, SWT.NONE);
		pri.setText("PRI.");
		pri.setWidth(50);
		TableColumn name = new TableColumn(this.aspectTable, SWT.NONE);
		name.setText("Aspect Name");
		name.setWidth(80);
		TableColumn pointcut = new TableColumn(this.aspectTable, SWT.NONE);
		pointcut.setText("Pointcut Model");
		pointcut.setWidth(150);
		TableColumn advice = new TableColumn(this.aspectTable, SWT.NONE);
		advice.setText("Advice Model");
		advice.setWidth(150);

		Label integratedLabel = new Label(area, SWT.NONE);
		integratedLabel.setText("Integrated model: ");
		integratedText = new Text(area, SWT.BORDER | SWT.SINGLE);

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
		data.top = new FormAttachment(5, 0);
		primaryModelLabel.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(primaryModelLabel, 0, SWT.CENTER);
		// Both text fields start 10 px right of the integrated label so their left edges line up,
		// and each right edge is tied to its own left edge plus 450, fixing the width at 450.
		data.left = new FormAttachment(integratedLabel, 10, SWT.RIGHT);
		data.right = new FormAttachment(primaryText, 450, SWT.LEFT);
		primaryText.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(primaryModelLabel, 15, SWT.BOTTOM);
		data.left = new FormAttachment(primaryModelLabel, 0, SWT.LEFT);
		data.right = new FormAttachment(primaryText, 0, SWT.RIGHT);
		// Tying the bottom to the group's own top plus 300 fixes its height, leaving room for the
		// 280 px scrolled area placed at y 15.
		data.bottom = new FormAttachment(groupConcerns, 300, SWT.TOP);
		groupConcerns.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(groupConcerns, 15, SWT.BOTTOM);
		data.left = new FormAttachment(primaryModelLabel, 0, SWT.LEFT);
		integratedLabel.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(integratedLabel, 0, SWT.CENTER);
		data.left = new FormAttachment(integratedLabel, 10, SWT.RIGHT);
		data.right = new FormAttachment(integratedText, 450, SWT.LEFT);
		integratedText.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(integratedLabel, 15, SWT.BOTTOM);
		data.left = new FormAttachment(primaryModelLabel, 0, SWT.LEFT);
		data.right = new FormAttachment(primaryText, 0, SWT.RIGHT);
		// The button bar spans the same width as the group and primary field, so the justified row
		// layout spreads Confirm and Cancel across it.
		bottom.setLayoutData(data);

		fillTable();
		return area;
	}

	private void cancel() {
		close();
	}

	/**
	 * Weaves every row in order and closes only when all rows succeed; on any exception the error
	 * is shown and the dialog stays open, while rows already woven remain written in the
	 * integrated file.
	 */
	private void confirm() {
		// Without a primary file, at least one aspect row and a target name there is nothing to
		// weave, so the method returns and leaves the dialog open.
		if (primaryFile == null || aspectTable.getItemCount() == 0
				|| integratedText.getText().length() == 0) {
			System.out.println("null");
			return;
		}
		try {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IWorkspaceRoot root = workspace.getRoot();

			Object obj = ((IStructuredSelection) this.selection)
					.getFirstElement();
			// The selected element's text from its first slash onward is taken as the primary
			// file's workspace path; fillTable and getAspect derive the concerns folder the same
			// way.
			String path = obj.toString().substring(obj.toString().indexOf("/"));

			IFile priIFile = root.getFile(new Path(path));
			// The cast requires the primary file to sit directly in a project rather than in a
			// subfolder; the integrated file is then placed in that project's root.
			IProject projectFolder = (IProject) priIFile.getParent();

			File integratedFile = new File(
					projectFolder.getLocation().toFile() + "/"
							+ integratedText.getText());

			// 目标文件不存在的话，则先将primaryFile复制到projectFolder下
			IFile integratedIFile = projectFolder.getFile(integratedText.getText());
			// The primary model is copied only if the target exists neither in the workspace nor
			// on disk, so an existing integrated file is kept as the starting point rather than
			// replaced.
			if (!integratedIFile.exists()) {
				File systemIntegratedFile = integratedIFile.getLocation()
						.toFile();
				if (!systemIntegratedFile.exists()) {
					integratedIFile.create(new FileInputStream(primaryFile),
							false, null);
				}
			}

			Document primaryDoc = Integrate.FillWithFile(primaryFile);
			Document integratedDoc = Integrate.FillWithFile(integratedFile);

			// For rows A then B, A is merged with the primary model into the integrated document
			// and written, and B is then merged into that written result.
			for (int i = 0; i < aspectTable.getItemCount(); i++) {
				TableItem item = aspectTable.getItem(i);
				String aspectName = item.getText(1);
				String pointcutName = item.getText(2);
				String adviceName = item.getText(3);

				// 获取pointcut file和advice file
				String aspectPath = path.substring(0, path.lastIndexOf("/"));
				aspectPath = aspectPath + "/Crosscutting concerns/" + aspectName
						+ "/";
				System.out.println(aspectPath);
				IFolder aspectFolder = root.getFolder(new Path(aspectPath));
				IResource[] files = aspectFolder.members();
				IFile pointcutIFile = aspectFolder.getFile(pointcutName);
				IFile adviceIFile = aspectFolder.getFile(adviceName);

				File pointcutFile = pointcutIFile.getLocation().toFile();
				File adviceFile = adviceIFile.getLocation().toFile();

				Document pointcutDoc = Integrate.FillWithFile(pointcutFile);
				Document adviceDoc = Integrate.FillWithFile(adviceFile);

				integratedDoc = Integrate.Integrate(primaryDoc, pointcutDoc,
						adviceDoc, integratedDoc);
				// Writing after each row means a failure in a later row leaves the result of the
				// earlier rows in the file.
				Integrate.writeTo(integratedDoc, integratedFile);

				// Rereading the written file makes it the primary input for the next row, so each
				// aspect is applied on top of all earlier ones.
				primaryDoc = Integrate.FillWithFile(integratedFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openError(getShell(), "Weave failed", e.toString());
			return;
		}

		close();
	}

	/**
	 * Swaps the selected row with the one above; nothing happens with no selection (index -1) or
	 * on the first row. For the selection at index 2, the row above receives the selected names
	 * with priority 2, index 2 receives the old names with priority 3, and the selection moves to
	 * index 1, so repeated clicks keep moving the same aspect upward.
	 */
	private void moveUP() {
		int selectIndex = aspectTable.getSelectionIndex();
		if (selectIndex <= 0)
			return;
		TableItem selectedItem = aspectTable.getItem(selectIndex);

		TableItem itemBefore = aspectTable.getItem(selectIndex - 1);
		ArrayList beforeList = new ArrayList();
		ArrayList selectList = new ArrayList();
		// Only columns 1 to 3 are swapped; column 0 is rewritten from the new positions instead.
		for (int i = 1; i < aspectTable.getColumnCount(); ++i) {
			beforeList.add(itemBefore.getText(i));
			selectList.add(selectedItem.getText(i));
		}
		itemBefore.setText(new String[] { selectIndex + "",
				selectList.get(0).toString(), selectList.get(1).toString(),
				selectList.get(2).toString() });
		selectedItem
				.setText(new String[] { (selectIndex + 1) + "",
						beforeList.get(0).toString(),
						beforeList.get(1).toString(),
						beforeList.get(2).toString() });

		aspectTable.setSelection(selectIndex - 1);
	}

	/**
	 * Mirror of moveUP, doing nothing with no selection or on the last row. For the selection at
	 * index 1, the row at index 2 receives the selected names with priority 3, index 1 receives
	 * that row's names with priority 2, and the selection follows to index 2.
	 */
	private void moveDown() {
		int selectIndex = aspectTable.getSelectionIndex();
		if (selectIndex < 0 || selectIndex == aspectTable.getItemCount() - 1)
			return;
		TableItem selectedItem = aspectTable.getItem(selectIndex);

		TableItem itemAfter = aspectTable.getItem(selectIndex + 1);
		ArrayList afterList = new ArrayList();
		ArrayList selectList = new ArrayList();
		for (int i = 1; i < aspectTable.getColumnCount(); ++i) {
			afterList.add(itemAfter.getText(i));
			selectList.add(selectedItem.getText(i));
		}
		itemAfter.setText(new String[] { (selectIndex + 2) + "",
				selectList.get(0).toString(), selectList.get(1).toString(),
				selectList.get(2).toString() });
		selectedItem.setText(new String[] { (selectIndex + 1) + "",
				afterList.get(0).toString(), afterList.get(1).toString(),
				afterList.get(2).toString() });

		aspectTable.setSelection(selectIndex + 1);
	}

	/**
	 * Adds a row for each subfolder of the concerns folder, which is expected to hold exactly two
	 * files, one named with ".advice.xml" and one with ".pointcut.xml". Only the first two members
	 * are examined; a different count or a missing kind prints a message to the error stream, and
	 * an exception for one folder is printed while the loop goes on to the next.
	 */
	private void fillTable() {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();

		Object obj = ((IStructuredSelection) this.selection).getFirstElement();
		String path = obj.toString().substring(obj.toString().indexOf("/"));
		
		// Drops the file name so the search happens in the primary file's own directory, e.g.
		// /proj/model.xml gives /proj/Crosscutting concerns.
		path = path.substring(0, path.lastIndexOf("/"));
		path += "/Crosscutting concerns";
		
		IFolder crosscuttingConcerns = root.getFolder(new Path(path));
		IResource[] reses = null;
		try {
			reses = crosscuttingConcerns.members();
			for ( int i=0; i<reses.length; ++i ){
				IResource folder = reses[i];

				try {
					if (folder instanceof IFolder) {
						IResource[] files = ((IFolder) folder).members();
						if (files.length != 2)
							System.err.println("Aspcet file number error");
						IFile file0 = (IFile) files[0];
						IFile file1 = (IFile) files[1];
						IFile adviceFile = null, pointcutFile = null;
						
						if (file0.getName().contains(".advice.xml"))
							adviceFile = file0;
						if (file1.getName().contains(".advice.xml"))
							adviceFile = file1;
						if (file0.getName().contains(".pointcut.xml"))
							pointcutFile = file0;
						if (file1.getName().contains(".pointcut.xml"))
							pointcutFile = file1;
						if (adviceFile == null || pointcutFile == null)
							System.err.println("Aspcet file error");
						
						TableItem item = new TableItem(aspectTable, SWT.NONE);
						// The priority is i+1, where i counts every entry of the concerns folder
						// in the order members() returns them.
						item.setText(new String[] { (i+1)+"", folder.getName(),
								pointcutFile.getName(), adviceFile.getName() });
					} else {
						System.err.println("Crosscuting concern error");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
	}

	/**
	 * Labels an IFile as its name followed by its container path without the leading slash, e.g.
	 * /proj/models/a.xml shows "a.xml - proj/models"; every element gets the same image from the
	 * plugin's image registry.
	 */
	public class MainFileLabelProvider extends LabelProvider {
		public Image getImage(Object element) {
			return Activator.getDefault().getImageRegistry()
					.get("icons/sample.gif");
		}

		public String getText(Object element) {
			IFile file = (IFile) element;
			String fileName = file.getName();
			String fileFullPath = file.getFullPath().toString();
			int pos = fileFullPath.lastIndexOf("/");
			fileFullPath = fileFullPath.substring(1, pos);
			return fileName + " - " + fileFullPath;
		}
	}
	
	// 返回Crosscutting concerns文件夹下所有的文件
	public Object[] getAspect() {
		// Gathers IFile entries depth first at any nesting level; if the concerns folder cannot be
		// listed, the error is printed and an empty array is returned.
		ArrayList files = new ArrayList();

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		Object obj = ((IStructuredSelection)selection).getFirstElement();
		String path = obj.toString().substring(obj.toString().indexOf("/"));
		path = path.substring(0, path.lastIndexOf("/"));
		path += "/Crosscutting concerns";
		IFolder crosscuttingConcerns = root.getFolder(new Path(path));
		IResource[] reses = null;
		try {
			reses = crosscuttingConcerns.members();
			for (IResource res : reses) {
				parseResource(res, files);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return files.toArray();
	}
	/**
	 * Recursive step of getAspect: a folder contributes the files beneath it, a file adds itself,
	 * other resource kinds add nothing, and a folder that fails to list is printed and skipped
	 * while what was gathered so far is kept.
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
