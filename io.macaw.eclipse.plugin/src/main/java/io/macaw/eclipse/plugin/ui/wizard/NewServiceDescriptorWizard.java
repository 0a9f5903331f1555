/*
 * Runs a three-page wizard that builds a service descriptor's text from a chosen template, or from
 * an empty one, plus the entered attribute values, previews it, and opens it in an editor as an
 * unsaved Untitled.json. getDescriptorContentsForViewing records the template in use and passes
 * its text through the attributes page. performFinish puts the previewed text from the view page
 * into the opened editor's document. Finish is enabled only while the view page is showing. The
 * wizard stays open (performFinish returns false) when validation fails, when no text editor
 * opens, or when an exception occurs.
 */
package io.macaw.eclipse.plugin.ui.wizard;

import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.model.ServiceTemplateInfo;
import io.macaw.eclipse.plugin.utils.DescriptorTemplateLoader;
import io.macaw.eclipse.plugin.utils.UntitledFileEditorInput;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewServiceDescriptorWizard extends Wizard implements INewWizard {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private ServiceDescriptorPage serviceDescriptorPage;
    private ServiceDescriptorAttributesPage serviceAttributesPage;
    private ServiceDescriptorViewPage descriptorViewPage;
    /**
     * Set only in getDescriptorContentsForViewing; performFinish reads its name and file path, so
     * it relies on the contents having been requested at least once before Finish.
     */
    private ServiceTemplateInfo templateInfo;

    @Override
    public void addPages() {
        serviceDescriptorPage = new ServiceDescriptorPage();
        addPage(serviceDescriptorPage);

        serviceAttributesPage = new ServiceDescriptorAttributesPage();
        addPage(serviceAttributesPage);

        // Add the view page to allow viewing the final contents
        descriptorViewPage = new ServiceDescriptorViewPage(this);
        addPage(descriptorViewPage);
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
    }

    /**
     * Picks the first page's template, or a fresh empty template when none is chosen, and keeps it
     * in templateInfo. It returns the template text after the attributes page has applied the
     * entered values through updateDescriptorContents. Each call re-reads both pages, so the
     * preview tracks later edits.
     */
    String getDescriptorContentsForViewing() {
        String descriptorContents = null;
        if (serviceDescriptorPage.getTemplateInfo() != null) {
            this.templateInfo = serviceDescriptorPage.getTemplateInfo();
        } else {
            this.templateInfo = DescriptorTemplateLoader.getInstance().getNewEmptyTemplate();
        }
        descriptorContents = templateInfo.getFileContents();
        descriptorContents = serviceAttributesPage.updateDescriptorContents(descriptorContents);
        return descriptorContents;
    }

    @Override
    public boolean performFinish() {
        // Explicit check for empty values before generating the descriptor
        if (!serviceAttributesPage.validatePage()) {
            // validatePage returning false may leave no message (for instance when only empty
            // fields fail), so a generic one is set so that Finish visibly explains itself.
            serviceAttributesPage.setErrorMessage("Incomplete data");
            return false;
        }

        logger.info(String.format("Generating service descriptor from template - %s", templateInfo.getName()));
        try {
            // The input points at Untitled.json under java.io.tmpdir; with tmpdir /tmp the store
            // is /tmp/Untitled.json. The text is put into the editor's document and is not written
            // to that file here.
            IFileStore tempFile = EFS.getLocalFileSystem().getStore(new Path(System.getProperty("java.io.tmpdir"))
                    .append("Untitled.json"));
            UntitledFileEditorInput editorInput = new UntitledFileEditorInput(tempFile, "Untitled");

            // Use editor registery to determine the appropriate editor
            // instance to open the contents of the model file.
            IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                    .openEditor(editorInput, getEditorId(tempFile));

            if (editor != null) {
                logger.debug(String.format(
                                                "Opened template contents in editor instance of type ( %s ) that extends ( %s )",
                                                editor.getClass().getCanonicalName(), editor.getClass().getSuperclass()));

                // Only a text editor gives access to a document provider whose document can be
                // replaced; any other editor falls through to the error dialog below.
                if (editor instanceof AbstractTextEditor) {
                    if (serviceDescriptorPage.getTemplateInfo() != null) {
                        ((AbstractTextEditor) editor).getDocumentProvider().getDocument(editorInput)
                                .set(descriptorViewPage.getDescriptorContents());
                        // Returning true lets the wizard close once the text is in the editor.
                        return true;
                    } else {
                        ((AbstractTextEditor) editor).getDocumentProvider().getDocument(editorInput)
                                .set(descriptorViewPage.getDescriptorContents());
                        return true;
                    }
                }

                String errorMessage = String.format(
                                                                                        "The editor instance ( %s ) is not a valid text editor.\n" + 
                                                                                        "You need to add a file association with a valid text editor or the default text editor.\n" +
                                                                                        "Kindly add a file association using:\n"
                                                                                        + "Window-->Preferences-->General-->Editor-->File Associations",
                                                                                        editor.getClass().getCanonicalName());
                logger.error(errorMessage);
                MessageDialog.openError(getShell(), "Macaw Service Descriptor", errorMessage);
            } else {
                // No editor opened at all; the message reports the extension of the template's own
                // file path, not the extension of Untitled.json.
                IPath templateFilePath = new Path(templateInfo.getFilePath());
                String errorMessage = String.format(                                                                                      
                                                                                        "No editor is configured to open the template file with extension - %s.\n" +
                                                                                        "Kindly add a file association using:\n"
                                                                                        + "Window-->Preferences-->General-->Editor-->File Associations",
                                                                                        templateFilePath.getFileExtension());
                logger.error(errorMessage);
                MessageDialog.openError(getShell(), "Macaw Service Descriptor", errorMessage);
            }
        } catch (final Exception e) {
            // The error goes to the plug-in log and is shown; the wizard stays open with the
            // user's data.
            Activator.getDefault().logErrorMessage("Unable to open created service descriptor in editor", e);
            MessageDialog.openError(getShell(), "Macaw Service Descriptor", "Unable to open created service descriptor in editor");
        }
        // Reached after each error dialog, so the wizard stays open with the user's input.
        return false;
    }

    @Override
    public boolean canFinish() {
        // Finish is offered only on the preview page, so the descriptor is always viewed before it
        // is opened.
        if (getContainer().getCurrentPage() == descriptorViewPage) {
            return true;
        }
        return false;
    }

    /**
     * Asks the editor registry for the default editor associated with the file name
     * "Untitled.json", typically by its .json extension; if nothing is registered, it falls back
     * to the platform's default text editor id, so openEditor always gets an id.
     */
    private String getEditorId(IFileStore fileStore) {
        IWorkbench workbench = PlatformUI.getWorkbench();

        // Try an exact match against the file name
        IEditorRegistry editorRegistry = workbench.getEditorRegistry();
        IEditorDescriptor descriptor = editorRegistry.getDefaultEditor(fileStore.getName());
        if (descriptor != null) {
            return descriptor.getId();
        }

        // Return the generic text editor if all else fails.
        return "org.eclipse.ui.DefaultTextEditor";
    }
}
