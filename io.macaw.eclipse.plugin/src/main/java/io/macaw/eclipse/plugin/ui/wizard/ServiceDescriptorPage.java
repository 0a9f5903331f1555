/*
 * Lets the user either start from an empty descriptor or pick an existing service template from a
 * table, with a preview of the chosen template. The two radio buttons switch the template table
 * and preview on and off as a group. Choosing a row stores the template and completes the page.
 * getTemplateInfo exposes the stored template, which is null on the empty path. Page completion
 * follows the radio choice. The empty path is complete at once. The template path stays incomplete
 * until the user picks a row.
 */
package io.macaw.eclipse.plugin.ui.wizard;

import io.macaw.eclipse.plugin.model.BuildServerInfo;
import io.macaw.eclipse.plugin.model.ServiceTemplateInfo;
import io.macaw.eclipse.plugin.utils.DescriptorTemplateLoader;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;

public class ServiceDescriptorPage extends AbstractMacawWizardPage {

    private Button emptyTemplateButton;
    private Button templateFileButton;
    
    private TableViewer templateFileViewer;
    private TextViewer templateFileTextViewer;
    
    /**
     * Set only by a table selection and reset to null whenever the template section is disabled,
     * so it is non-null only while the template path is active and a row has been picked.
     */
    private ServiceTemplateInfo templateInfo;
    
    protected ServiceDescriptorPage() {
        super("macawServiceDescriptorPage", "Macaw Service Descriptor");
        setDescription("Create a Macaw service API descriptor");
    }
    
    /**
     * Callers get null when the empty-template option is in effect or no template has been picked
     * yet.
     */
    public ServiceTemplateInfo getTemplateInfo() {
        return this.templateInfo;
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        container.setLayout(new GridLayout(1, false));
        createTemplateControls(container);
        setControl(container);
    }
    
    private void createTemplateControls(Composite container) {
        this.emptyTemplateButton = new Button(container, SWT.RADIO);
        this.emptyTemplateButton.setText("Create an empty template descriptor");
        this.emptyTemplateButton.setSelection(true);
        
        this.templateFileButton = new Button(container, SWT.RADIO);
        this.templateFileButton.setText("Use an existing template descriptor");

        Composite templateContainer = new Composite(container, SWT.NULL);
        templateContainer.setLayout(new GridLayout(2, false));
        templateContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // SWT.SINGLE keeps the selection to at most one row, which matches the getFirstElement
        // read in the selection listener.
        this.templateFileViewer = new TableViewer(templateContainer, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        GridData templateFileData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
        templateFileData.widthHint = 250;
        templateFileData.heightHint = 250;
        
        Table templateFileTable = this.templateFileViewer.getTable();
        templateFileTable.setLayoutData(templateFileData);
        this.templateFileViewer.setContentProvider(new ViewerContentProvider());
        this.templateFileViewer.setLabelProvider(new ViewerLabelProvider());
        // The loader's template list is passed as input, but the content provider ignores the
        // input and asks the loader again.
        this.templateFileViewer.setInput(DescriptorTemplateLoader.getInstance().getServiceTemplates());
        this.templateFileViewer.addSelectionChangedListener(new ViewerSelectionChangedListener()); 
       
        this.templateFileTextViewer = new TextViewer(templateContainer, SWT.V_SCROLL | SWT.WRAP | SWT.BORDER);
        
        GridData fileTextData = new GridData(GridData.FILL_BOTH);
        fileTextData.widthHint = 300;
        this.templateFileTextViewer.getTextWidget().setLayoutData(fileTextData);
        
        // The section starts disabled because the empty-template radio starts selected. This call
        // also leaves templateInfo null.
        setContainerEnabled(templateContainer, false);
        this.templateFileButton.addSelectionListener(new TemplateFileSelectionListener(templateContainer));
        
        // The empty path needs no further input, so the page is complete from the start.
        setPageComplete(true);
    }
    
    /**
     * The method recurses so controls nested in inner composites are switched too. Disabling also
     * drops templateInfo, so a template picked earlier is not returned after the user goes back to
     * the empty option.
     */
    private void setContainerEnabled(Composite templateContainer, boolean enabled) {
        for (Control childControl : templateContainer.getChildren()) {
            childControl.setEnabled(enabled);
            if (childControl instanceof Composite) {
                setContainerEnabled((Composite)childControl, enabled);
            }
        }
        templateContainer.setEnabled(enabled);
        if (!enabled) {
            this.templateInfo = null;
        }
    }

    class ViewerContentProvider implements IStructuredContentProvider, ICheckStateProvider {

        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        }

        public void dispose() {
        }

        /**
         * inputElement is ignored, and the elements come straight from the loader on each call.
         */
        public Object[] getElements(Object inputElement) {
            return DescriptorTemplateLoader.getInstance().getServiceTemplates().toArray();
        }

        public boolean isChecked(Object element) {
            return ((BuildServerInfo) element).isDefaultSelection();
        }

        public boolean isGrayed(Object element) {
            return false;
        }
    }
    
    class ViewerLabelProvider extends LabelProvider {

        public String getText(Object obj) {
            return obj.toString();
        }
    }
    
    class NameSorter extends ViewerSorter {
    }

    class ViewerSelectionChangedListener implements ISelectionChangedListener {

        public void selectionChanged(SelectionChangedEvent event) {
            // Because the table is single-select, the first element is the only one. An empty
            // selection, such as after setSelection(null), yields null and is skipped.
            ServiceTemplateInfo selectedTemplate = (ServiceTemplateInfo)((IStructuredSelection)event.getSelection()).getFirstElement();
            if (selectedTemplate != null) {
                ServiceDescriptorPage.this.templateFileTextViewer.setDocument(new Document(selectedTemplate.getDetailedDescription()));
                // This is the only place the template path can become complete.
                ServiceDescriptorPage.this.templateInfo = selectedTemplate;
                ServiceDescriptorPage.this.setPageComplete(true);
            }

        }

    }
    
    class TemplateFileSelectionListener implements SelectionListener {
        
        private final Composite templateContainer;
        
        public TemplateFileSelectionListener(Composite templateContainer) {
            this.templateContainer = templateContainer;
        }

        /**
         * SWT sends a selection event to a radio button both when it becomes selected and when it
         * loses selection. This handler therefore also runs when the empty-template button is
         * clicked, with getSelection false.
         */
        public void widgetSelected(SelectionEvent e) {
            boolean templateSelected = ((Button) e.getSource()).getSelection();
            setContainerEnabled(templateContainer, templateSelected);
            // The table selection and the preview are cleared on every toggle, so returning to the
            // template path needs a fresh pick.
            ServiceDescriptorPage.this.templateFileViewer.setSelection(null);
            ServiceDescriptorPage.this.templateFileTextViewer.getTextWidget().setText("");
            // On the template path the page waits for a row to be picked. On the empty path it is
            // complete.
            ServiceDescriptorPage.this.setPageComplete(!templateSelected);
        }
        public void widgetDefaultSelected(SelectionEvent e) {}
    }
}
