/*
 * Shows one status icon and message about the project's language support, read from the owning
 * project wizard. The text is read each time the page becomes visible. The page asks for no input
 * and is marked complete when created.
 */
package io.macaw.eclipse.plugin.ui.wizard;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ServiceInfoPage extends AbstractMacawWizardPage {

    private NewMacawProjectWizard projectWizard;
    private Label statusIconLabel;
    private Label statusMessagelabel;
    
    protected ServiceInfoPage(NewMacawProjectWizard projectWizard) {
        super("macawServiceArtifactsPropertiesPage", "Macaw Microservice Project");
        setDescription("Macaw service creation information");
        this.projectWizard = projectWizard;
    }

    public void createControl(Composite parent) {
        initializeDialogUnits(parent);
        Composite container = new Composite(parent, SWT.NULL);
        container.setLayout(new GridLayout(2, false));
        
        this.statusIconLabel = new Label(container, SWT.NONE);
        // The info icon is only a starting image, and setVisible replaces it based on the status.
        this.statusIconLabel.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK));
        
        this.statusMessagelabel = new Label(container, SWT.NONE);
        GridData data = new GridData(GridData.FILL, GridData.CENTER, true, false);
        this.statusMessagelabel.setLayoutData(data);

        // Nothing here can be invalid, so the page never blocks the wizard.
        setPageComplete(true);
        setControl(container);
    }
    
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            IStatus status = this.projectWizard.getProjectLanguageSupportStatus();
            // Only WARNING gets the warning icon. Every other severity, including ERROR and OK,
            // shows the info icon.
            switch(status.getSeverity()) {
                case IStatus.WARNING:
                    this.statusIconLabel.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_WARN_TSK));
                    break;
                default:
                    this.statusIconLabel.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK));
                    break;
            }
            // The message comes from the status fetched just above, so it reflects the wizard's
            // state at the moment the page is shown.
            this.statusMessagelabel.setText(status.getMessage());
        }
        super.setVisible(visible);
    }
}
