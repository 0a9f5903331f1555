/*
 * Classpath container holding a fixed array of library entries for a Macaw project, described by
 * the name of the default Macaw SDK. The path and entries come from the constructor and are
 * returned as given. The SDK name is read once, at construction, so getDescription keeps the name
 * that was default at that moment.
 */
package io.macaw.eclipse.plugin.runtime.containers;

import io.macaw.eclipse.plugin.model.SdkInfo;
import io.macaw.eclipse.plugin.utils.SdkUtils;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;

public class MacawClasspathContainer implements IClasspathContainer {

	/**
	 * Used as the first segment of the container path, which MacawClasspathContainerHelper matches
	 * against.
	 */
	public static final String ID = "io.macaw.eclipse.plugin.runtime.containers.classpath.MACAW_CONTAINER";

	private IPath path;
	private IClasspathEntry[] classpathEntries;
	private String sdkName;

	public MacawClasspathContainer(final IPath path, final IClasspathEntry[] classpathEntries) {
		this.path = path;
		this.classpathEntries = classpathEntries;
		initialize();
	}

	private void initialize() {
		final SdkInfo sdkInfo = SdkUtils.getDefaultMacawSdk();
		sdkName = sdkInfo.getName();
	}

	@Override
	public IClasspathEntry[] getClasspathEntries() {
		return classpathEntries;
	}

	@Override
	public String getDescription() {
		return ("Macaw System Library [" + sdkName + "]");
	}

	@Override
	public int getKind() {
		// K_APPLICATION marks these jars as application libraries rather than a system or default
		// JRE library.
		return IClasspathContainer.K_APPLICATION;
	}

	@Override
	public IPath getPath() {
		return path;
	}

}
