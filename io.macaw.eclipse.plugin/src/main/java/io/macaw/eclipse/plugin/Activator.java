package io.macaw.eclipse.plugin;

import io.macaw.eclipse.core.preferences.PreferenceConstants;
import io.macaw.eclipse.core.utils.LoggingUtils;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {
    private Logger logger = LoggerFactory.getLogger(getClass());

    // The plug-in ID
    public static final String PLUGIN_ID = "io.macaw.eclipse.plugin";

    // The shared instance
    private static Activator plugin;

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(final BundleContext context) throws Exception {
        // super.start must run first so the bundle is active before the shared instance is
        // published and the file store is made.
        super.start(context);
        // Set before initialize so anything reached from it can already use getDefault.
        plugin = this;
        initialize();
    }

    /*
     * Initialize the Plugin.
     */
    private void initialize() {
        // Create the store to hold the files for reference.
        final File fileStore = PreferenceConstants.getPreferenceFileStorePath().toFile();
        // mkdir creates only the last directory of the path, so its parent must already exist.
        if (!fileStore.exists()) {
            fileStore.mkdir();
        }
        LoggingUtils.setLogLevel(getPreferenceStore().getString("LOG_LEVEL"));
    }

    /**
     * Only the top level of icons is scanned. Keys are file names without extension, e.g.
     * icons/info.png is stored as "info", which is what ImageConstants relies on.
     */
    @Override
    protected void initializeImageRegistry(final ImageRegistry reg) {
        final Enumeration<URL> iconPaths = this.getBundle().findEntries("icons", "*", false);
        URL iconUrl = null;
        while (iconPaths.hasMoreElements()) {
            iconUrl = iconPaths.nextElement();
            final IPath iconPath = new Path(iconUrl.getPath());
            final ImageDescriptor imgDescriptor = ImageDescriptor.createFromURL(iconUrl);
            // Two icons that differ only by extension map to the same key.
            reg.put(iconPath.removeFileExtension().lastSegment(), imgDescriptor);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(final BundleContext context) throws Exception {
        // Cleared before super.stop so getDefault returns null while the bundle shuts down.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     * @return the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }

    /**
     * Returns the image descriptor for the given image ID.
     * @param imageKey
     * @return {@link ImageDescriptor}
     */
    public ImageDescriptor getImageDescriptor(final String imageKey) {
        // Returns null when no icon with that key was registered.
        return getImageRegistry().getDescriptor(imageKey);
    }

    /**
     * Returns the image for the given image ID.
     * @param imageKey
     * @return {@link Image}
     */
    public Image getImage(final String imageKey) {
        return getImageRegistry().get(imageKey);
    }

    /**
     * Utility method to log status messages
     * @param status
     */
    public void logStatus(final IStatus status) {
        getLog().log(status);
        // Every status goes to the platform log. Only INFO, WARNING and ERROR are also sent to
        // SLF4J; OK and CANCEL are not.
        switch (status.getSeverity()) {
            case IStatus.INFO:
                this.logger.info(status.getMessage());
                break;
            case IStatus.WARNING:
                this.logger.warn(status.getMessage());
                break;
            case IStatus.ERROR:
                this.logger.error(status.getMessage());
                break;
        }
    }

    /**
     * Utility method to log information or error messages
     * @param severity
     * @param message
     */
    public void logMessage(final int severity, final String message) {
        logStatus(new Status(severity, PLUGIN_ID, message));
    }

    /**
     * Utility method to log exception messages
     * @param message
     * @param e
     */
    public void logErrorMessage(final String message, final Exception e) {
        // With no exception, both logs get the message alone.
        if (e == null) {
            getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message));
            this.logger.error(message);
        } else {
            getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
            this.logger.error(message, e);
        }
    }
}
