/*
 * Creates a Macaw microservice project in the workspace. At init it reads the JDK home, the
 * services home and a timeout from preferences and the environment. If a value is missing or
 * invalid it shows an error dialog and throws. Three pages collect the input. On finish it reads
 * the module prefix from the input file and writes the generator properties into the SDK's
 * generator folder. It then runs the generator script as a child process, imports its impl folder
 * as a project, links the API model, and tags the project with the SDK id and the Macaw nature.
 * Each step reports into one shared ProjectStatus, which is logged and shown once the progress
 * runnable returns.
 */
package io.macaw.eclipse.plugin.ui.wizard;

import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.input.IInputSourceReader;
import io.macaw.eclipse.plugin.input.InputSourceReaderFactory;
import io.macaw.eclipse.plugin.model.SdkInfo;
import io.macaw.eclipse.plugin.project.MacawProjectPostProcessor;
import io.macaw.eclipse.plugin.utils.EnvironmentHelper;
import io.macaw.eclipse.plugin.utils.GeneratorOptions;
import io.macaw.eclipse.plugin.utils.MacawConstants;
import io.macaw.eclipse.plugin.utils.SdkUtils;
import io.macaw.eclipse.plugin.utils.SourceModel;
import io.macaw.eclipse.plugin.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewMacawProjectWizard extends Wizard implements INewWizard {

    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * This stays null unless the environment helper gives a non-empty value. When set, it is
     * passed to the generator as JAVA_HOME.
     */
    String jdkHomePath;

    /**
     * This becomes the generator's output directory property. The imported project is located
     * under it.
     */
    String macawServicesHome;

    /**
     * Set in setMacawSdkSettings at finish time. Its location becomes the generator's SDK home
     * variable, and its id is stored on the new project.
     */
    private SdkInfo macawSdk;

    /**
     * This is assigned only when the selected SDK has a non-empty location. Both the properties
     * file path and the script path are built from it.
     */
    private IPath macawServiceArtifactsGenPath;

    private ServiceArtifactsPropertiesPage serviceArtifactsPropPage;

    private ServiceLanguageAttributesPage serviceLangAttrPage;

    /**
     * The generator wait limit, in minutes. An unset int preference reads as 0, and waitFor(0)
     * returns at once, so a generator still running would count as timed out.
     */
    private int createTimeout;

    private ServiceInfoPage serviceInfoPage;

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // Loading must come first, because validation reads the fields that loading fills.
        loadPreferences();
        validatePreferences();
    }

    private void loadPreferences() {
        IPreferenceStore preferenceStore = Utils.getPreferenceStore();
        createTimeout = preferenceStore.getInt("macaw.project.create.timeout");
        // Each configure step assigns its field only when the helper returns a non-empty value, so
        // an empty result leaves the field null.
        configureMacawServiceHomeEnvProperty();
        configureJdkHomeEnvProperty();
    }

    private void validatePreferences() {
        // The message names every missing setting. With both missing it reads: No value set for
        // 'JDK Home' , 'Macaw Services Home' ! Please provide values in Macaw preferences.
        StringBuilder errorMsgBuilder = new StringBuilder();
        if (jdkHomePath == null || jdkHomePath.isEmpty()) {
            if (errorMsgBuilder.length() == 0) {
                errorMsgBuilder.append("No value set for ");
            }
            errorMsgBuilder.append("'JDK Home'");
        }

        if (macawServicesHome == null || macawServicesHome.isEmpty()) {
            if (errorMsgBuilder.length() == 0) {
                errorMsgBuilder.append("No value set for ");
            } else {
                errorMsgBuilder.append(" , ");
            }
            errorMsgBuilder.append("'Macaw Services Home'");
        }

        if (errorMsgBuilder.length() > 0) {
            errorMsgBuilder.append(" ! Please provide values in Macaw preferences.");
            // The dialog shows first, and then the RuntimeException propagates out of init to its
            // caller.
            MessageDialog.openError(getShell(), "Missing configuration", errorMsgBuilder.toString());
            // TODO: check if there is a better way to exit the wizard
            throw new RuntimeException(errorMsgBuilder.toString());
        }

        // These checks run only when both values are present. The JDK check comes first, so a bad
        // JDK stops before the services home is checked.
        validateJdkHomeEnvProperty();
        validateMacawServicesHomeEnvProperty();
    }

    private void validateMacawServicesHomeEnvProperty() {
        // Utils returns null when the location is acceptable. Its message becomes the exception
        // text, while the dialog shows its own wording.
        String errorMessage = Utils.validateMacawServicesHome(macawServicesHome);
        if (errorMessage != null) {
            MessageDialog.openError(getShell(), "Invalid Configuration", String.format(
                    "Macaw Services Home - %s does not point to an existing location! Please provide correct setting in Macaw preferences",
                    macawServicesHome));
            // TODO: check if there is a better way to exit the wizard
            throw new RuntimeException(errorMessage);
        }

    }

    private void validateJdkHomeEnvProperty() {
        String errorMessage = Utils.validateJdkHome(jdkHomePath);
        if (errorMessage != null) {
            MessageDialog.openError(getShell(), "Invalid Configuration",
                    "JDK Home - " + jdkHomePath
                            + " does not point to a Java development kit! This may be a JRE. Please provide correct setting in Macaw preferences.");
            // TODO: check if there is a better way to exit the wizard
            throw new RuntimeException(errorMessage);
        }

    }

    private void configureMacawServiceHomeEnvProperty() {
        String macawServicesHome = EnvironmentHelper.getMacawServiceHomeProperty();
        if (!Utils.isNullOrEmpty(macawServicesHome)) {
            // The local variable shadows the field, so this. is needed to assign the field.
            this.macawServicesHome = macawServicesHome;
        }
    }

    private void configureJdkHomeEnvProperty() {
        String jdkHome = EnvironmentHelper.getJdkHomeProperty();
        if (!Utils.isNullOrEmpty(jdkHome)) {
            this.jdkHomePath = jdkHome;
        }
    }

    private void setMacawSdkSettings() {
        // Called only after the first page has passed validation, so an SDK is expected to be
        // selected.
        this.macawSdk = serviceArtifactsPropPage.getSelectedSdk();
        IPath macawSdkHomePath = Path.fromOSString(this.macawSdk.getLocation());

        if (macawSdkHomePath != null && !macawSdkHomePath.isEmpty()) {
            // For example, an SDK at /opt/sdk gives
            // /opt/sdk/tools/macaw-service-artifacts-generator.
            this.macawServiceArtifactsGenPath = macawSdkHomePath.append("tools").append("macaw-service-artifacts-generator");
        }
    }

    @Override
    public boolean performFinish() {

        // Only the first page is validated here. The other pages' input is read later, without a
        // check.
        if (!serviceArtifactsPropPage.validatePage()) {
            serviceArtifactsPropPage.setErrorMessage("Incomplete data");
            return false;
        }

        // The prefix names the project and every message. A null means the input file could not be
        // read, and the wizard stays open.
        final String modulePrefix = getGeneratedModulePrefix();
        if (modulePrefix == null) {
            String errorMessage = "No module prefix defined in input file : "
                    + serviceArtifactsPropPage.getInputFile();
            Activator.getDefault().logStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, errorMessage));
            MessageDialog.openError(getShell(), "Macaw Microservice Generate", errorMessage);
            return false;
        }
        logger.info(String.format("Generating microservice project for module - %s", modulePrefix));

        // This must run before the runnable, because generateInputFile and createProjectContents
        // both use the generator path and macawSdk.
        setMacawSdkSettings();

        // Created before the runnable and read after it. It starts as INFO with an empty message,
        // and the runnable overwrites it with the final outcome.
        final ProjectStatus taskStatus = new ProjectStatus();
        IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
        try
        {
            // runInUI runs the steps on the UI thread, using the progress service as the context.
            // It holds the workspace root as its scheduling rule, so other workspace changes wait
            // until it ends.
            progressService.runInUI(progressService, new IRunnableWithProgress()
            {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                {
                    try
                    {
                        // Six units, one for each step below. Each step that completes calls
                        // worked(1).
                        monitor.beginTask("Creating new Macaw project ... ", 6);

                        monitor.subTask("Creating artifact generator input file");
                        logger.trace(String.format("Generating input file for module - %s", modulePrefix));

                        // The null argument is unused by generateInputFile. A write failure there
                        // arrives as InvocationTargetException and is caught by the general catch
                        // below.
                        final Properties generatorProp = generateInputFile(null);
                        // Every failure path cancels and ends the monitor, records ERROR and
                        // returns normally. performFinish then shows the error dialog.
                        if (generatorProp == null || generatorProp.isEmpty()) {
                            monitor.setCanceled(true);
                            monitor.done();
                            taskStatus.setValues(IStatus.ERROR,
                                    String.format("Unable to create properties for microservice project generation for module - %s",
                                            modulePrefix));
                            return;
                        }
                        monitor.worked(1);
                        logger.trace(String.format("Successfully generated input file for module - %s",
                                modulePrefix));

                        monitor.subTask("Creating project contents");
                        logger.trace(String.format("Generating service artifacts for module - %s",
                                modulePrefix));

                        // This blocks until the generator exits or createTimeout minutes pass.
                        // False covers both a non-zero exit and a timeout.
                        boolean generated = createProjectContents(modulePrefix, monitor);
                        if (!generated) {
                            monitor.setCanceled(true);
                            monitor.done();
                            taskStatus.setValues(IStatus.ERROR,
                                    String.format("Unable to generate service artifacts for module - %s",
                                            modulePrefix));
                            return;
                        }
                        monitor.worked(1);
                        logger.trace(String.format("Successfuly generated service artifacts for module - %s",
                                modulePrefix));

                        monitor.subTask("Importing generated project into workspace");
                        logger.trace(String.format("Importing generated service artifacts for module - %s",
                                modulePrefix));

                        // The project takes the module prefix as its name. An existing project
                        // with that name is reused rather than created again.
                        final IProject generatedProject = importGeneratedProjectToWorkspace(modulePrefix,
                                generatorProp, monitor);
                        if (generatedProject == null) {
                            monitor.setCanceled(true);
                            monitor.done();
                            taskStatus.setValues(IStatus.ERROR,
                                    "Unable to import generated project - " + modulePrefix);
                            return;
                        }
                        monitor.worked(1);
                        logger.trace(
                                String.format("Successfully imported generated service artifacts for module - %s",
                                        modulePrefix));

                        monitor.subTask("Linking generated API");
                        logger.trace(String.format("Linking generated API for module - %s", modulePrefix));

                        // A missing api or model folder only logs a warning, so this step never
                        // fails the run.
                        linkGeneratedApiFolder(generatedProject, monitor);
                        monitor.worked(1);

                        monitor.subTask("Adding SDK metadata to project");
                        logger.trace(String.format("Adding SDK metadata to project - %s",
                                generatedProject.getName()));
                        // The SDK id is stored as a persistent property, so it stays with the
                        // project across sessions.
                        generatedProject.setPersistentProperty(SdkUtils.getSdkQualifiedNameKey(),
                                macawSdk.getId());

                        monitor.worked(1);

                        monitor.subTask("Adding Macaw nature to project");
                        logger.trace(String.format("Adding Macaw nature to project - %s",
                                generatedProject.getName()));
                        addProjectNature(generatedProject, monitor);

                        monitor.worked(1);
                        monitor.done();

                        // The refresh comes after done, so the workspace picks up every file the
                        // generator and post-processing wrote.
                        generatedProject.refreshLocal(IResource.DEPTH_INFINITE, monitor);

                        taskStatus.setValues(IStatus.INFO,
                                "Successfully generated microservice project - " + generatedProject.getName());

                    } catch (InterruptedException ie) {
                        // An interrupt while waiting for the generator process lands here, ahead
                        // of the general catch.
                        taskStatus.setValues(IStatus.ERROR, "Timed out waiting to publish microservice project",
                                ie);
                    } catch (Exception e) {
                        taskStatus.setValues(IStatus.ERROR, "Unable to create microservice project", e);
                    }

                }
            }, ResourcesPlugin.getWorkspace().getRoot());
        } catch (Exception e) {
            // This catches exceptions from runInUI itself, not from the steps, which record their
            // own errors inside the runnable.
            taskStatus.setValues(IStatus.ERROR, "Unable to generate project", e);
        }

        // The status is logged in every case, whether it reports success or failure.
        Activator.getDefault().logStatus(taskStatus);

        // Only ERROR shows the error dialog. INFO, the status on success, and every other severity
        // show the information dialog.
        switch (taskStatus.getSeverity())
        {
            case IStatus.ERROR:
                MessageDialog.openError(getShell(), "Macaw Microservice Generate",
                        taskStatus.getMessage() + "! Check logs for error");
                break;
            case IStatus.INFO:
            case IStatus.OK:
            default:
                MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        "Macaw Microservice Generate", taskStatus.getMessage());
                break;
        }

        // Once the runnable has run, the wizard closes even if generation failed. Only the page
        // check and a missing prefix keep it open.
        return true;
    }

    @Override
    public void addPages() {
        // Pages appear in the order they are added. The second and third pages receive this
        // wizard.
        serviceArtifactsPropPage = new ServiceArtifactsPropertiesPage();
        addPage(serviceArtifactsPropPage);

        serviceLangAttrPage = new ServiceLanguageAttributesPage(this);
        addPage(serviceLangAttrPage);

        serviceInfoPage = new ServiceInfoPage(this);
        addPage(serviceInfoPage);
    }

    private void addProjectNature(IProject newProject, IProgressMonitor monitor) throws CoreException {
        IProjectDescription description = newProject.getDescription();
        String[] natures = description.getNatureIds();
        // The LinkedHashSet puts the Macaw nature first and drops it if it is already listed. For
        // example, [java, macaw] becomes [macaw, java].
        Set<String> newNatures = new LinkedHashSet<>();
        newNatures.add("io.macaw.eclipse.plugin.macawProjectNature");
        newNatures.addAll(Arrays.asList(natures));
        description.setNatureIds(newNatures.toArray(new String[0]));
        newProject.setDescription(description, monitor);
    }

    private boolean createProjectContents(String modulePrefix, IProgressMonitor monitor)
            throws IOException, InterruptedException {
        // The bin folder holds the launch scripts and is also the working directory.
        IPath generatorBinPath = macawServiceArtifactsGenPath
                .append("bin");

        List<String> commands = new ArrayList<>();
        IPath generatorScriptPath = null;
        switch (Platform.getOS())
        {
            case Platform.OS_MACOSX:
            case Platform.OS_LINUX:
            default:
                commands.add("/bin/bash");
                generatorScriptPath = generatorBinPath.append("run.sh");
                break;
            case Platform.OS_WIN32:
                generatorScriptPath = generatorBinPath
                        .append("run.bat");
                break;
        }
        // The command becomes, for example, [/bin/bash, <gen>/bin/run.sh] or [<gen>\bin\run.bat].
        commands.add(generatorScriptPath.toString());
        ProcessBuilder launcher = new ProcessBuilder();
        // ProcessBuilder's environment starts as a copy of this process's environment. The SDK
        // home is always added, and JAVA_HOME only when configured.
        launcher.environment().put(MacawConstants.ENV_MACAW_SDK_HOME, macawSdk.getLocation());
        if (jdkHomePath != null) {
            launcher.environment().put(MacawConstants.ENV_JAVA_HOME, jdkHomePath);
        }
        launcher.command(commands);

        launcher.directory(generatorBinPath.toFile());
        // Standard output goes to a temp file that stays on disk. Its path is included in the
        // error status. Standard error goes to a file of its own, so it cannot fill a pipe and
        // stall the generator.
        final File outputFile = Files.createTempFile("macawgenerate_", ".logs").toFile();
        launcher.redirectOutput(outputFile);
        final File errorFile = Files.createTempFile("macawgenerate_", ".errors").toFile();
        launcher.redirectError(errorFile);

        final Process process = launcher.start();
        // waitFor returns false if the process is still running when the limit expires.
        boolean finished = process.waitFor(createTimeout, TimeUnit.MINUTES);
        if (finished) {
            // Only exit code 0 counts as success. Any other code logs the error file's text, read
            // as UTF-8, along with the output log path.
            if (process.exitValue() == 0) {
                Activator.getDefault().logStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID,
                        "Successfully generated microservice project - " + modulePrefix));
                return true;
            } else {
                String errorMessage = new String(Files.readAllBytes(errorFile.toPath()), StandardCharsets.UTF_8);
                Activator.getDefault().logStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, String
                        .format("Unable to generate microservice project - %s.\nError: %s.\nLogs available at: %s",
                                modulePrefix, errorMessage, outputFile.getPath())));
            }
        } else {
            // On timeout the process is destroyed, and the method falls through to return false.
            process.destroy();
            Activator.getDefault().logStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    "Timed out while generating microservice project - " + modulePrefix));
        }
        return false;
    }

    private String getGeneratedModulePrefix() {
        // Both the source model and the input file come from the first page.
        SourceModel sourceModel = serviceArtifactsPropPage.getSourceModel();
        String inputModuleFile = serviceArtifactsPropPage.getInputFile();
        return getModulePrefixFromSourceModel(inputModuleFile, sourceModel);
    }

    private IProject importGeneratedProjectToWorkspace(String modulePrefix, Properties generatorProperties,
            IProgressMonitor monitor) throws CoreException {
        // getProject returns a handle whether or not the project exists, so existence is checked
        // next.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(modulePrefix);

        logger.debug(String.format("Importing generated microservice artifacts into workspace under project - %s",
                project.getName()));

        if (!project.exists()) {
            // A new project is created at the generator's output location, with its impl folder as
            // the project root.
            project.create(getProjectDescriptionToImport(modulePrefix, generatorProperties),
                    new SubProgressMonitor(monitor, 30));

        } else {
            logger.debug(String.format("Project ( %s ) already exists in the workspace. Refreshing contents", project.getName()));
        }

        // open runs for both new and existing projects, and BACKGROUND_REFRESH lets it pick up
        // changed files on disk.
        project.open(IResource.BACKGROUND_REFRESH, new SubProgressMonitor(monitor, 70));

        // run post-processing
        new MacawProjectPostProcessor().process(project, generatorProperties, monitor);
        return project;
    }

    private void linkGeneratedApiFolder(IProject project, IProgressMonitor monitor) throws CoreException {
        IFolder modelFolder = project.getFolder("model");
        // The api folder is a sibling of the project's impl folder. For example,
        // /srv/out/orders/impl gives /srv/out/orders/impl/../api.
        IPath apiLocation = new Path(project.getLocation() + "/../api");
        if (apiLocation.toFile().exists()) {
            IPath modelLocation = null;
            // yang takes precedence. json is picked whenever yang is absent, and its existence is
            // checked next.
            if (apiLocation.append("yang").toFile().exists()) {
                modelLocation = apiLocation.append("yang");
            }else {
                modelLocation = apiLocation.append("json");
            }

            if (modelLocation.toFile().exists()) {
                // The project's "model" folder becomes a link to the chosen model location. It is
                // created only after the location has been checked on disk, and replaces the link
                // of an earlier run.
                modelFolder.createLink(modelLocation, IResource.REPLACE | IResource.ALLOW_MISSING_LOCAL, monitor);
            } else {
                logger.warn(String.format("Unable to include non-existent model location - %s", modelLocation));
            }
        } else {
            logger.warn(String.format("Unable to find API location - %s", apiLocation));
        }
    }

    private IProjectDescription getProjectDescriptionToImport(String modulePrefix,
            Properties generatorProperties) {
        // The output directory comes from the artifacts.output.dir property. The property must be
        // present, because getPath rejects a null first part.
        final java.nio.file.Path outputDirectoryPath = FileSystems.getDefault()
                .getPath(generatorProperties.getProperty("artifacts.output.dir"));

        final IProjectDescription desc = ResourcesPlugin.getWorkspace()
                .newProjectDescription(modulePrefix);
        desc.setName(modulePrefix);
        // For example, artifacts.output.dir=/srv/out with prefix orders gives the location
        // /srv/out/orders/impl as an absolute path.
        desc.setLocation(new Path(FileSystems.getDefault()
                .getPath(outputDirectoryPath.toString(), modulePrefix, "impl").toFile()
                .getAbsolutePath()));
        return desc;
    }

    /**
     * Any reader failure is logged with its cause and turned into null, which performFinish
     * reports as a missing module prefix.
     */
    private String getModulePrefixFromSourceModel(String inputModuleFile, SourceModel sourceModel) {
        try {
            // The factory picks the reader from the source model chosen on the first page.
            final IInputSourceReader inputSourceReader = InputSourceReaderFactory
                    .getReader(new File(inputModuleFile), sourceModel);
            return inputSourceReader.getModulePrefix();
        } catch (Exception e) {
            Activator.getDefault().logStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    "Unable to read the module prefix from input file : " + inputModuleFile, e));

            return null;
        }
    }

    /**
     * The properties come from the first page, then get the output directory and any descriptor
     * path. The result is written to conf/service-artifacts-gen.properties under the generator
     * folder, overwriting it on each run.
     */
    private Properties generateInputFile(IProject newProject) throws InvocationTargetException {

        Properties generatorProp = serviceArtifactsPropPage.generatePropertiesForArtifactGeneration();
        addDefaultArtifactGenerationProperties(generatorProp);
        updateArtifactGeneratorProperties(generatorProp);

        File genPropFile = null;
        try {
            IPath serviceGenConfFilePath = this.macawServiceArtifactsGenPath.append("conf")
                    .append("service-artifacts-gen.properties");
            genPropFile = serviceGenConfFilePath.toFile();
            logger.info(
                    String.format("Storing microservice generation properties to config file at location - %s",
                            genPropFile.getPath()));

            // try-with-resources closes the stream even when store fails. Any failure is wrapped
            // as InvocationTargetException below.
            try (FileOutputStream outStream = new FileOutputStream(genPropFile);) {
                generatorProp.store(outStream, "Service artifact generator properties");
            }
        } catch (Exception e) {
            throw new InvocationTargetException(e);
        }

        return generatorProp;
    }

    private void updateArtifactGeneratorProperties(Properties generatorProp) {
        // The language page builds a descriptor from the input file with codegen options. When it
        // returns null, the input file property keeps the value the first page gave it.
        java.nio.file.Path tempDescriptorFilePath = this.serviceLangAttrPage
                .generateDescriptorWithCodegenOptions(this.serviceArtifactsPropPage.getInputFile());
        if (tempDescriptorFilePath != null) {
            generatorProp.put(GeneratorOptions.INPUT_FILE.getKey(), tempDescriptorFilePath.toString());
        }
    }

    private void addDefaultArtifactGenerationProperties(Properties generatorProp) {
        // The services home replaces any output directory the first page may have set, because
        // this runs after the page's properties are built.
        generatorProp.put(GeneratorOptions.OUTPUT_DIR.getKey(), macawServicesHome);
    }

    /**
     * Exposes the first page's source model to code that holds this wizard.
     */
    public SourceModel getProjectSourceModel() {
        return this.serviceArtifactsPropPage.getSourceModel();
    }

    /**
     * Delegates to the first page and returns its language support status unchanged.
     */
    public IStatus getProjectLanguageSupportStatus() {
        return serviceArtifactsPropPage.getLanguageSupportStatus();
    }

    /**
     * A Status whose severity, message and exception can be replaced through Status's protected
     * setters. As an inner class it can be used inside the anonymous runnable.
     */
    private class ProjectStatus extends Status {

        public ProjectStatus() {
            // Starts as INFO with an empty message until a step records an outcome.
            super(IStatus.INFO, Activator.PLUGIN_ID, "");
        }

        public void setValues(int severity, String message) {
            setValues(severity, message, null);
        }

        /**
         * Passing null clears any exception stored by an earlier call.
         */
        void setValues(int severity, String message, Throwable e) {
            setSeverity(severity);
            setMessage(message);
            setException(e);
        }
    }
}
