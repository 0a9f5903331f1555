/*
 * Shows the generated descriptor text in a read-only viewer. The owning wizard supplies the text
 * each time the page becomes visible. getDescriptorContents returns what the viewer currently
 * holds.
 */
package io.macaw.eclipse.plugin.ui.wizard;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ServiceDescriptorViewPage extends AbstractMacawWizardPage {

    private TextViewer descriptorContentsViewer;
    private NewServiceDescriptorWizard newServiceDescriptorWizard;
    
    /**
     * The wizard is kept so the page can ask it for the latest descriptor text each time it is
     * shown.
     */
    protected ServiceDescriptorViewPage(NewServiceDescriptorWizard newServiceDescriptorWizard) {
        super("macawServiceDescriptorPage", "Macaw Service Descriptor");
        this.newServiceDescriptorWizard = newServiceDescriptorWizard;
        setDescription("View Macaw service API descriptor contents");
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        container.setLayout(new GridLayout(1, false));
        createDescriptorViewer(container);
        setControl(container);
    }
    
    private void createDescriptorViewer(Composite container) {
        this.descriptorContentsViewer = new TextViewer(container, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        GridData fileTextData = new GridData(GridData.FILL_BOTH);
        this.descriptorContentsViewer.getTextWidget().setLayoutData(fileTextData);
    }

    @Override
    public void setVisible(boolean visible) {
        // The text is rebuilt every time the page is shown, so changes made on earlier pages
        // appear when the user moves forward to it.
        if (visible) {
            this.descriptorContentsViewer.setDocument(new Document(this.newServiceDescriptorWizard.getDescriptorContentsForViewing()));
        }
        super.setVisible(visible);
    }
    
    /**
     * The viewer's document is set only in setVisible(true), so call this only after the page has
     * been shown at least once.
     */
    public String getDescriptorContents() {
        return this.descriptorContentsViewer.getDocument().get();
    }
}
