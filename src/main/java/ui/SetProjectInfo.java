/*
 * Builds a wizard page where the user enters a project name and the path of a UML file, which can
 * be typed or chosen with a file dialog. createControl lays out the widgets in a three-column
 * grid. It must run before the getters, which read the text fields directly.
 */
package ui;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SetProjectInfo extends WizardPage {


	private Text projectName;
	private Text projectPath;
	private Text UMLPath;
	

	public SetProjectInfo() {
		super("Jasmine-AOI");
		setTitle("Project");
		setDescription("Set Project Information ");
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Three columns let the UML row hold its label, text field and Browse button; the name row
		// uses only two of them.
		gridLayout.numColumns = 3;
		container.setLayout(gridLayout);
		setControl(container);
		Label nameLabel = new Label(container, SWT.NONE);
		GridData nameLabelData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		nameLabel.setLayoutData(nameLabelData);
		nameLabel.setText("Project name: ");
		projectName = new Text(container, SWT.BORDER);
		projectName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
			}
		});
		// FILL_HORIZONTAL lets the field take the width its label leaves free.
		projectName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// This empty label spans all three columns. It cannot fit in the single cell left in the
		// name row, so it starts a row of its own and separates the two input rows.
		Label separator = new Label(container, SWT.NONE);
		GridData separatorData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		separatorData.horizontalSpan = 3;
		separator.setLayoutData(separatorData);

		Label pathLabel = new Label(container, SWT.NONE);
		GridData pathLabelData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		pathLabel.setLayoutData(pathLabelData);
		pathLabel.setText("UML file Path: ");

		UMLPath = new Text(container, SWT.BORDER);
		UMLPath.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
			}
		});
		UMLPath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button button = new Button(container, SWT.NONE);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				browseUMLFile();
			}

			// lets the user pick the UML file, starting in the workspace folder
			public void browseUMLFile() {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				fd.setText("Open");
				fd.setFilterPath(Platform.getLocation().toFile().toString());
				String[] filterExt = { "*.xml", "*.*" };
				fd.setFilterExtensions(filterExt);
				// open returns null when the dialog is cancelled, and in that case the typed path
				// is left untouched.
				String selected = fd.open();
				if (selected != null) {
					UMLPath.setText(selected);
				}
			}
		});
		button.setText("Browse..." );
		

	}

	public void init(ISelection currentSelection) {
	}

	/**
	 * Reads the live widget, so it only works after createControl has run and before the page is
	 * disposed.
	 */
	public String getProjectName() {
		return projectName.getText();
	}

	public String getUMLPath() {
		return UMLPath.getText();
	}

}
