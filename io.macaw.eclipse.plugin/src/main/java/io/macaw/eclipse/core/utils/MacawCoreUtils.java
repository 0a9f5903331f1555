package io.macaw.eclipse.core.utils;

import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.utils.MacawConstants;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public class MacawCoreUtils {

    /**
     * The metadata folder of a project, kept in the plug-in's state location rather than among the
     * project's own files: <state>/services/<project name>. Made when create is true.
     */
    public static IPath getProjectMetadataLocation(IProject project, boolean create) {
        IPath metadataLocation = Activator.getDefault().getStateLocation()
                .append(MacawConstants.STATE_SERVICE_LOCATION).append(project.getName());
        if (create) {
            metadataLocation.toFile().mkdirs();
        }
        return metadataLocation;
    }
}
