package io.macaw.eclipse.plugin;

/**
 * Defines the constants for all images used in the plug-in. Each value must equal an icon file
 * name in /icons without its extension.
 */
public class ImageConstants {
    // Icons
    public static final String ICON_REQUIRED = "asterisk";
    public static final String ICON_INFO = "info";

    // Images (Consistent with the images in /icons folder)
    public static final String IMAGE_MACAW_BIG = "macaw_64x64"; //$NON-NLS-1$

}
