/*
 * Dialog for adding or editing an SDK installation. createDialogArea builds a name field and an
 * installation-path chooser, prefilled from the given SdkInfo in edit mode. okPressed validates
 * both, builds a new SdkInfo and closes. Callers read the result from getSdkInfo, which stays null
 * until OK succeeds, and can compare it with getOldSdkInfo.
 */
package io.macaw.eclipse.plugin.ui.dialogs;

import io.macaw.eclipse.plugin.model.SdkInfo;
import io.macaw.eclipse.plugin.ui.widgets.FileChooser;
import io.macaw.eclipse.plugin.utils.FieldAssistHelper;
import io.macaw.eclipse.plugin.utils.SdkUtils;
import io.macaw.eclipse.plugin.utils.Utils;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SdkInstallationDialog extends TitleAreaDialog {

    private Text sdkNameText;

    private FileChooser sdkInstallDirectory;

    private SdkInfo sdkInstallInfo;

    /**
     * Null means add mode; otherwise it is the SDK being edited, whose id and default flag carry
     * over to the result.
     */
    private final SdkInfo oldSdkInfo;

    public SdkInstallationDialog(Shell parentShell) {
        this(null, parentShell);
    }

    public SdkInstallationDialog(SdkInfo selectedSdk, Shell parentShell) {
        super(parentShell);
        setBlockOnOpen(true);
        this.oldSdkInfo = selectedSdk;
    }

    protected Control createDialogArea(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(3, false));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        GridData fillControlData = new GridData(GridData.FILL_HORIZONTAL);
        // Spans the two columns after the label in the three-column grid.
        fillControlData.horizontalSpan = 2;

        FieldAssistHelper.createMandatoryLabelControl(container, SWT.NONE, "Name");
        sdkNameText = FieldAssistHelper.createTextFieldAssistControl(container, SWT.NONE,
                "Unique distinguishable name for the SDK");
        sdkNameText.setLayoutData(fillControlData);

        sdkInstallDirectory = Utils.createLocationEntry(container, "Installation Path", false, null, true);

        // Set dialog title
        setTitle("Macaw SDK");
        // Set dialog message
        setErrorMessage(null);

        if (oldSdkInfo == null) {
            setMessage("Add a new Macaw SDK installation");
        } else {
            // Edit dialog
            setMessage("Edit Macaw SDK installation");
            // Prepopulate values
            sdkNameText.setText(oldSdkInfo.getName());
            sdkInstallDirectory.getTextControl().setText(oldSdkInfo.getLocation());
        }
        return container;
    }

    @Override
    protected void okPressed() {
        // Reset errors and message
        setErrorMessage(null);
        setMessage(null);

        // Validate
        if (Utils.isNullOrEmpty(sdkNameText.getText())) {
            setErrorMessage("Please provide a value for SDK name");
            return;
        }

        if (Utils.isNullOrEmpty(sdkInstallDirectory.getText())) {
            setErrorMessage("Please choose a location for the SDK");
            return;
        }

        // A fresh object is built even when editing, so the passed-in SdkInfo is not modified;
        // copying the id keeps the result identifying the same SDK.
        sdkInstallInfo = new SdkInfo();
        if (oldSdkInfo != null) {
            sdkInstallInfo.setId(oldSdkInfo.getId());
            sdkInstallInfo.setDefaultSelection(oldSdkInfo.isDefaultSelection());
        }
        sdkInstallInfo.setName(sdkNameText.getText());
        sdkInstallInfo.setLocation(sdkInstallDirectory.getText());
        // The version is not entered by the user; SdkUtils derives it from the chosen directory at
        // OK time.
        sdkInstallInfo.setVersion(SdkUtils.getSdkVersion(sdkInstallDirectory.getText()));

        super.okPressed();
    }

    public SdkInfo getSdkInfo() {
        return sdkInstallInfo;
    }

    public SdkInfo getOldSdkInfo() {
        return oldSdkInfo;
    }
}
