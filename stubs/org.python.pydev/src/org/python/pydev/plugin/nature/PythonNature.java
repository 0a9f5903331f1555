/*
 * Stand-in for the PyDev plug-in (not served by any registry these machines reach), written from
 * what the Macaw Python project handler calls. It is not PyDev: it gives a project the Python
 * nature and records the Python settings it is handed as persistent project properties.
 */
package org.python.pydev.plugin.nature;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;

public class PythonNature implements IProjectNature {

    public static final String PYTHON_NATURE_ID = "org.python.pydev.pythonNature";
    public static final QualifiedName PYTHON_VERSION = new QualifiedName("org.python.pydev", "version");
    public static final QualifiedName PYTHON_INTERPRETER = new QualifiedName("org.python.pydev", "interpreter");
    public static final QualifiedName PROJECT_SOURCE_PATH = new QualifiedName("org.python.pydev", "projectSourcePath");
    public static final QualifiedName EXTERNAL_SOURCE_PATH = new QualifiedName("org.python.pydev", "externalSourcePath");

    private IProject project;

    /**
     * Adds the Python nature to the project, if it lacks it, and records the version, interpreter
     * and source paths. Null values are not recorded.
     */
    public static void addNature(IProject project, IProgressMonitor monitor, String version, String projectPythonpath,
            String externalProjectPythonpath, String projectInterpreter, Map<String, String> variableSubstitution)
            throws CoreException {
        IProjectDescription description = project.getDescription();
        if (!description.hasNature(PYTHON_NATURE_ID)) {
            String[] natures = description.getNatureIds();
            String[] newNatures = new String[natures.length + 1];
            System.arraycopy(natures, 0, newNatures, 0, natures.length);
            newNatures[natures.length] = PYTHON_NATURE_ID;
            description.setNatureIds(newNatures);
            project.setDescription(description, monitor);
        }
        project.setPersistentProperty(PYTHON_VERSION, version);
        project.setPersistentProperty(PYTHON_INTERPRETER, projectInterpreter);
        project.setPersistentProperty(PROJECT_SOURCE_PATH, projectPythonpath);
        project.setPersistentProperty(EXTERNAL_SOURCE_PATH, externalProjectPythonpath);
    }

    @Override
    public void configure() throws CoreException {
    }

    @Override
    public void deconfigure() throws CoreException {
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public void setProject(IProject project) {
        this.project = project;
    }
}
