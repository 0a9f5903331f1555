/*
 * Turns a newly generated project into a Java project when the generator properties choose Java
 * and Utils reports the language as supported. Otherwise it only logs a warning, or does nothing
 * for other languages. It appends the Java nature and then sets a raw classpath made of the
 * default JRE, every file under src/main/lib and four source folders, with target/classes as the
 * output folder. A second step reads that classpath back, adds the Macaw container entry and binds
 * a MacawClasspathContainer for the project, so createJavaProject must run before
 * addMacawSystemLibrary.
 */
package io.macaw.eclipse.plugin.project.handler;

import io.macaw.eclipse.core.project.handler.AbstractMacawProjectHandler;
import io.macaw.eclipse.core.project.handler.IMacawProjectHandler;
import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.runtime.containers.MacawClasspathContainer;
import io.macaw.eclipse.plugin.runtime.containers.MacawClasspathContainerHelper;
import io.macaw.eclipse.plugin.utils.GeneratorOptions;
import io.macaw.eclipse.plugin.utils.ProjectImplLanguage;
import io.macaw.eclipse.plugin.utils.Utils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enable Java nature on the new microservice project
 *
 */
public class JavaProjectHandler extends AbstractMacawProjectHandler implements IMacawProjectHandler {
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public void process(IProject project, Properties generatorProperties, IProgressMonitor monitor)
			throws CoreException {
		ProjectImplLanguage implLanguage = ProjectImplLanguage
				.fromValue(generatorProperties.getProperty(GeneratorOptions.PROJECT_IMPL_LANGUAGE.getKey()));
		// Only JAVA triggers any work; other languages return without logging.
		if (implLanguage == ProjectImplLanguage.JAVA) {
			if (Utils.validateProjectLanguageSupport(implLanguage)) {
				IJavaProject macawJavaProject = createJavaProject(project, monitor);
				addMacawSystemLibrary(macawJavaProject, monitor);
			}
			else {
				logger.warn(String.format("Handler (%s) skipped as requisite software (%s) is not installed",
						getName(), implLanguage.getBundle()));
			}
		}
	}

	private IJavaProject createJavaProject(IProject project, IProgressMonitor monitor) throws CoreException {
		logger.trace(String.format("Adding Java nature to project - %s", project.getName())); //$NON-NLS-1$

		// add java nature to the new eclipse project for the microservice
		IProjectDescription description = project.getDescription();
		// Example: natures {a, b} become {a, b, Java nature}; the new nature is appended after the
		// existing ones, which keep their order.
		String[] natures = description.getNatureIds();
		String[] newNatures = new String[natures.length + 1];
		System.arraycopy(natures, 0, newNatures, 0, natures.length);
		newNatures[natures.length] = JavaCore.NATURE_ID;
		description.setNatureIds(newNatures);
		// The description is saved before JavaCore.create, so the project already carries the Java
		// nature when it is wrapped.
		project.setDescription(description, monitor);

		// create an eclipse java project for the microservice
		final IJavaProject macawJavaProject = JavaCore.create(project);

		// Update the classpath entries
		final Set<IClasspathEntry> entries = new HashSet<IClasspathEntry>();

		// add default jre container
		IClasspathEntry defaultJRE = JavaRuntime.getDefaultJREContainerEntry();
		entries.add(defaultJRE);
		logger.debug(String.format("Adding default JRE ( %s ) to classpath for project ( %s )", defaultJRE.getPath(), project.getName())); //$NON-NLS-1$

		// add other libraries generated for the project
		final IFolder libFolder = project.getFolder("src/main/lib"); //$NON-NLS-1$
		logger.trace(String.format("Adding other libraries from project location - %s", libFolder.getFullPath())); //$NON-NLS-1$

		try {
			// Walks src/main/lib recursively and adds every regular file as a library, by its path
			// below the folder. If the folder does not exist, the walk fails with an IOException,
			// which is rethrown as a CoreException.
			final Path libPath = Paths.get(libFolder.getLocation().toOSString());
			Files.walkFileTree(libPath, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

					// Example: for the file libPath/ext/a.jar the relative name is ext/a.jar, and
					// the entry uses the workspace path of src/main/lib/ext/a.jar with no source
					// attachment.
					String libraryName = libPath.relativize(file).toString();
					IPath libraryPath = libFolder.getFile(libraryName).getFullPath();
					entries.add(JavaCore.newLibraryEntry(libraryPath, null, null));
					logger.trace(String.format("Adding library ( %s ) to project ( %s )", libraryPath, project.getName()));
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					String.format("Error while determining generated libraries for project - %s", project.getName()), e)); //$NON-NLS-1$
		}

		// add source folders
		entries.add(JavaCore.newSourceEntry(project.getFolder("src/main/java").getFullPath())); //$NON-NLS-1$
		entries.add(JavaCore.newSourceEntry(project.getFolder("src/main/resources").getFullPath())); //$NON-NLS-1$
		entries.add(JavaCore.newSourceEntry(project.getFolder("src/test/java").getFullPath())); //$NON-NLS-1$
		entries.add(JavaCore.newSourceEntry(project.getFolder("src/test/resources").getFullPath())); //$NON-NLS-1$

		// Replaces the whole raw classpath with the collected entries, so any classpath that
		// existed before is discarded.
		macawJavaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), monitor);
		macawJavaProject.setOutputLocation(project.getFolder("target/classes").getFullPath(), monitor); //$NON-NLS-1$

		return macawJavaProject;
	}

	/**
	 * Merges the current raw classpath with the Macaw container entry and writes it back, then
	 * binds a container built by MacawClasspathContainerHelper for this one project; any failure
	 * becomes a CoreException.
	 */
	private void addMacawSystemLibrary(final IJavaProject javaProject, final IProgressMonitor monitor)
			throws CoreException {
		logger.trace(String.format("Adding Macaw System Library to Java project - %s", javaProject.getProject().getName())); //$NON-NLS-1$

		try {
			Set<IClasspathEntry> classpathEntries = new HashSet<IClasspathEntry>();
			// Reading the raw classpath here picks up the entries that createJavaProject has just
			// set.
			classpathEntries.addAll(Arrays.asList(javaProject.getRawClasspath()));
			classpathEntries.add(MacawClasspathContainerHelper.getContainerEntry());
			javaProject.setRawClasspath(classpathEntries.toArray(new IClasspathEntry[0]), monitor);

			MacawClasspathContainer macawContainer = new MacawClasspathContainer(
					org.eclipse.core.runtime.Path.fromPortableString(MacawClasspathContainer.ID),
					MacawClasspathContainerHelper.getClassPathEntries(javaProject));
			// The binding uses the same ID path as the entry added above, which is how that entry
			// resolves to this container; no progress monitor is passed.
			JavaCore.setClasspathContainer(org.eclipse.core.runtime.Path.fromPortableString(MacawClasspathContainer.ID),
					new IJavaProject[] { javaProject }, new IClasspathContainer[] { macawContainer }, null);
		}
		catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Unable to add Macaw System Library to project : " + javaProject.getProject().getName(), e));  //$NON-NLS-1$
		}
	}
}
