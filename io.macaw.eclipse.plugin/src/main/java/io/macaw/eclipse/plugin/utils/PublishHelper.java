/*
 * Prepares runs of the publish tool shipped in an SDK, found under tools/macaw-publish-tools in
 * the SDK location. createUserPublishProperties copies the tool's global settings into a temporary
 * file, adds the user's repository section, and records that file's path on the publish info.
 * createPublishCommandLauncher provides the process setup and buildPublishCommandExecutable the
 * argument list for a run. An instance keeps only the SDK home and the tool path derived from it.
 */
package io.macaw.eclipse.plugin.utils;

import io.macaw.eclipse.core.utils.MacawCoreUtils;
import io.macaw.eclipse.plugin.model.SdkInfo;
import io.macaw.eclipse.plugin.model.ServicePublishInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishHelper {

    private static final String PROJECT_BLUEPRINT_FOLDER = "macaw-service-blueprints";

    public static IPath getProjectBlueprintLocation(IProject project) {
        return MacawCoreUtils.getProjectMetadataLocation(project, true).append(PROJECT_BLUEPRINT_FOLDER);
    }

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private String macawSdkHome;
    private IPath macawPublishPath;

    public PublishHelper(SdkInfo sdk) {
        this.macawSdkHome = sdk.getLocation();
        // For an SDK at /opt/sdk this path is /opt/sdk/tools/macaw-publish-tools.
        this.macawPublishPath = Path.fromOSString(macawSdkHome)
                                        .append("tools")
                                        .append("macaw-publish-tools");
    }

    /**
     * Passes the SDK and services homes to the child process and runs it from the tool's bin
     * folder. If no services home is set anywhere, none is passed.
     */
    public ProcessBuilder createPublishCommandLauncher() throws IOException {
        String macawServicesHome = EnvironmentHelper.getMacawServiceHomeProperty();
        ProcessBuilder launcher = new ProcessBuilder();
        IPath publisherBinPath = macawPublishPath.append("bin");
        // The environment map starts as a copy of this process's environment and rejects null
        // values, so the SDK location must be set.
        launcher.environment().put(MacawConstants.ENV_MACAW_SDK_HOME, macawSdkHome);
        if (macawServicesHome != null) {
            launcher.environment().put(MacawConstants.ENV_MACAW_SERVICES_HOME, macawServicesHome);
        }
        launcher.directory(publisherBinPath.toFile());
        return launcher;
    }

    public List<String> buildPublishCommandExecutable(ServicePublishInfo publishInfo) {
        IPath publisherBinPath = macawPublishPath.append("bin");
        List<String> commands = new ArrayList<>();
        IPath publishScriptPath = null;
        // Add executable python script
        commands.add("python");
        publishScriptPath = publisherBinPath.append("macawpublish");
        // For a repository named dev the command is python
        // <sdk>/tools/macaw-publish-tools/bin/macawpublish --repo dev, and python is resolved from
        // the path.
        commands.add(publishScriptPath.toString());
        commands.add("--repo");
        commands.add(publishInfo.getRepositoryInfo().getName());
        return commands;
    }

    public void createUserPublishProperties(ServicePublishInfo publishInfo) throws IOException {
        // A fresh reader on each call keeps lines read by earlier calls out of the new file.
        MacawPublishFileReader macawPublishProp = new MacawPublishFileReader();
        IPath macawPublishGlobalsPath = macawPublishPath.append("macawpublish.globals");
        if (!macawPublishGlobalsPath.toFile().exists()) {
            // The globals file is required; without it nothing is written and publishInfo is left
            // unchanged.
            throw new IOException("Global properties for Macaw publish not found");
        }
        macawPublishProp.load(macawPublishGlobalsPath.toString());
        // Each call creates a new temporary file named macawpublish_<random>.globals, which is not
        // deleted here.
        String macawPublishFilePath = Files.createTempFile("macawpublish_", 
                                                    ".globals").toFile().getPath();
        macawPublishProp.store(publishInfo.getRepositoryInfo(), macawPublishFilePath);
        publishInfo.setMacawPublishFilePath(macawPublishFilePath);
        logger.debug(String.format("Stored publish properties in file - %s", macawPublishFilePath));
    }

    public IPath getMacawPublishPath() {
        return macawPublishPath;
    }
    
}
