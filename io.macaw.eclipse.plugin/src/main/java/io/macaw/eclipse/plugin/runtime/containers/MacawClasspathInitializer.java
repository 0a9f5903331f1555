/*
 * JDT calls initialize to resolve the Macaw container for a project. For a path carrying the Macaw
 * ID on a Macaw project, it fetches any container already set and turns it into a
 * MacawClasspathContainer. It reuses an existing one, builds a new one from the helper's jar list,
 * or copies another container's path and entries. The result is registered for that project alone.
 * Other paths or projects are ignored. A failed lookup is logged and ends the call quietly, while
 * a failure while building or setting is logged and rethrown as a CoreException.
 */
package io.macaw.eclipse.plugin.runtime.containers;

import io.macaw.eclipse.plugin.Activator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Macaw classpath container initializer
 *
 */
public class MacawClasspathInitializer extends ClasspathContainerInitializer {

	// Logger

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public void initialize(final IPath containerPath, final IJavaProject macawProject) throws CoreException {
		if (MacawClasspathContainerHelper.isMacawClasspathContainer(containerPath)
				&& MacawClasspathContainerHelper.isMacawProject(macawProject)) {
			logger.trace("Adding Macaw library to project - " + macawProject.getProject().getName());
			IClasspathContainer container = null;
			try {
				container = JavaCore.getClasspathContainer(containerPath, macawProject);
			} catch (JavaModelException e) {
				logger.error(String.format("Unable to retrieve container - %s", containerPath), e);
				return;
			}
			try {
				MacawClasspathContainer macawContainer = null;
				if (container instanceof MacawClasspathContainer) {
					macawContainer = (MacawClasspathContainer) container;
				} else if (container == null) {
					// null means no container has been set yet, so the entries are built from the
					// jars found on disk.
					macawContainer =
							new MacawClasspathContainer(containerPath,
									MacawClasspathContainerHelper.getClassPathEntries(macawProject));
				} else {
					// A container of another class keeps its own path and entries but gains the
					// Macaw description and kind.
					macawContainer =
							new MacawClasspathContainer(container.getPath(), container
									.getClasspathEntries());
				}
				// The arrays pair each project with its container by index; the null monitor
				// reports no progress.
				JavaCore.setClasspathContainer(containerPath, new IJavaProject[] { macawProject },
						new IClasspathContainer[] { macawContainer }, null);
				logger.trace("Successfully added Macaw library to project - " + macawProject.getProject().getName());
			} catch (Exception e) {
				logger.error("Failed to add Macaw library to project - " + macawProject.getProject().getName(), e);
				IStatus status =
						new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0,
								"Unable to set container for " + containerPath.toString(), e);
				throw new CoreException(status);
			}
		}

	}
}
