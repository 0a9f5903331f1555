/*
 * Modal dialog that collects what is needed to publish a project's service: it shows the project's
 * SDK, a read-only combo of repositories, and one input control per PublishOptions constant, and
 * it fills a ServicePublishInfo that callers read through getPublishInfo after the dialog closes.
 * The constructor loads the repositories and remembers the default one. createDialogArea builds
 * the widgets and resolves the SDK, and createContents then preselects the default repository.
 * okPressed copies the repository and option values into publishInfo and closes only when both
 * steps succeed.
 */
package io.macaw.eclipse.plugin.ui.dialogs;

import io.macaw.eclipse.plugin.model.RepositoryInfo;
import io.macaw.eclipse.plugin.model.SdkInfo;
import io.macaw.eclipse.plugin.model.ServicePublishInfo;
import io.macaw.eclipse.plugin.utils.FieldAssistHelper;
import io.macaw.eclipse.plugin.utils.PublishOptions;
import io.macaw.eclipse.plugin.utils.SdkUtils;
import io.macaw.eclipse.plugin.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishDialog extends TitleAreaDialog {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private ComboViewer repositoryCombo;
    
    /**
     * Loaded once in the constructor; it also backs the combo's content provider, so the combo
     * lists exactly these entries.
     */
    private List<RepositoryInfo> repositories;
    
    /**
     * The last repository in the list whose isDefaultSelection is true, or null if none is; it is
     * applied in setDefaultServerSelection.
     */
    private RepositoryInfo repoSelectedByDefault;

    /**
     * Filled by createPublishOptions. A Boolean option maps to a check Button and a String option
     * to a Text, and setPublishOptions casts each back using the same type name. HashMap iteration
     * is unordered, so when several String options are invalid, which error shows first is not the
     * declaration order.
     */
    private final Map<PublishOptions, Control> publishOptionControlMap = new HashMap<PublishOptions, Control>();

    private IProject macawProject;

    /**
     * Created once per dialog and updated in place on every OK press, which is why unticked
     * Boolean options are removed rather than just not added.
     */
    private final ServicePublishInfo publishInfo;

    public PublishDialog(Shell parentShell, IProject macawProject) {
        super(parentShell);
        this.macawProject = macawProject;
        // Makes open() wait until the dialog closes, so the caller can read getPublishInfo right
        // after it returns.
        setBlockOnOpen(true);
        publishInfo = new ServicePublishInfo();
        initialize();
    }
    
    /**
     * Runs from the constructor, before any widget exists. The loop does not stop at the first
     * match, so if several repositories are marked as default, the later one in the list wins.
     */
    private void initialize() {
        repositories = Utils.loadRepositories();
        for (RepositoryInfo serverInfo : repositories) {
            if (serverInfo.isDefaultSelection()) {
                repoSelectedByDefault = serverInfo;
            }
        }
    }

    public ServicePublishInfo getPublishInfo() {
        return publishInfo;
    }

    @Override
    protected void okPressed() {

        // Reset errors and message
        setErrorMessage(null);
        setMessage(null);

        // The && short-circuits, so options are read only once a repository is selected. When
        // either step fails, the dialog stays open and shows the error that step set.
        if (setRepository() && setPublishOptions()) {
            super.okPressed();
        }
    }

    /**
     * Writes each control's value into publishInfo, keyed by the option's command option. It
     * returns false at the first String option that is empty or, for TAG, malformed; options
     * already processed stay in publishInfo.
     */
    private boolean setPublishOptions() {
        for (Map.Entry<PublishOptions, Control> optionEntry : publishOptionControlMap.entrySet()) {
            switch (optionEntry.getKey().getTypeClassName()) {

            case "java.lang.Boolean":
                Button buttonControl = (Button) optionEntry.getValue();
                // If select boolean option, add the value; an unticked one is removed
                if (buttonControl.getSelection()) {
                    publishInfo.addPublishOption(optionEntry.getKey().getCommandOption(), buttonControl.getSelection());
                } else {
                    publishInfo.getPublishOptions().remove(optionEntry.getKey().getCommandOption());
                }
                break;

            case "java.lang.String":
                Text textControl = (Text) optionEntry.getValue();
                // Whitespace-only input trims to empty and is rejected like an empty field, so
                // every String option is required here regardless of isMandatory.
                String textValue = textControl.getText().trim();
                if (textValue == null || textValue.isEmpty()) {
                    setErrorMessage(String.format("You need to provide a value for %s",
                            optionEntry.getKey().getDisplayName().toLowerCase()));
                    return false;
                } else {
                    // Match tag value with regex
                    if (optionEntry.getKey() == PublishOptions.TAG) {
                        // A tag needs at least two characters: first an underscore, digit or
                        // letter, then one or more of those or a hyphen or dot. For example v1.0
                        // passes, while -v1 and the single character v fail.
                        if (!textValue.matches("[_0-9a-zA-Z][-_.0-9a-zA-Z]+")) {
                            setErrorMessage(String.format("Invalid tag name. Format: [_0-9a-zA-Z][_-.0-9a-zA-Z]+",
                                    optionEntry.getKey().getDisplayName()));
                            return false;
                        }
                    }
                    publishInfo.addPublishOption(optionEntry.getKey().getCommandOption(),
                            textValue);
                }
                break;

            }
        }

        return true;
    }

    /**
     * Returns false with an error when nothing is selected. Otherwise it stores the first selected
     * element; the combo is read-only and fed only from repositories, so that element is a
     * RepositoryInfo.
     */
    private boolean setRepository() {
        
        if (repositoryCombo.getSelection() == null || repositoryCombo.getSelection().isEmpty()) {
            setErrorMessage("You need to select a repository to continue");
            return false;
        }
        publishInfo.setRepositoryInfo((RepositoryInfo) ((StructuredSelection) repositoryCombo.getSelection())
                .getFirstElement());
        return true;
    }

    /**
     * Builds a two-column grid of label and control pairs: the SDK, the repository, then each
     * publish option. It also resolves the project's SDK, so publishInfo's SDK is set as a side
     * effect of building the UI.
     */
    protected Control createDialogArea(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        GridData gridFillData = new GridData(GridData.FILL_HORIZONTAL);

        // Display SDK info
        Label sdkLabel = new Label(container, SWT.NONE);
        sdkLabel.setText("Installed SDK");
        Text sdkText = new Text(container, SWT.BORDER);
        sdkText.setLayoutData(gridFillData);
        try {
            // The SDK id is kept as a persistent project property. When it is absent, the default
            // SDK's id is written back so that later opens find it.
            String sdkId = macawProject.getPersistentProperty(SdkUtils.getSdkQualifiedNameKey());
            if (sdkId == null) {
                logger.info(String.format("No SDK metadata found for project - %s. Setting default SDK",
                        macawProject.getName()));
                sdkId = SdkUtils.getDefaultMacawSdk().getId();
                macawProject.setPersistentProperty(SdkUtils.getSdkQualifiedNameKey(), sdkId);
            }
            SdkInfo sdkInfo = SdkUtils.getSdkInfoFromId(sdkId);
            publishInfo.setSdkInfo(sdkInfo);
            sdkText.setText(sdkInfo.toString());
        } catch (CoreException e) {
            logger.error(String.format(
                    "Unable to retrieve the corresponding SDK property from project - %s. Using default SDK instead",
                    macawProject.getName()));
            publishInfo.setSdkInfo(SdkUtils.getDefaultMacawSdk());
            try {
                macawProject.setPersistentProperty(SdkUtils.getSdkQualifiedNameKey(),
                        SdkUtils.getDefaultMacawSdk().getId());
            } catch (CoreException e1) {
                logger.error(String.format("Unable to set default SDK for project - %s", macawProject.getName()));
            }
        }
        // Disabled so the SDK is shown but cannot be edited in this dialog.
        sdkText.setEnabled(false);

        // Display Repository Selection Info
        FieldAssistHelper.createMandatoryLabelControl(container, SWT.NONE, "MDR Repository");

        repositoryCombo = new ComboViewer(container, SWT.READ_ONLY | SWT.DROP_DOWN);
        repositoryCombo.getCombo().setLayoutData(GridDataFactory.copyData(gridFillData));
        repositoryCombo.setContentProvider(new ServerComboContentProvider());
        repositoryCombo.setLabelProvider(new ServerComboLabelProvider());
        repositoryCombo.setSorter(new ServerComboNameSorter());
        // The content provider ignores its input and always returns repositories; the container is
        // passed only to trigger population.
        repositoryCombo.setInput(container);

        // Create publish options
        createPublishOptions(container);

        // Set dialog title
        setTitle("Macaw Microservice Publish Options");
        // Set message
        setMessage("Select build server and provide publish options");

        return container;
    }

    @Override
    protected Control createContents(Composite parent) {
        // The default selection is applied after super.createContents, because the combo exists
        // only once createDialogArea has run inside it.
        Control control = super.createContents(parent);

        // Set default MDR repository selection
        setDefaultServerSelection();

        return control;
    }

    /**
     * With no repositories, an error is shown and the combo stays empty, so OK then fails in
     * setRepository. Otherwise the default repository, if any, is selected and revealed, and the
     * error line is cleared.
     */
    private void setDefaultServerSelection() {
        if (repositories == null || repositories.isEmpty()) {
            setErrorMessage(
                    "No MDR repositories have been defined! Please add Macaw MDR repository using the 'Macaw -> Publish' preference page");
            return;
        }
        if (this.repoSelectedByDefault != null) {
            this.repositoryCombo.setSelection(new StructuredSelection(repoSelectedByDefault), true);
            setErrorMessage(null);
        }
    }

    /**
     * Adds a label and a control for each PublishOptions constant in declaration order, with the
     * helper's mandatory label for required ones. Check buttons keep the default layout, while
     * each text field gets its own copy of the fill GridData, because SWT layout data must not be
     * shared between controls.
     */
    private void createPublishOptions(Composite groupContainer) {
        GridData fillControlData = new GridData(GridData.FILL_HORIZONTAL);

        for (PublishOptions option : PublishOptions.values()) {
            Label optionLabel = null;
            if (option.isMandatory()) {
                optionLabel = FieldAssistHelper.createMandatoryLabelControl(groupContainer, SWT.NONE,
                        option.getDisplayName());
            } else {
                optionLabel = new Label(groupContainer, SWT.NONE);
                optionLabel.setText(option.getDisplayName());
            }

            Control optionControl = null;
            switch (option.getTypeClassName()) {

            case "java.lang.Boolean":
                optionControl = new Button(groupContainer, SWT.CHECK);
                break;

            case "java.lang.String":
                optionControl = FieldAssistHelper.createTextFieldAssistControl(groupContainer, SWT.NONE,
                        option.getHelpMessage());
                optionControl.setLayoutData(GridDataFactory.copyData(fillControlData));
                break;
            }

            publishOptionControlMap.put(option, optionControl);
        }
    }

    /**
     * Content Provider for Server combo viewer
     *
     */
    private class ServerComboContentProvider implements IStructuredContentProvider {
        @Override
        public Object[] getElements(Object inputElement) {
            // Ignores inputElement and returns the dialog's repositories list.
            return repositories.toArray();
        }

        @Override
        public void dispose() {
            // Do nothing
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Do nothing
        }
    }

    /**
     * Label provider for Server combo viewer
     *
     */
    private class ServerComboLabelProvider extends LabelProvider {
        @Override
        public String getText(Object obj) {
            return ((RepositoryInfo) obj).getName();
        }
    }

    /**
     * Sorter for Server combo viewer
     *
     */
    private class ServerComboNameSorter extends ViewerSorter {
    }

}
