/*
 * Builds a title-area dialog for adding or editing a publish server entry: an alias field plus
 * MDR, Docker and Build Server tabs. Every edit goes into a working copy (repositoryInfo), which
 * is either a new object or a clone of the entry passed in; the passed entry stays available
 * through getOldRepositoryInfo. setValues trims each tab's fields, checks them and copies them
 * into the working copy, one tab after another. It stops at the first failure, shows that message
 * and selects the tab at fault. Both OK and the Validate button go through setValues, and Validate
 * then runs the SDK publish tool's "verify" command under the workbench progress service.
 */
package io.macaw.eclipse.plugin.ui.dialogs;

import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.model.BuildServerInfo;
import io.macaw.eclipse.plugin.model.DockerServerInfo;
import io.macaw.eclipse.plugin.model.MdrInfo;
import io.macaw.eclipse.plugin.model.RepositoryInfo;
import io.macaw.eclipse.plugin.model.ServicePublishInfo;
import io.macaw.eclipse.plugin.model.TagLabelInfo;
import io.macaw.eclipse.plugin.ui.widgets.FileChooser;
import io.macaw.eclipse.plugin.utils.BuildServerUserCredentialType;
import io.macaw.eclipse.plugin.utils.FieldAssistHelper;
import io.macaw.eclipse.plugin.utils.MdrRepositoryName;
import io.macaw.eclipse.plugin.utils.PublishHelper;
import io.macaw.eclipse.plugin.utils.RegistryOptions;
import io.macaw.eclipse.plugin.utils.SdkUtils;
import io.macaw.eclipse.plugin.utils.TaskStatus;
import io.macaw.eclipse.plugin.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * The dialog's own fields hold the widgets created in createDialogArea. They stay null until
 * create() has run, so populateValues and setValues can only be used after that.
 */
public class RepositoryDialog extends TitleAreaDialog {

    /**
     * This is the working copy that all validation writes into and getRepositoryInfo returns. The
     * tag label add, remove, edit and check handlers also change it directly.
     */
    private RepositoryInfo repositoryInfo;
    /**
     * Holds the entry passed to the constructor, or null in add mode. create() uses it to choose
     * between the add and edit messages and to decide whether to pre-fill the widgets.
     */
    private final RepositoryInfo oldRepoInfo;
    // general components
    private Text aliasText;
    private TabFolder tabFolder;
    private TabItem mdrTab;
    private TabItem dockerTab;
    private TabItem buildServerTab;
    // MDR components
    private ComboViewer mdrRepoNameCombo;
    private Text mdrEndpointText;
    private Text mdrTokenText;
    private CheckboxTableViewer tagLabelViewer;
    // Docker components
    private Text dockerHostText;
    private Text dockerPortText;
    private Text dockerUsernameText;
    private Text dockerPasswordText;
    private Text dockerEmailText;
    // Build server related objects
    private Text serverAddressText;
    private Text userText;
    private Text keyPassphraseText;
    private FileChooser keyFileLocation;
    private Text passwordText;
    private Button keyFileButton;
    private Button passwordButton;

    public RepositoryDialog(Shell parentShell) {
        this(null, parentShell);
    }

    public RepositoryDialog(RepositoryInfo repoInfo, Shell parentShell) {
        super(parentShell);
        // With blocking on, open() returns only once the dialog has closed, so the caller can read
        // the return code and then getRepositoryInfo right away.
        this.setBlockOnOpen(true);
        this.oldRepoInfo = repoInfo;
        // The working copy has to exist before create() runs, because the tab builders read
        // repositoryInfo.getMdr() and repositoryInfo.getBuildServer() while building their
        // widgets.
        initialize();
    }

    private void initialize() {
        // Add mode starts from a new RepositoryInfo. Edit mode clones the given entry so that
        // changes land on the clone.
        if (oldRepoInfo == null) {
            this.repositoryInfo = new RepositoryInfo();
        } else {
            try {
                this.repositoryInfo = oldRepoInfo.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite nameContainer = new Composite(container, SWT.NONE);
        nameContainer.setLayout(new GridLayout(2, false));
        nameContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The alias row sits above the tab folder and uses a two-column grid: a label, then a text
        // field that fills the rest of the width.
        createRepositoryControl(nameContainer);

        Composite tabContainer = new Composite(container, SWT.NONE);
        tabContainer.setLayout(new FillLayout());
        tabContainer.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Tabs are created in the order MDR, Docker, Build Server. Each TabItem keeps a field so
        // that setValues can switch to the tab whose check failed.
        tabFolder = new TabFolder(tabContainer, SWT.NONE);
        mdrTab = new TabItem(tabFolder, SWT.NONE);
        mdrTab.setText("MDR");
        mdrTab.setControl(createMdrTabControl(tabFolder));

        dockerTab = new TabItem(tabFolder, SWT.NONE);
        dockerTab.setText("Docker");
        dockerTab.setControl(createDockerTabControl(tabFolder));

        buildServerTab = new TabItem(tabFolder, SWT.NONE);
        buildServerTab.setText("Build Server");
        buildServerTab.setControl(createBuildServerTabControl(tabFolder));
        return tabFolder;

    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // NO_ID is not one of the ids that Dialog.buttonPressed acts on, so pressing Validate
        // neither closes nor cancels the dialog; the listener below does all the work. The button
        // is created before super adds OK and Cancel, so it sits first in the bar.
        Button validateButton = createButton(parent, IDialogConstants.NO_ID, "Validate...", true);
        validateButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // validateRepository already shows its own success or error dialog, so this
                // handler only adds a log entry for the result.
                ServicePublishInfo publishInfo = validateRepository();
                if (publishInfo.isVerified()) {
                    Activator.getDefault()
                            .logStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID,
                                    "Successfully validated settings for repository : " + repositoryInfo.getName()));
                } else {
                    Activator.getDefault()
                            .logStatus(new Status(IStatus.WARNING, Activator.PLUGIN_ID,
                                    "Validation failed for repository : " + repositoryInfo.getName()));
                }
            }
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {}
        });
        super.createButtonsForButtonBar(parent);
    }

    @Override
    public void create() {
        // super.create() builds the dialog area and the button bar. Title, message and pre-filled
        // values can only be set after it returns, when the widgets exist.
        super.create();
        setTitle("Macaw Publish Server");
        // The error line is cleared so that the dialog opens showing only the add or edit message.
        setErrorMessage(null);
        if (oldRepoInfo == null) {
            setMessage("Add a new Macaw publish server");
        } else {
            setMessage("Edit Macaw publish server");
            // Only edit mode copies stored values into the widgets. In add mode every field starts
            // empty, except the key file radio button chosen in
            // createRadioControlForCredentialType.
            populateValues();
        }
    }

    private ServicePublishInfo validateRepository() {
        ServicePublishInfo publishInfo = new ServicePublishInfo();
        // setValues writes the form into the working copy before anything is verified, so the tool
        // checks exactly what OK would save. If it fails, its inline error and the error dialog
        // below both appear.
        boolean status = setValues();
        if (status) {
            // The helper is built from the default SDK and is used both to write the properties
            // file and to build the tool's command line.
            final PublishHelper publishUtils = new PublishHelper(SdkUtils.getDefaultMacawSdk());
            publishInfo.setRepositoryInfo(repositoryInfo);
            IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
            try {
                // runInUI runs the runnable on the UI thread, with the workspace root as its
                // scheduling rule, and uses the progress service itself as the context. Because it
                // runs on the UI thread, the MessageDialog calls inside it are allowed.
                progressService.runInUI(progressService, new IRunnableWithProgress() {
                    @Override
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        try {
                            // The task has two units: one for writing the publish properties, one
                            // for running the verify command.
                            monitor.beginTask("Verifying repository...", 2);
                            monitor.subTask("Creating user publish properties");
                            // The properties are written before the command line is built, because
                            // the --config argument below reads
                            // publishInfo.getMacawPublishFilePath() after this call.
                            publishUtils.createUserPublishProperties(publishInfo);
                            monitor.worked(1);
                            monitor.subTask("Verifying configuration");

                            // The final command is the helper's base executable list followed by
                            // "verify", "--config" and the path of the properties file.
                            List<String> commands = publishUtils.buildPublishCommandExecutable(publishInfo);
                            commands.add("verify");
                            commands.add("--config");
                            commands.add(publishInfo.getMacawPublishFilePath());
                            ProcessBuilder launcher = publishUtils.createPublishCommandLauncher();
                            launcher.command(commands);
                            // Standard error goes to a file, and standard output is not read, so
                            // neither can fill a pipe and stall the tool.
                            final File errorFile = File.createTempFile("macawverify_", ".errors");
                            // deleteOnExit removes the file only when the JVM exits, so each
                            // verify run leaves one error file in the temp directory until then.
                            errorFile.deleteOnExit();
                            launcher.redirectError(errorFile);
                            launcher.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                            Process process = launcher.start();
                            // An unset preference with no default reads as 0, which is mapped to 5
                            // minutes below; a stored value of 12 gives a 12 minute wait.
                            int createTimeout = Utils.getPreferenceStore().getInt("macaw.project.create.timeout");

                            // This timed waitFor returns false if the process is still running
                            // when the wait ends, which leads to the timeout branch.
                            boolean finished = process.waitFor(createTimeout == 0 ? 5 : createTimeout, TimeUnit.MINUTES);
                            monitor.worked(1);
                            monitor.done();
                            if (finished) {
                                // Exit code 0 counts as verified. Any other code reads the tool's
                                // standard error into both the log entry and the error dialog.
                                if (process.exitValue() == 0) {
                                    MessageDialog.openInformation(getShell(), "Verify Repository Settings",
                                            "Successfully verified settings for repository - "
                                                    + publishInfo.getRepositoryInfo().getName());
                                    publishInfo.setVerified(true);
                                } else {
                                    // The whole error file is read as UTF-8 text; an empty file
                                    // produces an empty error part in the message.
                                    String errorMessage = new String(Files.readAllBytes(errorFile.toPath()), StandardCharsets.UTF_8);
                                    String logMessage = String.format(
                                            "Unable to verify settings for repository - %s. Error : %s",
                                            publishInfo.getRepositoryInfo().getName(), errorMessage);
                                    Activator.getDefault().logStatus(
                                            new Status(IStatus.WARNING, Activator.PLUGIN_ID, logMessage));
                                    MessageDialog.openError(getShell(), "Verify Repository Settings", logMessage);
                                    publishInfo.setVerified(false);
                                }
                            } else {
                                // A process that is still running after the wait is destroyed, so
                                // it does not keep running behind the closed progress dialog.
                                process.destroy();
                                MessageDialog.openError(getShell(), "Verify Repository Settings",
                                        "Timeout while verifying settings for repository - "
                                                + publishInfo.getRepositoryInfo().getName());
                                publishInfo.setVerified(false);
                            }
                        } catch (IOException e) {
                            // IOException here covers creating the temp file, starting the process
                            // and reading the error file back.
                            MessageDialog.openError(getShell(), "Macaw Microservice Publish",
                                    "Unable to verify settings for repository - "
                                            + publishInfo.getRepositoryInfo().getName());
                            publishInfo.setVerified(false);
                        } catch (InterruptedException e) {
                            // waitFor throws InterruptedException when the UI thread is
                            // interrupted while it waits, and that case is reported as a timeout.
                            MessageDialog.openError(getShell(), "Macaw Microservice Publish",
                                    "Timed out waiting to verify settings for repository - "
                                            + publishInfo.getRepositoryInfo().getName());
                            publishInfo.setVerified(false);
                        }
                    }
                }, ResourcesPlugin.getWorkspace().getRoot());
            } catch (Exception e) {
                // This catch gets what runInUI itself throws, such as InvocationTargetException or
                // InterruptedException. It also gets any runtime exception that escaped the
                // runnable.
                Activator.getDefault()
                        .logStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                                "Error while verifying settings for repository - "
                                        + publishInfo.getRepositoryInfo().getName(), e));
                MessageDialog.openError(getShell(), "Macaw Microservice Publish",
                        "Error while verifying settings for repository - "
                                + publishInfo.getRepositoryInfo().getName());
            }
        } else {
            MessageDialog.openError(getShell(), "Verify Repository Settings", "Invalid data. Please check for errors");
        }
        // When setValues fails, publishInfo is returned without repository info set, and the
        // caller only reads its verified flag.
        return publishInfo;
    }

    private void populateValues() {
        // The alias comes from the passed entry, while the MDR values come from the working copy;
        // that copy may receive the alias as its MDR name just below.
        aliasText.setText(oldRepoInfo.getName());
        MdrInfo mdrInfo = repositoryInfo.getMdr();
        // With no MDR name stored, the alias is written into the working copy's MDR name. That
        // alias must then match an MdrRepositoryName constant.
        if (mdrInfo.getName() == null || mdrInfo.getName().isEmpty()) {
            mdrInfo.setName(oldRepoInfo.getName());
        }
        populateMdrInfo(mdrInfo);
        // Docker and build server values are read from the passed entry rather than the working
        // copy; right after cloning, both hold the same values.
        populateDockerInfo(oldRepoInfo.getDocker());
        populateBuildServer(oldRepoInfo.getBuildServer());
    }

    private void populateBuildServer(BuildServerInfo buildServer) {
        // A null build server leaves the server and user fields empty and keeps the radio state
        // chosen during construction.
        if (buildServer == null) {
            return;
        }
        if (buildServer.getServer() != null) {
            serverAddressText.setText(buildServer.getServer());
        }
        if (buildServer.getUser() != null) {
            userText.setText(buildServer.getUser());
        }
        if (buildServer.getCredentialType() != null) {
            switch (buildServer.getCredentialType()) {
                case KEY_FILE :
                    // Setting a radio selection from code fires no selection event, so the shown
                    // credential page still comes from createRadioControlForCredentialType. That
                    // method chose it from the working copy's credential type.
                    keyFileButton.setSelection(true);
                    keyFileLocation.getTextControl().setText(buildServer.getKeyFile());
                    keyPassphraseText.setText(buildServer.getKeyPassphrase());
                    break;
                case PASSWORD :
                    passwordButton.setSelection(true);
                    passwordText.setText(buildServer.getPassword());
                    break;
                default :
                    break;
            }
        }
    }

    private void populateDockerInfo(DockerServerInfo docker) {
        dockerHostText.setText(docker.getHost());
        dockerPortText.setText(docker.getPort());
        dockerUsernameText.setText(docker.getUsername());
        dockerPasswordText.setText(docker.getPassword());
        dockerEmailText.setText(docker.getEmail());
    }

    private void populateMdrInfo(MdrInfo mdrInfo) {
        mdrRepoNameCombo.setSelection(
                new StructuredSelection(MdrRepositoryName.valueOf(mdrInfo.getName().toUpperCase())));
        mdrEndpointText.setText(mdrInfo.getEndpointURL());
        mdrTokenText.setText(mdrInfo.getToken());
        // The table is bound to the working copy's live label list. Check marks are then set one
        // by one for each label whose default flag is on.
        tagLabelViewer.setInput(mdrInfo.getAllowedTagLabels());
        for (TagLabelInfo label : mdrInfo.getAllowedTagLabels()) {
            if (label.isDefaultSelection()) {
                tagLabelViewer.setChecked(label, true);
                tagLabelViewer.refresh(label);
            }
        }
    }

    private void createRepositoryControl(Composite nameContainer) {
        FieldAssistHelper.createMandatoryLabelControl(nameContainer, SWT.NONE, "Repository Alias");

        // The alias is required; setValues rejects an empty value before any tab is checked.
        aliasText = FieldAssistHelper.createTextFieldAssistControl(nameContainer, SWT.NONE, "Alias name for the repository");
        aliasText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    private Composite createMdrTabControl(Composite parent) {
        // Reading the MDR object here binds the tag table to the working copy's label list, the
        // same list that the add and remove buttons change.
        MdrInfo mdr = repositoryInfo.getMdr();
        Composite mdrContainer = new Composite(parent, SWT.NONE);
        mdrContainer.setLayout(new GridLayout(2, false));
        mdrContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridData fillData = new GridData(GridData.FILL_HORIZONTAL);

        FieldAssistHelper.createMandatoryLabelControl(mdrContainer, SWT.NONE, "Repository Name");

        // Because the combo is read-only, the user can only pick one of the listed constants, and
        // nothing is selected until a choice is made or populateMdrInfo sets one.
        mdrRepoNameCombo = new ComboViewer(mdrContainer, SWT.READ_ONLY);
        mdrRepoNameCombo.getCombo().setLayoutData(fillData);
        mdrRepoNameCombo.setContentProvider(new RepoComboContentProvider());
        mdrRepoNameCombo.setLabelProvider(new RepoComboLabelProvider());
        // A plain ViewerSorter orders entries by their label text, so the combo lists the
        // lowercase constant names alphabetically.
        mdrRepoNameCombo.setSorter(new RepoComboNameSorter());
        mdrRepoNameCombo.setInput(MdrRepositoryName.values());

        FieldAssistHelper.createMandatoryLabelControl(mdrContainer, SWT.NONE,
                RegistryOptions.MDR_ENDPOINT.getDisplayName());
        mdrEndpointText = FieldAssistHelper.createTextFieldAssistControl(mdrContainer, SWT.NONE, "Endpoint URL");
        // copyData gives each control its own GridData instance, since one layout data object must
        // not be shared between SWT controls.
        mdrEndpointText.setLayoutData(GridDataFactory.copyData(fillData));

        FieldAssistHelper.createMandatoryLabelControl(mdrContainer, SWT.NONE,
                RegistryOptions.MDR_TOKEN.getDisplayName());
        mdrTokenText = FieldAssistHelper.createTextFieldAssistControl(mdrContainer, SWT.NONE, "Token");
        mdrTokenText.setLayoutData(GridDataFactory.copyData(fillData));

        createTagLabelControl(mdrContainer, mdr);

        return mdrContainer;
    }

    private void createTagLabelControl(Composite mdrContainer, MdrInfo mdr) {
        FieldAssistHelper.createMandatoryLabelControl(mdrContainer, SWT.NONE,
                RegistryOptions.MDR_TAG_LABEL_DEFAULT.getDisplayName());
        Composite tagContainer = new Composite(mdrContainer, SWT.NONE);
        GridLayout containerLayout = new GridLayout(2, false);
        containerLayout.marginHeight = 0;
        containerLayout.marginWidth = 0;
        tagContainer.setLayout(containerLayout);
        // The tag area is a two-column grid with zero margins: the check table on the left and the
        // add and remove buttons beside it.
        tagContainer.setLayoutData(new GridData(GridData.FILL_BOTH));

        tagLabelViewer = CheckboxTableViewer.newCheckList(tagContainer,
                SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        tagLabelViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        tagLabelViewer.getTable().setLinesVisible(true);
        tagLabelViewer.setContentProvider(new MdrTagLabelContentProvider());
        // The check listener keeps at most one label checked as the default and mirrors the check
        // state into each label's flag.
        tagLabelViewer.addCheckStateListener(new MdrTagLabelSelectChangeListener());
        createTagLabelTableColumns();
        addActionButtons(tagContainer);
        // The input is the live list; getElements turns it into an array on every refresh. That is
        // why the add and remove handlers call refresh after changing the list.
        tagLabelViewer.setInput(mdr.getAllowedTagLabels());
    }

    private void addActionButtons(Composite container) {
        Composite buttonContainer = new Composite(container, SWT.NONE);
        buttonContainer.setLayout(new GridLayout(1, false));
        GridData buttonData = new GridData(GridData.FILL_HORIZONTAL);
        Button addButton = new Button(buttonContainer, SWT.PUSH);
        addButton.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ADD));
        addButton.setLayoutData(buttonData);
        addButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The validator returns null for every text, so any value, including an empty one,
                // is accepted as a new label name.
                InputDialog tagInputDialog = new InputDialog(container.getShell(), "New tag label",
                        "Enter a new tag label", "Tag Label", new IInputValidator() {
                            @Override
                            public String isValid(String text) {
                                return null;
                            }
                        });
                int returnCode = tagInputDialog.open();
                if (returnCode == Window.OK) {
                    TagLabelInfo label = new TagLabelInfo();
                    label.setName(tagInputDialog.getValue());
                    // The new label is appended to the working copy's list with whatever default
                    // flag a new TagLabelInfo has, and it shows up after the refresh.
                    repositoryInfo.getMdr().getAllowedTagLabels().add(label);
                    tagLabelViewer.refresh();
                }
            }
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {}
        });

        Button removeButton = new Button(buttonContainer, SWT.PUSH);
        removeButton
                .setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_DELETE));
        removeButton.setLayoutData(GridDataFactory.copyData(buttonData));
        removeButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Every selected label is removed from the list, and an empty selection removes
                // nothing. Removing the checked label leaves no default, which setMdrInfo then
                // rejects with "A default tag label must be specified".
                repositoryInfo.getMdr().getAllowedTagLabels()
                        .removeAll(((StructuredSelection) tagLabelViewer.getSelection()).toList());
                tagLabelViewer.refresh();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {}
        });
    }

    private void createTagLabelTableColumns() {
        TableLayout layout = new TableLayout();

        TableViewerColumn nameColumn = createTagLabelTableViewerColumn("Label");
        // The single column shows each label's name, read straight from the TagLabelInfo element.
        nameColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((TagLabelInfo) element).getName();
            }
        });
        // Editing support lets the user rename a label in place. The new name is written into the
        // element, which belongs to the working copy's list.
        nameColumn.setEditingSupport(new TagNameEditingSupport(tagLabelViewer));
        // With only one column, a weight of 100 gives it the full table width.
        layout.addColumnData(new ColumnWeightData(100));

        tagLabelViewer.getTable().setLayout(layout);
        tagLabelViewer.getTable().setHeaderVisible(true);
        tagLabelViewer.setColumnProperties(new String[] { "Label" });

    }

    private TableViewerColumn createTagLabelTableViewerColumn(String title) {
        TableViewerColumn viewerColumn = new TableViewerColumn(tagLabelViewer, SWT.NONE);
        TableColumn column = viewerColumn.getColumn();
        column.setText(title);
        column.setResizable(true);
        // The column can be resized and moved by the user; both settings apply only to how the
        // table looks.
        column.setMoveable(true);
        return viewerColumn;
    }

    private Composite createDockerTabControl(Composite container) {
        Composite dockerGroup = new Composite(container, SWT.NONE);
        dockerGroup.setLayout(new GridLayout(2, false));
        dockerGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Each row is a label followed by a text field that fills the width. Every later field
        // copies this GridData instead of sharing it.
        GridData textData = new GridData(GridData.FILL_HORIZONTAL);

        FieldAssistHelper.createMandatoryLabelControl(dockerGroup, SWT.NONE, RegistryOptions.DOCKER_HOST.getDisplayName());

        dockerHostText = FieldAssistHelper.createTextFieldAssistControl(dockerGroup, SWT.NONE, "Docker End Host");
        dockerHostText.setLayoutData(textData);

        FieldAssistHelper.createMandatoryLabelControl(dockerGroup, SWT.NONE, RegistryOptions.DOCKER_PORT.getDisplayName());

        dockerPortText = FieldAssistHelper.createTextFieldAssistControl(dockerGroup, SWT.NONE, "Docker Port");
        dockerPortText.setLayoutData(GridDataFactory.copyData(textData));

        FieldAssistHelper.createMandatoryLabelControl(dockerGroup, SWT.NONE,
                RegistryOptions.DOCKER_USERNAME.getDisplayName());

        dockerUsernameText = FieldAssistHelper.createTextFieldAssistControl(dockerGroup, SWT.NONE, "Username");
        dockerUsernameText.setLayoutData(GridDataFactory.copyData(textData));

        FieldAssistHelper.createMandatoryLabelControl(dockerGroup, SWT.NONE,
                RegistryOptions.DOCKER_PASSWORD.getDisplayName());

        // SWT.PASSWORD masks the typed characters; the value is still read back as plain text by
        // setDockerServerInfo.
        dockerPasswordText = FieldAssistHelper.createTextFieldAssistControl(dockerGroup,
                SWT.PASSWORD, "Password");
        dockerPasswordText.setLayoutData(GridDataFactory.copyData(textData));

        // Email has a plain label without the mandatory marker, but setDockerServerInfo still
        // refuses an empty email.
        Label dockerEmailLabel = new Label(dockerGroup, SWT.NONE);
        dockerEmailLabel.setText(RegistryOptions.DOCKER_EMAIL.getDisplayName());
        dockerEmailText = FieldAssistHelper.createTextFieldAssistControl(dockerGroup, SWT.NONE,
                "Email");
        dockerEmailText.setLayoutData(GridDataFactory.copyData(textData));

        return dockerGroup;
    }

    private Composite createBuildServerTabControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        // Three columns: each label takes one and its text field spans the other two, through the
        // shared horizontalSpan of 2.
        container.setLayout(new GridLayout(3, false));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridData fillControlData = new GridData(GridData.FILL_HORIZONTAL);
        fillControlData.horizontalSpan = 2;

        Label serverAddressLabel = new Label(container, SWT.NONE);
        serverAddressLabel.setText("Server Address");
        serverAddressText = new Text(container, SWT.BORDER);
        serverAddressText.setLayoutData(fillControlData);

        Label userLabel = new Label(container, SWT.NONE);
        userLabel.setText("User");
        userText = new Text(container, SWT.BORDER);
        userText.setLayoutData(GridDataFactory.copyData(fillControlData));

        createRadioControlForCredentialType(container);
        return container;
    }

    private void createRadioControlForCredentialType(Composite parent) {
        // The credential group spans all three columns and holds the two radio buttons plus a
        // stacked area that shows the matching input page.
        Group buttonContainer = new Group(parent, SWT.SHADOW_ETCHED_IN);
        buttonContainer.setText("SSH Credentials");
        GridData buttonContainerData = new GridData(GridData.FILL_HORIZONTAL);
        buttonContainerData.horizontalSpan = 3;
        buttonContainer.setLayoutData(buttonContainerData);
        buttonContainer.setLayout(new GridLayout(3, false));

        // SWT radio buttons that share a parent are mutually exclusive, so choosing one clears the
        // other.
        keyFileButton = new Button(buttonContainer, SWT.RADIO);
        keyFileButton.setText(BuildServerUserCredentialType.KEY_FILE.getType());

        passwordButton = new Button(buttonContainer, SWT.RADIO);
        passwordButton.setText(BuildServerUserCredentialType.PASSWORD.getType());

        Composite typeContainer = new Composite(buttonContainer, SWT.SHADOW_ETCHED_IN);
        GridData typeContainerData = new GridData(GridData.FILL_HORIZONTAL);
        typeContainerData.horizontalSpan = 3;
        typeContainer.setLayoutData(typeContainerData);
        // The StackLayout shows only its topControl child; the key file and password pages are
        // both children of typeContainer, and one of them is brought to the top.
        StackLayout stackLayout = new StackLayout();
        typeContainer.setLayout(stackLayout);
        GridData fillControlData = new GridData(GridData.FILL_HORIZONTAL);
        fillControlData.horizontalSpan = 2;

        Composite keyFileContainer = new Composite(typeContainer, SWT.SHADOW_ETCHED_IN);
        keyFileContainer.setLayout(new GridLayout(3, false));
        // The key file location entry is created inside the key file page, and setBuildServerInfo
        // later reads its text as a file path.
        keyFileLocation = Utils.createLocationEntry(keyFileContainer, "Location", true, null, false);
        keyFileButton.addSelectionListener(
                new BuildUserCredentialTypeListener(keyFileContainer, stackLayout, typeContainer));
        Label keyPassphraseLabel = new Label(keyFileContainer, SWT.NONE);
        keyPassphraseLabel.setText("Passphrase");
        keyPassphraseText = new Text(keyFileContainer, SWT.BORDER);
        keyPassphraseText.setLayoutData(fillControlData);

        Composite passwordContainer = new Composite(typeContainer, SWT.SHADOW_ETCHED_IN);
        passwordContainer.setLayout(new GridLayout(3, false));
        Label passwordLabel = new Label(passwordContainer, SWT.NONE);
        passwordLabel.setText("Password");
        passwordText = new Text(passwordContainer, SWT.PASSWORD | SWT.BORDER);
        passwordText.setLayoutData(GridDataFactory.copyData(fillControlData));
        passwordButton.addSelectionListener(
                new BuildUserCredentialTypeListener(passwordContainer, stackLayout, typeContainer));

        // With no build server info or credential type, the key file option is shown by default.
        // Otherwise the page matches the stored credential type.
        if (repositoryInfo.getBuildServer() != null && repositoryInfo.getBuildServer().getCredentialType() != null) {
            switch (repositoryInfo.getBuildServer().getCredentialType()) {
                case KEY_FILE :
                    keyFileButton.setSelection(true);
                    stackLayout.topControl = keyFileContainer;
                    break;
                case PASSWORD :
                    passwordButton.setSelection(true);
                    stackLayout.topControl = passwordContainer;
                    break;
                // A credential type other than the two handled here selects no radio button and
                // leaves no page on top.
                default :
                    break;
            }
        } else {
            keyFileButton.setSelection(true);
            stackLayout.topControl = keyFileContainer;
        }
    }

    /**
     * Each radio button gets its own instance of this listener, which brings that button's page to
     * the top of the shared stack.
     */
    class BuildUserCredentialTypeListener implements SelectionListener {

        private final Composite credentialPage;
        private final StackLayout stackLayout;
        private final Composite parentContainer;

        public BuildUserCredentialTypeListener(Composite credentialPage, StackLayout stackLayout, Composite parentContainer) {
            this.credentialPage = credentialPage;
            this.stackLayout = stackLayout;
            this.parentContainer = parentContainer;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            stackLayout.topControl = credentialPage;
            // layout() is needed for the StackLayout to apply the new topControl; without it the
            // previously shown page would stay visible.
            parentContainer.layout();
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {}
    }

    @Override
    protected void okPressed() {
        // Validate the info entered
        if (!setValues()) {
            return;
        }
        // super.okPressed sets the OK return code and closes the dialog; it is reached only after
        // setValues has returned true.
        super.okPressed();
    }

    /**
     * Validate the values provided by the user and store them in the repository info.
     * 
     * @return true if all the values are valid
     */
    private boolean setValues() {
        // Clearing the message also removes the add or edit text set in create, so after a
        // successful check the title area shows no message at all.
        setErrorMessage(null);
        setMessage(null);

        // general info
        if (aliasText.getText().isEmpty()) {
            setErrorMessage("Provide a valid name for the repository");
            return false;
        }
        // The alias is written before the tab checks run. A later failure therefore leaves the new
        // name, and any earlier tab's values, in the working copy.
        repositoryInfo.setName(aliasText.getText());

        // MDR info
        TaskStatus mdrValidationStatus = setMdrInfo();
        // Any severity other than OK is treated as a failure; the checks here use ERROR.
        if (mdrValidationStatus.getSeverity() != IStatus.OK) {
            setErrorMessage(mdrValidationStatus.getMessage());
            // Selecting the failing tab brings the wrong field into view next to the error shown
            // in the title area.
            tabFolder.setSelection(mdrTab);
            return false;
        }

        // Docker info
        TaskStatus dockerValidationStatus = setDockerServerInfo();
        if (dockerValidationStatus.getSeverity() != IStatus.OK) {
            setErrorMessage(dockerValidationStatus.getMessage());
            tabFolder.setSelection(dockerTab);
            return false;
        }
        // build server info
        TaskStatus buildServerValidationStatus = setBuildServerInfo();
        if (buildServerValidationStatus.getSeverity() != IStatus.OK) {
            setErrorMessage(buildServerValidationStatus.getMessage());
            tabFolder.setSelection(buildServerTab);
            return false;
        }
        return true;
    }

    private TaskStatus setDockerServerInfo() {
        // docker information
        dockerHostText.setText(dockerHostText.getText().trim());
        dockerPortText.setText(dockerPortText.getText().trim());
        dockerUsernameText.setText(dockerUsernameText.getText().trim());
        dockerPasswordText.setText(dockerPasswordText.getText().trim());
        dockerEmailText.setText(dockerEmailText.getText().trim());
        // All five Docker fields must be non-empty after trimming, email included; if one is
        // blank, the generic incomplete message is returned before host and port are checked.
        if (!dockerHostText.getText().isEmpty() && !dockerPortText.getText().isEmpty()
                && !dockerUsernameText.getText().isEmpty()
                && !dockerPasswordText.getText().isEmpty() && !dockerEmailText.getText().isEmpty()) {

            TaskStatus validationStatus = validateDockerSettings();
            if (validationStatus.getSeverity() != IStatus.OK) {
                return validationStatus;
            }
            // The working copy is only updated after host and port pass, so a bad value leaves the
            // Docker settings stored earlier untouched.
            DockerServerInfo dockerInfo = repositoryInfo.getDocker();
            dockerInfo.setHost(dockerHostText.getText());
            dockerInfo.setPort(dockerPortText.getText());
            dockerInfo.setUsername(dockerUsernameText.getText());
            dockerInfo.setPassword(dockerPasswordText.getText());
            dockerInfo.setEmail(dockerEmailText.getText());
        } else {
            return new TaskStatus(IStatus.ERROR, "Incomplete/invalid Docker information");
        }

        return new TaskStatus(IStatus.OK);
    }

    private TaskStatus validateDockerSettings() {
        // Host is checked first; when both host and port are bad, only the host error is reported.
        if (!Utils.isValidHostAddress(dockerHostText.getText())) {
            return new TaskStatus(IStatus.ERROR, "Invalid Docker host value");
        }
        if (!Utils.isValidPort(dockerPortText.getText())) {
            return new TaskStatus(IStatus.ERROR, "Invalid Docker port value");
        }
        return new TaskStatus(IStatus.OK);
    }

    private TaskStatus setMdrInfo() {
        // mdr info
        mdrEndpointText.setText(mdrEndpointText.getText().trim());
        mdrTokenText.setText(mdrTokenText.getText().trim());
        // Endpoint and token must both be non-empty after trimming before the default label, the
        // URI and the repository name are checked.
        if (!mdrEndpointText.getText().isEmpty() && !mdrTokenText.getText().isEmpty()) {

            // At least one label must be checked. The check listener keeps it at one, so this
            // requires exactly one default.
            if (tagLabelViewer.getCheckedElements().length == 0) {
                return new TaskStatus(IStatus.ERROR, "A default tag label must be specified");
            }
            // do validations
            TaskStatus validationStatus = validateMdrSettings();
            if (validationStatus.getSeverity() != IStatus.OK) {
                return validationStatus;
            }

            // In add mode nothing is selected until the user picks a name, so getFirstElement
            // returns null and this error is reported.
            Object selectedRepoName = ((StructuredSelection) mdrRepoNameCombo.getSelection()).getFirstElement();
            if (selectedRepoName == null) {
                return new TaskStatus(IStatus.ERROR, "A MDR repository name must be selected");
            }

            MdrInfo mdrInfo = repositoryInfo.getMdr();

            // The name is stored as the lowercase constant name, which populateMdrInfo uppercases
            // again to find the constant.
            mdrInfo.setName(((MdrRepositoryName) selectedRepoName).name().toLowerCase());
            mdrInfo.setEndpointURL(mdrEndpointText.getText());
            mdrInfo.setToken(mdrTokenText.getText());
        } else {
            return new TaskStatus(IStatus.ERROR, "Incomplete/invalid MDR information");
        }

        return new TaskStatus(IStatus.OK);
    }

    /**
     * Do generic validations on the MDR settings entered by user and return the status
     * 
     * @return the validation status
     */
    private TaskStatus validateMdrSettings() {
        try {
            URI mdrEndpointValue = new URI(mdrEndpointText.getText());
            if (mdrEndpointValue.getScheme() == null) {
                return new TaskStatus(IStatus.ERROR, "MDR endpoint URI does not specify a scheme");
            }
            if (!mdrEndpointValue.getScheme().matches("http|https")) {
                return new TaskStatus(IStatus.ERROR, "MDR endpoint URI is not a http/https scheme");
            }
        } catch (URISyntaxException e) {
            return new TaskStatus(IStatus.ERROR, "MDR endpoint is not a valid URI", e);
        }
        return new TaskStatus(IStatus.OK);

    }

    private TaskStatus setBuildServerInfo() {
        // build server
        serverAddressText.setText(serverAddressText.getText().trim());
        userText.setText(userText.getText().trim());
        // When both fields are empty, the build server settings are cleared. When only one is
        // filled, the host check still runs, and an empty user can be stored alongside a valid
        // address.
        if (serverAddressText.getText().isEmpty() && userText.getText().isEmpty()) {
            repositoryInfo.resetBuildServerInfo();
        } else {
            TaskStatus validationStatus = validateBuildServerSettings();
            if (validationStatus.getSeverity() != IStatus.OK) {
                return validationStatus;
            }
            // Server and user are written before the credential checks, so a failed key file or
            // password check still leaves them in the working copy.
            BuildServerInfo buildServer = repositoryInfo.initializeBuildServerInfo();
            buildServer.setServer(serverAddressText.getText());
            buildServer.setUser(userText.getText());

            // When the key file option is chosen, the path must be non-empty and name an existing
            // regular file; a directory fails the isFile check.
            if (keyFileButton.getSelection()) {
                if (keyFileLocation.getText() == null || keyFileLocation.getText().isEmpty()) {
                    return new TaskStatus(IStatus.ERROR, "Please select a valid key file");
                }

                File keyFile = new File(keyFileLocation.getText());
                if (!keyFile.exists() || !keyFile.isFile()) {
                    return new TaskStatus(IStatus.ERROR, "The specified key file does not exist or is invalid");
                }

                buildServer.setCredentialType(BuildServerUserCredentialType.KEY_FILE);
                buildServer.setKeyFile(keyFileLocation.getText());
                // The passphrase may be empty; it is stored without trimming or checks.
                buildServer.setKeyPassphrase(keyPassphraseText.getText());
            } else if (passwordButton.getSelection()) {
                // With the password option, an empty password is refused; the password is stored
                // exactly as typed, without trimming.
                if (passwordText.getText() == null || passwordText.getText().isEmpty()) {
                    return new TaskStatus(IStatus.ERROR, "Please enter value for password");
                }
                buildServer.setCredentialType(BuildServerUserCredentialType.PASSWORD);
                buildServer.setPassword(passwordText.getText());
            }
        }

        return new TaskStatus(IStatus.OK);
    }

    private TaskStatus validateBuildServerSettings() {
        if (!Utils.isValidHostAddress(serverAddressText.getText())) {
            return new TaskStatus(IStatus.ERROR, "Invalid Build Server host value");
        }
        return new TaskStatus(IStatus.OK);
    }

    /**
     * Returns the working copy. It can hold writes from Validate or from a tag check change even
     * when the dialog was cancelled, so callers should check the return code of open().
     */
    public RepositoryInfo getRepositoryInfo() {
        return repositoryInfo;
    }

    /**
     * Returns the entry passed to the constructor, which is null for a dialog opened in add mode.
     */
    public RepositoryInfo getOldRepositoryInfo() {
        return oldRepoInfo;
    }

    class MdrTagLabelContentProvider implements IStructuredContentProvider, ICheckStateProvider {

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

        @Override
        public void dispose() {}

        @Override
        public Object[] getElements(Object inputElement) {
            // The input must be a List; each refresh takes a fresh array from it, so later changes
            // to the list appear on the next refresh.
            return ((List<?>) inputElement).toArray();
        }

        @Override
        public boolean isChecked(Object element) {
            // Reports a label as checked when its default flag is set, matching the flag that the
            // check listener maintains.
            return ((TagLabelInfo) element).isDefaultSelection();
        }

        @Override
        public boolean isGrayed(Object element) {
            return false;
        }
    }

    class MdrTagLabelSelectChangeListener implements ICheckStateListener {
        @Override
        public void checkStateChanged(CheckStateChangedEvent event) {
            // Example: labels A (default) and B; checking B leaves only B checked in the viewer,
            // sets B's flag and clears A's. Unchecking B only clears B's flag, which leaves no
            // default.
            TagLabelInfo targetTagLabel = (TagLabelInfo) event.getElement();
            if (event.getChecked()) {
                tagLabelViewer.setCheckedElements(new Object[] { event.getElement() });
                targetTagLabel.setDefaultSelection(true);
                for (TagLabelInfo tagLabel : repositoryInfo.getMdr().getAllowedTagLabels()) {
                    if (tagLabel != targetTagLabel) {
                        tagLabel.setDefaultSelection(false);
                    }
                }
            } else {
                targetTagLabel.setDefaultSelection(false);
            }
            tagLabelViewer.refresh();
            // Running setValues here updates the title-area error as soon as the check changes. It
            // also writes every tab's valid values into the working copy.
            setValues();
        }
    }

    private class RepoComboContentProvider implements IStructuredContentProvider {

        @Override
        public void dispose() {}

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

        @Override
        public Object[] getElements(Object inputElement) {
            // The input is ignored; the combo always lists every MdrRepositoryName constant.
            return MdrRepositoryName.values();
        }
    }

    private class RepoComboLabelProvider extends LabelProvider {

        @Override
        public String getText(Object element) {
            // Combo entries show the lowercase constant name, the same form setMdrInfo stores.
            return ((MdrRepositoryName) element).name().toLowerCase();
        }

    }

    /**
     * Adds nothing to ViewerSorter; the base class's comparison of label text sets the combo
     * order.
     */
    private class RepoComboNameSorter extends ViewerSorter {}

    public class TagNameEditingSupport extends EditingSupport {

        private final TableViewer viewer;
        private final CellEditor editor;

        public TagNameEditingSupport(TableViewer viewer) {
            super(viewer);
            this.viewer = viewer;
            // One TextCellEditor on the table serves every row; the viewer fills it through
            // getValue whenever a cell starts editing.
            this.editor = new TextCellEditor(viewer.getTable());
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            return editor;
        }

        @Override
        protected boolean canEdit(Object element) {
            // Every label name can be edited, including the one checked as the default.
            return true;
        }

        @Override
        protected Object getValue(Object element) {
            return ((TagLabelInfo) element).getName();
        }

        @Override
        protected void setValue(Object element, Object userInputValue) {
            ((TagLabelInfo) element).setName(String.valueOf(userInputValue));
            // update redraws only the changed row; passing null for the properties means no
            // property filter is applied.
            viewer.update(element, null);
        }
    }

}
