/*
 * Static helpers used by the classpath initializer: recognising the Macaw container path and Macaw
 * projects, creating the container's classpath entry, and building its library list. The libraries
 * are looked up in tools/eclipse/lib under the directory that contains the project's location on
 * disk. Each listed jar is added only if it exists. A missing jar or folder is only logged, so the
 * returned array can be empty but is not null.
 */
package io.macaw.eclipse.plugin.runtime.containers;

import io.macaw.eclipse.core.project.MacawProjectNature;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Macaw classpath container helper
 *
 */
public class MacawClasspathContainerHelper {

	/*
	 * Logger
	 */
	private final static Logger logger = LoggerFactory.getLogger(MacawClasspathContainer.class);

	public static boolean isMacawClasspathContainer(final IPath containerPath) {
		// Only the first segment is compared, so any container path that starts with the ID
		// matches.
		return containerPath.segment(0).equals(MacawClasspathContainer.ID);
	}

	public static boolean isMacawProject(final IJavaProject javaProject) {
		try {
			// getNature returns null when the nature is absent, which makes instanceof false.
			return javaProject.getProject().getNature("io.macaw.eclipse.plugin.macawProjectNature") instanceof MacawProjectNature;
		} catch (final CoreException e) {
			// When the nature cannot be read, the project is treated as a Macaw project.
			return true;
		}
	}

	public static IClasspathEntry getContainerEntry() {
		return JavaCore.newContainerEntry(Path.fromPortableString(MacawClasspathContainer.ID));
	}

	public static IClasspathEntry[] getClassPathEntries(final IJavaProject macawProject) {
		final List<IClasspathEntry> cpEntries = new ArrayList<IClasspathEntry>();

		final IPath projectPath = macawProject.getProject().getLocation();
		// Uses the project's parent directory. A project at /work/svc/myproj resolves the
		// libraries from /work/svc/tools/eclipse/lib.
		final IPath serviceArtifactsPath = Path.fromOSString(projectPath.toFile().getParentFile().getAbsolutePath());
		final IPath toolsEclipseLibPath = serviceArtifactsPath.append("tools").append("eclipse").append("lib");
		if (toolsEclipseLibPath.toFile().exists()) {
			addClassPathEntry(toolsEclipseLibPath.append("macaw-service-api.jar"), cpEntries);
			addClassPathEntry(toolsEclipseLibPath.append("macaw-service-client.jar"), cpEntries);
			addClassPathEntry(toolsEclipseLibPath.append("javax.inject.jar"), cpEntries);
			addClassPathEntry(toolsEclipseLibPath.append("slf4j-api.jar"), cpEntries);
		} else {
			logger.error(String.format("Path to Macaw System Library does not exist - %s", toolsEclipseLibPath));
		}

		return cpEntries.toArray(new IClasspathEntry[0]);
	}

	private static void addClassPathEntry(final IPath serviceLibPath, final List<IClasspathEntry> cpEntries) {
		if (serviceLibPath.toFile().exists()) {
			// Added with no source attachment and not exported to dependent projects.
			cpEntries.add(JavaCore.newLibraryEntry(serviceLibPath, null, null, false));
		} else {
			logger.error(String.format("Macaw System Library component does not exist at path - %s", serviceLibPath));
		}
	}
}
