/*
 * Stand-in for the PyDev plug-in (not served by any registry these machines reach), written from
 * what the Macaw Python project handler calls. It is not PyDev.
 */
package org.python.pydev.plugin;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class PyStructureConfigHelpers {

    /**
     * Makes a workspace path relative to the project's path, e.g. "/svc" and "/svc/src/main/py"
     * give "src/main/py". A path outside the project is returned as given.
     */
    public static String convertToProjectRelativePath(String projectPath, String absolutePath) {
        IPath project = new Path(projectPath);
        IPath path = new Path(absolutePath);
        if (project.isPrefixOf(path)) {
            return path.makeRelativeTo(project).toString();
        }
        return absolutePath;
    }
}
