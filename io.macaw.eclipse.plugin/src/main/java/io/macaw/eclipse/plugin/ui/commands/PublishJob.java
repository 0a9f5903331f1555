/*
 * Publishes a project as an Eclipse background job that runs an external command-line tool up to
 * three times: "create" to generate a service blueprint, "blueprint" to publish that blueprint,
 * and "service" to publish the project itself. run() performs these steps in order against a
 * five-unit progress monitor and checks for cancellation between steps. It skips the first two
 * steps when a blueprint file is already in the project's blueprint folder, where an earlier
 * successful copy puts it. Each launched tool is stored in activeProcess so that canceling() can
 * kill it from another thread. Output of the blueprint and service commands is streamed to a
 * shared process log console, and the final status is logged and shown in a dialog posted to the
 * UI thread.
 */
package io.macaw.eclipse.plugin.ui.commands;

import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.console.ProcessLogConsole;
import io.macaw.eclipse.plugin.console.ProcessLogConsoleRegistry;
import io.macaw.eclipse.plugin.model.ServicePublishInfo;
import io.macaw.eclipse.plugin.utils.PublishHelper;
import io.macaw.eclipse.plugin.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishJob extends Job {
    private static final String PROJECT_BLUEPRINT_FILE = "macaw-service-blueprint.json";
    private static final String MACAW_PUBLISH_TITLE = "Macaw Microservice Publish";
    private final Logger logger         = LoggerFactory.getLogger(getClass());
    /**
     * The Eclipse project being published; the name of its location's parent folder becomes
     * underlyingProjectName.
     */
    private       IProject macawProject;
    private       String underlyingProjectName;
    private PublishHelper     publishUtils;
    /**
     * Timeouts are in minutes: createTimeout bounds both the create and blueprint commands, and
     * publishTimeout bounds the service command. A value of zero makes waitFor return at once, so
     * any tool that is still running counts as timed out.
     */
    private int               createTimeout;
    private int               publishTimeout;
    private ServicePublishInfo publishInfo;
    /**
     * The most recently started tool process. It is written by the job thread and read by
     * canceling(), which the jobs framework may call from a different thread.
     */
    private Process            activeProcess;
    private Shell              parentShell;
    /**
     * Set at the start of run(); writeOutputLogsToConsole reads it, so it must be set before any
     * tool is launched.
     */
    private ProcessLogConsole  console;

    public PublishJob(IProject macawProject, ServicePublishInfo publishInfo, Shell parentShell) {
        super(MACAW_PUBLISH_TITLE);
        setUser(true);
        this.macawProject = macawProject;
        // Uses the folder that contains the project location, so a location of /work/orders/macaw
        // yields "orders". This name is passed to the create and service commands.
        this.underlyingProjectName = this.macawProject.getLocation().toFile().getParentFile().getName();
        this.publishInfo = publishInfo;
        this.parentShell = parentShell;
        // init reads the SDK info from publishInfo, so publishInfo must be assigned before this
        // call.
        init();
    }
    
    private void init() {
        this.publishUtils = new PublishHelper(this.publishInfo.getSdkInfo());
        IPreferenceStore prefStore = Utils.getPreferenceStore();
        this.createTimeout = prefStore.getInt("macaw.project.create.timeout");
        this.publishTimeout = prefStore.getInt("macaw.project.publish.timeout");
    }
    
    @Override
    protected void canceling() {
        // Killing the tool ends its output streams and any pending waitFor. run() then reaches its
        // next cancellation check instead of waiting for the full timeout.
        logger.info(String.format("Cancelling publish job on project - %s", this.macawProject.getName()));
        if (this.activeProcess != null && this.activeProcess.isAlive()) {
            this.activeProcess.destroyForcibly();
        }
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        logger.info(String.format("Publishing microservice project - %s", this.macawProject.getName()));
        IStatus jobStatus = null;

        try {
            // The console is cleared and shown before any tool starts, so it holds only this run's
            // logs.
            this.console = viewPublishConsoleLogs();
            // Five units: one for the publish file, three for the blueprint steps (create, copy,
            // publish) and one for the service publish. When the blueprint steps are skipped,
            // worked(3) keeps the total at five.
            monitor.beginTask("Publishing Macaw microservice project - " + this.macawProject.getName() + " ... ", 5);

            monitor.subTask("Creating publish file");
            this.publishUtils.createUserPublishProperties(this.publishInfo);
            monitor.worked(1);
            if (isCancelled(monitor)) {
                return createCancelStatus();
            }
            
            IPath blueprintFolderPath = PublishHelper.getProjectBlueprintLocation(this.macawProject);
            // An existing blueprint file in project metadata skips both generating and publishing
            // the blueprint.
            if (blueprintFolderPath.append(PROJECT_BLUEPRINT_FILE).toFile().exists()) {
                logger.debug(String.format("Blueprint file aready generated for project - %s. "
                        + "Skipping blueprint generation and blueprint publish steps", 
                        this.macawProject.getName()));
                monitor.worked(3);
            } else {
                monitor.subTask("Creating service blueprint");
                String generatedBlueprintFilePath = createServiceBlueprint(this.underlyingProjectName, this
                        .publishInfo);
                
                // createServiceBlueprint has already logged the reason: failure, timeout, or no
                // path in the output. This return also skips the logging and dialog at the end of
                // run().
                if (generatedBlueprintFilePath == null || generatedBlueprintFilePath.isEmpty()) {
                    monitor.setCanceled(true);
                    monitor.done();
                    return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to generate service blueprint");
                }
    
                monitor.worked(1);
                if (isCancelled(monitor)) {
                    return createCancelStatus();
                }
                
                monitor.subTask("Saving generated service blueprint to project metadata");
                try {
                    // A failed copy is only logged. The publish below reads the tool's own output
                    // file, not the copy, so it can still proceed.
                    copyGeneratedServiceBlueprint(generatedBlueprintFilePath, blueprintFolderPath, monitor);
                } catch (CoreException e) {
                    logger.error(String.format("Could not copy the generated service blueprint to project - %s", 
                            this.macawProject.getName()));
                }
                monitor.worked(1);
                        
                monitor.subTask("Publishing service blueprint");
                // Only ERROR ends the job here; a successful publish returns INFO and processing
                // continues.
                IStatus publishStatus = publishMacawServiceBlueprint(generatedBlueprintFilePath, this.publishInfo);
                Activator.getDefault().logStatus(publishStatus);
                if (publishStatus.getSeverity() == IStatus.ERROR) {
                    monitor.setCanceled(true);
                    monitor.done();
                    return publishStatus;
                }
                monitor.worked(1);
            }

            if (isCancelled(monitor)) {
                return createCancelStatus();
            }
            
            monitor.subTask("Publishing microservice");
            // If the user cancelled during this step, the check below replaces this status with
            // the WARNING cancel status.
            jobStatus = publishMacawProject(this.underlyingProjectName, this.publishInfo, monitor);
            monitor.worked(1);
            if (isCancelled(monitor)) {
                return createCancelStatus();
            }

        } catch (IOException e) {
            jobStatus = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    "Error while publishing microservice project - " + this.macawProject.getName(), e);
        } catch (InterruptedException ie) {
            jobStatus = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    "Timed out waiting to publish microservice project - " + this.macawProject.getName(), ie);
        }

        // Every path that is not cancelled and not an early error return reaches here, including
        // the caught exceptions, so the result is both logged and shown to the user.
        monitor.done();
        Activator.getDefault().logStatus(jobStatus);
        syncWithUi(jobStatus);
        logger.info(String.format("Completed publishing microservice project - %s", this.macawProject.getName()));
        return jobStatus;
    }
    
    private void copyGeneratedServiceBlueprint(String generatedBlueprintFile,
            IPath blueprintFolderPath, IProgressMonitor monitor) throws CoreException {
        // mkdirs returns false when the folder already exists, as it does after a failed copy.
        if (blueprintFolderPath.toFile().mkdirs() || blueprintFolderPath.toFile().isDirectory()) {
            // The target path is the same one that run() checked for existence before calling this
            // method.
            IPath blueprintFilePath = blueprintFolderPath.append(PROJECT_BLUEPRINT_FILE);
            try {
                // With no copy options, this throws if the target exists. It cannot exist here
                // because run() calls this only after finding the file absent.
                Files.copy(Paths.get(generatedBlueprintFile), Paths.get(blueprintFilePath.toFile().toURI()));
            } catch (IOException e) {
                logger.warn(String.format("Error while copying blueprint to project metadata store - %s", 
                        this.macawProject.getName()), e);
            }
        } else {
            logger.warn(String.format("Unable to create folder to store blueprint metadata for project - %s", 
                    this.macawProject.getName()));
        }
    }

    /**
     * With WARNING severity, syncWithUi shows nothing for this status; the cancel dialog comes
     * from isCancelled instead.
     */
    private IStatus createCancelStatus() {
        return new Status(IStatus.WARNING, Activator.PLUGIN_ID,
                "Publish job cancelled for microservice project - " + this.macawProject.getName());
    }

    /**
     * run() returns right after this reports true, so the cancel dialog appears at most once per
     * job.
     */
    private boolean isCancelled(IProgressMonitor monitor) {
        if (monitor.isCanceled()) {
            syncWithUi(Status.CANCEL_STATUS);
        }
        return monitor.isCanceled();
    }

    private void syncWithUi(IStatus publishStatus) {
        // run() executes on a worker thread, and dialogs must open on the display thread.
        // asyncExec posts the dialog without making the job wait for the user to close it.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                String message = null;
                // OK and the INFO returned on a successful publish, ERROR and CANCEL open a
                // dialog. Any other severity shows nothing.
                switch (publishStatus.getSeverity()) {
                    case IStatus.INFO:
                    case IStatus.OK:
                        message = String.format("Successfully published microservice project - %s",
                                PublishJob.this.macawProject.getName());
                        MessageDialog.openInformation(PublishJob.this.parentShell, MACAW_PUBLISH_TITLE, message);
                        break;
                    case IStatus.ERROR:
                        message = String.format("Failed to publish microservice project - %s",
                                PublishJob.this.macawProject.getName());
                        MessageDialog.openError(PublishJob.this.parentShell, MACAW_PUBLISH_TITLE, message);
                        break;
                    case IStatus.CANCEL:
                        message = String.format("Publish job cancelled for microservice project - %s",
                                PublishJob.this.macawProject.getName());
                        MessageDialog.openWarning(PublishJob.this.parentShell, MACAW_PUBLISH_TITLE, message);
                        break;
                }
            }
        });
    }

    /**
     * Builds the executable list plus "blueprint --config <publish file> <blueprint path>". For
     * example, with a one-element executable list [tool], the command becomes [tool, blueprint,
     * --config, conf, /tmp/bp.json].
     */
    private IStatus publishMacawServiceBlueprint(String generatedBlueprintFilePath, ServicePublishInfo publishInfo)
            throws IOException, InterruptedException {
        IStatus publishStatus = null;
        
        List<String> commands = this.publishUtils.buildPublishCommandExecutable(publishInfo);
        commands.add("blueprint");
        commands.add("--config");
        commands.add(publishInfo.getMacawPublishFilePath());
        commands.add(generatedBlueprintFilePath);
        
        ProcessBuilder launcher = this.publishUtils.createPublishCommandLauncher();
        launcher.command(commands);

        Process process = launcher.start();
        this.activeProcess = process;
        // This returns only after both output streams reach end of input, which normally happens
        // when the tool exits. The timeout below therefore mostly bounds the wait after that
        // point.
        String errorOutput = writeOutputLogsToConsole();
        
        boolean finished = process.waitFor(this.createTimeout, TimeUnit.MINUTES);
        if (finished) {
            // Exit code 0 gives INFO, which run() treats as success. Any other code gives ERROR
            // and includes the tool's stderr text.
            if (process.exitValue() == 0) {
                publishStatus = new Status(IStatus.INFO, Activator.PLUGIN_ID, "Successfully published service blueprint file - "
                        + generatedBlueprintFilePath);
            } else {
                publishStatus = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                        String.format("Unable to publish service blueprint file : %s. Error : %s", generatedBlueprintFilePath, errorOutput));
            }
        } else {
            publishStatus = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    "Timeout while publishing blueprint file - " + generatedBlueprintFilePath);
        }
        return publishStatus;
    }

    /**
     * Runs "create <projectName>" and returns the absolute blueprint path parsed from stdout. It
     * returns null on timeout, non-zero exit, or output without the expected marker, and each of
     * these cases is logged.
     */
    private String createServiceBlueprint(String projectName, ServicePublishInfo publishInfo)
            throws IOException, InterruptedException {
        String blueprintFilePath = null;
        
        List<String> commands = this.publishUtils.buildPublishCommandExecutable(publishInfo);
        commands.add("create");
        commands.add(projectName);
        
        ProcessBuilder launcher = this.publishUtils.createPublishCommandLauncher();
        launcher.command(commands);
        // Both streams go to files, so neither can fill a pipe and stall the tool.
        File outputFile = File.createTempFile("macawblueprint_", ".logs");
        File errorFile = File.createTempFile("macawblueprint_", ".errors");
        outputFile.deleteOnExit();
        errorFile.deleteOnExit();
        launcher.redirectOutput(outputFile);
        launcher.redirectError(errorFile);
        Process process = launcher.start();
        this.activeProcess = process;
        
        // The files are read only after the tool exits, because only then is their content
        // complete.
        boolean finished = process.waitFor(this.createTimeout, TimeUnit.MINUTES);
        if (finished) {
            if (process.exitValue() == 0) {
                String output = new String(Files.readAllBytes(outputFile.toPath()), StandardCharsets.UTF_8);
                blueprintFilePath = getGeneratedBlueprintFileFromOutput(output);
                if (blueprintFilePath != null && !blueprintFilePath.isEmpty()) {
                    // A relative path from the tool resolves against the JVM working directory, so
                    // "out/bp.json" becomes "<cwd>/out/bp.json".
                    blueprintFilePath = Path.fromOSString(blueprintFilePath).toFile().getAbsolutePath();
                    Activator.getDefault().logStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, 
                            "Generated service blueprint file - " + blueprintFilePath)); 
                } else {
                    String error = new String(Files.readAllBytes(errorFile.toPath()), StandardCharsets.UTF_8);
                    Activator.getDefault().logStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 
                            "Blueprint file was not generated. Message : " + error));
                }
            } else {
                String error = new String(Files.readAllBytes(errorFile.toPath()), StandardCharsets.UTF_8);
                Activator.getDefault().logStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 
                        "Error while generating blueprint. Message : " + error));
            }
        } else {
            // On timeout the tool is stopped here, and the method returns null.
            process.destroy();
            Activator.getDefault().logStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 
                    "Timeout while executing blueprint creation script"));
        }
        
        return blueprintFilePath;
    }

    private Status publishMacawProject(String projectName, ServicePublishInfo publishInfo, IProgressMonitor monitor)
            throws IOException, InterruptedException {
        Map<String, Object> publishOptions = publishInfo.getPublishOptions();
        
        List<String> commands = this.publishUtils.buildPublishCommandExecutable(publishInfo);
        commands.add("service");
        commands.add("--config");
        commands.add(publishInfo.getMacawPublishFilePath());
        for (Map.Entry<String, Object> commandOption : publishOptions.entrySet()) {
            commands.add(commandOption.getKey());
            if (commandOption.getValue() instanceof String) {
                commands.add((String) commandOption.getValue());
            }
        }
        commands.add(projectName);
        
        ProcessBuilder launcher = this.publishUtils.createPublishCommandLauncher();
        launcher.command(commands);

        try {
            this.activeProcess = launcher.start();
            String errorMessage = writeOutputLogsToConsole();

            boolean finished = this.activeProcess.waitFor(this.publishTimeout, TimeUnit.MINUTES);
            if (!finished) {
                return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                        "Timed out while publishing microservice project - " + projectName);
            } else if (monitor.isCanceled()) {
                return new Status(IStatus.ERROR, Activator.PLUGIN_ID, 
                            String.format("Unable to publish microservice project : %s. Error: %s", projectName, errorMessage));
            } else {
                // A non-zero exit code falls through to the generic ERROR returned after the
                // finally block.
                int exitValue = this.activeProcess.exitValue();
                if (exitValue == 0) {
                    return new Status(IStatus.INFO, Activator.PLUGIN_ID,
                            "Successfully published microservice project - " + projectName);
                }
            }
        } finally {
            // The finally block runs on every return, including after a timeout, when it stops a
            // tool that is still running.
            if (this.activeProcess != null) {
                this.activeProcess.destroy();
            }
        }

        return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                String.format("Unable to publish microservice project : %s", projectName));
    }
    
    /**
     * Clears the process log console and shows it in the console view
     * @return the process log console
     */
    private ProcessLogConsole viewPublishConsoleLogs() {
        // The registry hands out a shared console, which is cleared here on the worker thread.
        ProcessLogConsole console = ProcessLogConsoleRegistry.getInstance().getConsole();
        console.clearConsole();
        // Showing the view must happen on the UI thread, and the job does not wait for it, so tool
        // output may be written before the view appears.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    IConsoleView consoleView = (IConsoleView) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                            .getActivePage().showView(IConsoleConstants.ID_CONSOLE_VIEW);
                    // The console is registered with the console manager so that the console view
                    // can display it.
                    ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[]{console});
                    consoleView.display(console);
                } catch (PartInitException e) {
                    e.printStackTrace();
                }
            }
        });
        return console;
    }
    
    /**
     * Writes the output and error streams of the active process to the console
     * @return the error stream content, or null if nothing could be read
     */
    private String  writeOutputLogsToConsole() {
        // Stays null when no process is active or when opening the streams fails; otherwise it
        // becomes the stderr text.
        String result = null;
        if (this.activeProcess != null) {
            try (IOConsoleOutputStream consoleStream = this.console.newOutputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(this.activeProcess.getInputStream()));
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(this.activeProcess.getErrorStream()))) {
                
                // Two threads drain stderr and stdout at the same time, so neither pipe fills up
                // and stalls the tool while the other is being read. Both threads write to one
                // console stream, so lines from the two streams can interleave.
                ConsoleWriterThread errorWriter = new ConsoleWriterThread(consoleStream, errorReader);
                errorWriter.start();
                ConsoleWriterThread outputWriter = new ConsoleWriterThread(consoleStream, reader);
                outputWriter.start();
                try {
                    // Both joins finish before the try-with-resources closes the readers and the
                    // console stream. If an interrupt arrives, it is ignored and the method moves
                    // on to the next join.
                    errorWriter.join();
                } catch (InterruptedException e) {}
                
                try {
                    outputWriter.join();
                } catch (InterruptedException e) {}
                // Only stderr is returned. Its lines are joined without separators, so "a" and "b"
                // become "ab".
                result = errorWriter.outputBuilder.toString();
            } catch (IOException e) {
                Activator.getDefault().logStatus(new Status(IStatus.WARNING, Activator.PLUGIN_ID, 
                        "Unable to write logs to console", e));
            }
        }
        return result;
    }
    
    private String getGeneratedBlueprintFileFromOutput(String output) {
        String generatedBlueprintFilePath = null;
        // Captures the text between the marker and the first CR or LF. For example, "...stored at:
        // /tmp/bp.json\n" yields "/tmp/bp.json" after trim. If the marker line has no line break
        // after it, nothing matches and the method returns null.
        Pattern pattern = Pattern.compile("Blueprint create successfully and stored at:(.*?)[\r\n]");
        Matcher matcher = pattern.matcher(output);
        if (matcher.find()) {
            generatedBlueprintFilePath = matcher.group(1).trim();
        }
        return generatedBlueprintFilePath;
    }
    
    /**
     * Copies the lines of a reader to the console and keeps them in a buffer.
     */
    private class ConsoleWriterThread extends Thread {
        private IOConsoleOutputStream consoleOutputStream;
        private BufferedReader reader;
        /**
         * Holds the lines this thread has read. It is read by the caller only after join, when the
         * thread has finished.
         */
        private StringBuilder outputBuilder;
        
        ConsoleWriterThread(IOConsoleOutputStream consoleOutputStream, BufferedReader reader) {
            this.consoleOutputStream = consoleOutputStream;
            this.reader = reader;
            this.outputBuilder = new StringBuilder();
        }
        
        @Override
        public void run() {
            String line = null;
            try {
                // Each line is written with CRLF and flushed right away, so the console shows
                // output as the tool produces it.
                while ((line = reader.readLine()) != null) {
                   this.consoleOutputStream.write(line);
                   outputBuilder.append(line);
                   this.consoleOutputStream.write("\r\n");
                   this.consoleOutputStream.flush();
               }
            } catch (IOException e) {
                Activator.getDefault().logStatus(new Status(IStatus.WARNING, Activator.PLUGIN_ID, 
                        "Unable to write logs to console", e));
            }
        }
    }
}
