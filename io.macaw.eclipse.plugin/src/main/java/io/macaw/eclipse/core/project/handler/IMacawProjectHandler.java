package io.macaw.eclipse.core.project.handler;

import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A step run on a newly generated Macaw project, registered through the
 * io.macaw.eclipse.core.projectHandlers extension point.
 */
public interface IMacawProjectHandler {

    public void setName(String name);

    public String getName();

    /**
     * @param project the imported project
     * @param generatorProperties the properties the project was generated with
     * @param monitor progress monitor
     * @throws CoreException
     */
    public void process(IProject project, Properties generatorProperties, IProgressMonitor monitor)
            throws CoreException;
}
