/*
 * Wizard page that collects settings for generating a microservice project: an input model file,
 * an implementation language, a build tool and an installed SDK, plus two hidden controls, an
 * overwrite-impl flag and the source model type. Every input-file change and every language or SDK
 * selection reruns validatePage. validatePage checks the fields, records a language support
 * status, reads the module prefix, namespace and version from the file through an
 * IInputSourceReader, and checks the SDK choice; the result sets page completion. After a
 * successful validation, generatePropertiesForArtifactGeneration turns the widget values and the
 * values read from the file into generator Properties. The SDK list and its default are loaded
 * once at construction, and default selections are applied only when the owning
 * NewMacawProjectWizard has its JDK and services home paths.
 */
package io.macaw.eclipse.plugin.ui.wizard;

import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.input.IInputSourceReader;
import io.macaw.eclipse.plugin.input.InputSourceReaderFactory;
import io.macaw.eclipse.plugin.model.SdkInfo;
import io.macaw.eclipse.plugin.ui.widgets.FileChooser;
import io.macaw.eclipse.plugin.utils.FieldAssistHelper;
import io.macaw.eclipse.plugin.utils.GeneratorOptions;
import io.macaw.eclipse.plugin.utils.ProjectBuildTools;
import io.macaw.eclipse.plugin.utils.ProjectImplLanguage;
import io.macaw.eclipse.plugin.utils.SdkUtils;
import io.macaw.eclipse.plugin.utils.SourceModel;
import io.macaw.eclipse.plugin.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("deprecation")
public class ServiceArtifactsPropertiesPage extends AbstractMacawWizardPage {

    /** The source model type combo. */
    private Combo sourceModelTypeCombo;
    /** The project build tool combo. */
    private Combo projectBuildToolCombo;
    /** The project implementation language combo. */
    private ComboViewer projectImplLangCombo;
    /** The service implementation generate check. */
    private Button generateImplCheck;

    /** The widget for selecting input file */
    private FileChooser inputFile;

    private ComboViewer sdkComboViewer;
    private List<SdkInfo> sdkInstallations;
    /**
     * First SDK in the loaded list flagged as the default selection, or null if none is flagged.
     */
    private SdkInfo sdkSelectedByDefault;
    /**
     * Namespace and version read from the input file by validateInputFile; null until a file has
     * passed that read.
     */
    private String version, organization;
    /**
     * Stays false until the input field is first modified, so validation cannot pass before the
     * user has touched the file field.
     */
    private boolean fileSelected;
    /**
     * Replaced on each validatePage run that reaches the language check; null before the first
     * such run.
     */
    private IStatus languageSupportStatus;

    /**
     * Create the wizard page.
     */
    protected ServiceArtifactsPropertiesPage() {
        super("macawServiceArtifactsPropertiesPage", "Macaw Microservice Project");
        setDescription("Macaw microservice project generation configuration");
        initialize();
    }

    private void initialize() {
        // The loop stops at the first flagged SDK, so if several are flagged, the earliest in load
        // order wins.
        sdkInstallations = SdkUtils.loadSdkInfo();
        for (final SdkInfo sdkInfo : sdkInstallations) {
            if (sdkInfo.isDefaultSelection()) {
                sdkSelectedByDefault = sdkInfo;
                break;
            }
        }
    }

    /**
     * Create contents of the wizard.
     *
     * @param parent the parent
     */
    @Override
    public void createControl(final Composite parent) {
        initializeDialogUnits(parent);

        InputModifyListener modifyListener = new InputModifyListener();

        final Composite container = new Composite(parent, SWT.NONE);

        // Three columns: a label, then a control spanning the remaining two through labelTextdata.
        final GridLayout containerLayout = new GridLayout(3, false);
        container.setLayout(containerLayout);
        container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        final GridData labelTextdata = new GridData(GridData.FILL_HORIZONTAL);
        labelTextdata.horizontalSpan = 2;

        // Builds one filter pattern from every source model type; for types a and b it yields
        // "*.a;*.b". The trailing ';' is removed afterwards, which assumes at least one type
        // exists; with none, deleteCharAt(-1) throws.
        StringBuilder srcModelExtensions = new StringBuilder();
        for (String modelType : SourceModel.getAllTypes()) {
            srcModelExtensions.append("*." + modelType + ";");
        }
        srcModelExtensions.deleteCharAt(srcModelExtensions.length() - 1);
        inputFile = Utils.createLocationEntry(container, "Input File", true, 
                new String[] { srcModelExtensions.toString() }, true);
        inputFile.addModifyListener(modifyListener);

        FieldAssistHelper.createMandatoryLabelControl(container, SWT.NONE, "Project Language");

        projectImplLangCombo = new ComboViewer(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        // The original labelTextdata goes to this combo only; the later controls get copies,
        // because SWT layout data must not be shared between controls.
        projectImplLangCombo.getCombo().setLayoutData(labelTextdata);
        projectImplLangCombo.setContentProvider(new ImplLangComboContentProvider());
        projectImplLangCombo.addSelectionChangedListener(new ImplLangComboSelectionChangeListener());
        projectImplLangCombo.setLabelProvider(new ImplLangComboLabelProvider());
        // The input object is not used by the content provider, which always returns every
        // ProjectImplLanguage value.
        projectImplLangCombo.setInput(container);

        FieldAssistHelper.createMandatoryLabelControl(container, SWT.NONE, "Project Build Tool");
        projectBuildToolCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        projectBuildToolCombo.setItems(getProjectBuildTools());
        // Starts on the ANT tool. This combo has no listener, so changing it does not revalidate
        // the page by itself.
        projectBuildToolCombo.setText(ProjectBuildTools.ANT.getTool());
        projectBuildToolCombo.setLayoutData(GridDataFactory.copyData(labelTextdata));

        FieldAssistHelper.createMandatoryLabelControl(container, SWT.NONE, "Use Installed SDK");

        sdkComboViewer = new ComboViewer(container, SWT.DROP_DOWN | SWT.READ_ONLY);

        sdkComboViewer.getCombo().setLayoutData(GridDataFactory.copyData(labelTextdata));
        sdkComboViewer.setContentProvider(new SdkComboContentProvider());
        sdkComboViewer.addSelectionChangedListener(new SdkComboSelectionChangeListener());
        sdkComboViewer.setLabelProvider(new SdkComboLabelProvider());
        sdkComboViewer.setInput(container);

        // The check box and the source model combo are hidden but still created and laid out.
        // Their values are still read: the source model combo is set from the file extension
        // during validation, and the check box feeds GENERATE_IMPL.
        final Label generateImplLabel = new Label(container, SWT.NONE);
        generateImplLabel.setText("Overwrite impl artifacts");
        generateImplLabel.setVisible(false);
        generateImplCheck = new Button(container, SWT.CHECK);
        generateImplCheck.setVisible(false);

        final Label sourceModelTypeLabel = new Label(container, SWT.NONE);
        sourceModelTypeLabel.setText("Source model type");
        sourceModelTypeLabel.setVisible(false);

        sourceModelTypeCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);

        sourceModelTypeCombo.setItems(getSourceModelTypes());
        sourceModelTypeCombo.setText(SourceModel.JSON.getType());
        sourceModelTypeCombo.setLayoutData(GridDataFactory.copyData(labelTextdata));
        sourceModelTypeCombo.setVisible(false);

        // Starts incomplete; only a successful validatePage from one of the listeners can complete
        // the page.
        setPageComplete(false);

        // This is important for sizing the page correctly
        setControl(container);
        // Defaults are applied only when the required paths exist; otherwise the error set by
        // checkRequiredSettings stays visible and the combos start empty.
        if (checkRequiredSettings()) {
            setErrorMessage(null);
            setMessage(null);
            setDefaultComboSelections();
        }
    }

    private void setDefaultComboSelections() {
        // Set default selection for popular implementation language - Java
        projectImplLangCombo.setSelection(new StructuredSelection(ProjectImplLanguage.JAVA));
        setDefaultSdkSelection();

    }

    private void setDefaultSdkSelection() {
        if (sdkInstallations == null || sdkInstallations.isEmpty()) {
            setErrorMessage(
                    "No SDK installations have been defined! Please add Macaw SDK using the 'Macaw' preference page");
        } else {
            if (sdkSelectedByDefault != null) {
                // Set the default SDK
                sdkComboViewer.setSelection(new StructuredSelection(sdkSelectedByDefault), true);
                setErrorMessage(null);
                setMessage(null);
            }
        }
    }

    boolean checkRequiredSettings() {
        // The cast ties this page to NewMacawProjectWizard, whose jdkHomePath and
        // macawServicesHome fields must be non-empty; the JDK path is checked first, so only its
        // message shows when both are missing.
        NewMacawProjectWizard macawWizard = (NewMacawProjectWizard) getWizard();
        if (macawWizard.jdkHomePath == null || macawWizard.jdkHomePath.isEmpty()) {
            setErrorMessage("JDK Home property is not set in the environment. Set the vaue in preferences");
            return false;
        }
        if (macawWizard.macawServicesHome == null || macawWizard.macawServicesHome.isEmpty()) {
            setErrorMessage("Macaw Services Home property is not set in the environment. Set the vaue in preferences");
            return false;
        }
        return true;
    }

    /**
     * Call only after validatePage has succeeded: version and organization come from the file
     * read, and Properties rejects null values with a NullPointerException. A missing language or
     * SDK selection also fails here.
     */
    public Properties generatePropertiesForArtifactGeneration() {
        final Properties genProp = new Properties();
        genProp.put(GeneratorOptions.MODULE_VERSION.getKey(), version);
        genProp.put(GeneratorOptions.SOURCE_MODEL.getKey(), sourceModelTypeCombo.getText());
        genProp.put(GeneratorOptions.INPUT_FILE.getKey(), getInputFile());
        genProp.put(GeneratorOptions.PROJECT_IMPL_LANGUAGE.getKey(),
                ((ProjectImplLanguage) ((IStructuredSelection) projectImplLangCombo.getSelection()).getFirstElement())
                        .getValue());
        genProp.put(GeneratorOptions.PROJECT_BUILD_TOOL.getKey(),
                ProjectBuildTools.fromType(projectBuildToolCombo.getText()).getValue());
        genProp.put(GeneratorOptions.PROJECT_ORG.getKey(), organization);
        String sdkVersion = getSelectedSdk().getVersion();
        // An SDK whose version is unknown is reported to the generator as the
        // backward-compatibility version instead.
        if (sdkVersion.equalsIgnoreCase(SdkInfo.VERSION_UNKNOWN)) {
            sdkVersion = SdkInfo.VERSION_BWCOMPAT;
        }
        genProp.put(GeneratorOptions.PLATFORM_VERSION.getKey(), sdkVersion);

        genProp.put(GeneratorOptions.GENERATE_IMPL.getKey(), Boolean.valueOf(generateImplCheck.getSelection()).toString());

        return genProp;
    }

    public SourceModel getSourceModel() {
        return SourceModel.getFromType(sourceModelTypeCombo.getText());
    }

    /**
     * The raw text of the file field, not normalized here; validateInputFile parses it as an OS
     * path.
     */
    public String getInputFile() {
        return inputFile.getText();
    }

    private String[] getProjectBuildTools() {
        List<String> toolValues = new ArrayList<>();
        for (ProjectBuildTools buildTool : ProjectBuildTools.values()) {
            toolValues.add(buildTool.getTool());
        }
        // Tool names follow the enum's declaration order.
        return toolValues.toArray(new String[] {});
    }

    private String[] getSourceModelTypes() {
        return SourceModel.getAllTypes().toArray(new String[] {});
    }

    public IStatus getLanguageSupportStatus() {
        return languageSupportStatus;
    }

    @Override
    public boolean validatePage() {
        // Messages are cleared first so that an error from an earlier run does not linger; the
        // first failing check below sets the only message that remains.
        setErrorMessage(null);
        setMessage(null);
        // Empty fields fail without a message, so the page just stays incomplete while the user is
        // still filling it in.
        if (sourceModelTypeCombo.getText().isEmpty() || inputFile.getText().isEmpty()
                || projectBuildToolCombo.getText().isEmpty() || projectImplLangCombo.getSelection().isEmpty()) {
            return false;
        }
        if (!validateProjectLanguageSupport()) {
            return false;
        }
        if (!validateInputFile()) {
            return false;
        }
        if (!validateSdkSelection()) {
            return false;
        }
        return true;
    }

    private boolean validateProjectLanguageSupport() {
        ProjectImplLanguage implLanguage = (ProjectImplLanguage) ((IStructuredSelection) projectImplLangCombo.getSelection())
                .getFirstElement();
        // A language with no preferred bundle is accepted with an OK status naming it.
        if (implLanguage.getBundle() == null) {
            languageSupportStatus = new Status(IStatus.OK, Activator.PLUGIN_ID,
                    String.format("No preferred software defined for language - %s", implLanguage.getLanguage()));
            return true;
        } else {
            // The cases have no break: when a bundle is installed, control passes into the next
            // case's check of the same bundle and on to default, ending at the OK status below.
            // Every path returns true; a missing bundle only yields a WARNING status.
            switch (implLanguage) {
                case JAVA:
                    if (Platform.getBundle(implLanguage.getBundle()) == null) {
                        languageSupportStatus = new Status(IStatus.WARNING, Activator.PLUGIN_ID,
                                String.format("JDT software is not installed! This is preferred for langauage - %s",
                                        implLanguage.getLanguage()));
                        return true;
                    }
                case PYTHON:
                    if (Platform.getBundle(implLanguage.getBundle()) == null) {
                        languageSupportStatus = new Status(IStatus.WARNING, Activator.PLUGIN_ID,
                                String.format("PyDev software is not installed! This is preferred for langauage - %s",
                                        implLanguage.getLanguage()));
                        return true;
                    }
                case NODEJS:
                    if (Platform.getBundle(implLanguage.getBundle()) == null) {
                        languageSupportStatus = new Status(IStatus.WARNING, Activator.PLUGIN_ID,
                                String.format("Nodeclipse software is not installed! This is preferred for langauage - %s",
                                        implLanguage.getLanguage()));
                        return true;
                    }

                default:
                    break;
            }
        }
        languageSupportStatus = new Status(IStatus.OK, Activator.PLUGIN_ID,
                String.format("All requisite softwares are installed for language - %s", implLanguage.getLanguage()));
        return true;
    }

    private boolean validateInputFile() {
        String inputFile = this.inputFile.getText();
        // Until the field has been modified, no file counts as chosen, and false is returned
        // without a message.
        if (!fileSelected) {
            return false;
        }
        IPath inputFilePath = Path.fromOSString(inputFile);
        String fileExtension = inputFilePath.getFileExtension();
        // Only an extension listed among the source model types is accepted, e.g. "model.json"
        // when json is a type; a name without an extension gives null and falls through to
        // "Unsupported input file".
        if (fileExtension != null && SourceModel.getAllTypes().contains(fileExtension)) {
            if (!inputFilePath.toFile().exists()) {
                setErrorMessage("Selected input file does not exist");
                return false;
            }
            SourceModel sourceModel = SourceModel.getFromType(fileExtension);
            // Set selection of source model type in the combo viewer
            sourceModelTypeCombo.setText(sourceModel.getType());
            try {
                IInputSourceReader sourceReader = InputSourceReaderFactory.getReader(inputFilePath.toFile(),
                        sourceModel);
                try {
                    String modulePrefix = sourceReader.getModulePrefix();
                    // One or more letters, digits, '-' or '_': "order-svc_1" passes, while
                    // "order.svc" and an empty prefix fail.
                    if (modulePrefix.matches("[a-zA-Z0-9-_]+")) {
                        // Valid module prefix
                    } else {
                        setErrorMessage(
                                "The module name can contain only alphabet, numbers and separators like - and _");
                        return false;
                    }
                } catch (Exception e) {
                    setErrorMessage("Unable to read the module name from the specified input file");
                    return false;
                }
                try {
                    // Stored in the field immediately, so a failed check still leaves the value
                    // just read in organization.
                    organization = sourceReader.getNamespace();
                    if (organization == null || organization.isEmpty()) {
                        setErrorMessage("Input file does not specify a valid namespace");
                        return false;
                    }
                } catch (IOException e) {
                    setErrorMessage("Unable to read the namespace from the specified input file");
                    return false;
                }
                try {
                    // Same as for organization: version keeps whatever was read, even when the
                    // check fails.
                    version = sourceReader.getVersion();
                    if (version == null || version.isEmpty()) {
                        setErrorMessage("Input file does not specify a valid version");
                        return false;
                    }
                } catch (IOException e) {
                    setErrorMessage("Unable to read the version from the specified input file");
                    return false;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                setErrorMessage("Unable to read input source file");
                return false;
            } catch (IOException e) {
                setErrorMessage("Unable to read input source file");
                return false;
            }
        } else {
            setErrorMessage("Unsupported input file selected");
            return false;
        }
        return true;
    }

    private boolean validateSdkSelection() {
        if (sdkInstallations == null || sdkInstallations.isEmpty()) {
            setErrorMessage("No SDK selected for project generation");
            return false;
        } else {
            // When a default SDK exists this returns true without looking at the combo, so the
            // combo's own selection is checked only when no default is flagged.
            if (sdkSelectedByDefault != null) {
                return true;
            } else {
                if (sdkComboViewer.getSelection().isEmpty()) {
                    setErrorMessage("No SDK selected for project generation");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Null when the combo has no selection; the caller in generatePropertiesForArtifactGeneration
     * dereferences it directly.
     */
    public SdkInfo getSelectedSdk() {
        return (SdkInfo) ((IStructuredSelection) sdkComboViewer.getSelection()).getFirstElement();
    }

    /**
     * Counts files matching a PathMatcher pattern, given in the "glob:" or "regex:" syntax form,
     * during a file tree walk. It stops the walk as soon as a second match is seen, so getCount
     * returns 0, 1 or 2. A file that cannot be visited is skipped and the walk continues.
     */
    class FileFinder extends SimpleFileVisitor<java.nio.file.Path> {
        private int count = 0;
        private PathMatcher pathMatcher;

        public FileFinder(String filePattern) {
            pathMatcher = FileSystems.getDefault().getPathMatcher(filePattern);
        }

        @Override
        public FileVisitResult visitFile(java.nio.file.Path path, BasicFileAttributes attrs) throws IOException {
            if (pathMatcher.matches(path)) {
                count++;
            }
            if (count > 1) {
                return FileVisitResult.TERMINATE;
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(java.nio.file.Path path, IOException ioe) throws IOException {
            return FileVisitResult.CONTINUE;
        }

        public int getCount() {
            return count;
        }
    }

    class InputModifyListener implements ModifyListener {

        @Override
        public void modifyText(ModifyEvent e) {
            // Any edit marks the file as chosen, and each keystroke revalidates, which re-reads
            // the input file.
            fileSelected = true;
            setPageComplete(validatePage());
        }
    }

    class SdkComboSelectionChangeListener implements ISelectionChangedListener {
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            setPageComplete(validatePage());
        }
    }

    class SdkComboNameSorter extends ViewerSorter {
    }

    class SdkComboContentProvider implements IStructuredContentProvider {
        @Override
        public void dispose() {

        }

        @Override
        public Object[] getElements(Object inputElement) {
            // Relies on sdkInstallations having been loaded in initialize; the viewer input is
            // ignored.
            return sdkInstallations.toArray();
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    class SdkComboLabelProvider extends LabelProvider {
        @Override
        public String getText(Object obj) {
            // Shows each SDK by its toString text, with a shared generic element icon.
            return obj.toString();
        }

        @Override
        public Image getImage(Object obj) {
            String imageKey = ISharedImages.IMG_OBJ_ELEMENT;
            return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
        }
    }

    class ImplLangComboSelectionChangeListener implements ISelectionChangedListener {
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            setPageComplete(validatePage());
        }
    }

    class ImplLangComboContentProvider implements IStructuredContentProvider {
        @Override
        public void dispose() {

        }

        @Override
        public Object[] getElements(Object inputElement) {
            return ProjectImplLanguage.values();
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    class ImplLangComboLabelProvider extends LabelProvider {
        @Override
        public String getText(Object obj) {
            // Shows the enum constant's toString text, which is also the text a user sees when
            // picking a language.
            return obj.toString();
        }

        @Override
        public Image getImage(Object obj) {
            String imageKey = ISharedImages.IMG_OBJ_ELEMENT;
            return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
        }
    }
}
