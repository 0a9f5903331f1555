package io.macaw.eclipse.plugin.input;

import java.io.IOException;

/**
 * Interface that needed to be implemented for all different input source
 * readers
 *
 */
public interface IInputSourceReader {

    /**
     * Returns the module prefix
     * @return {@link String}
     * @throws IOException
     */
    public String getModulePrefix() throws IOException;

    /**
     * Returns the module description
     * @return {@link String}
     * @throws IOException
     */
    public String getDescription() throws IOException;

    /**
     * Returns the module version
     * @return {@link String}
     * @throws IOException
     */
    public String getVersion() throws IOException;

    /**
     * Returns the module namespace
     * @return {@link String}
     * @throws IOException
     */
    public String getNamespace() throws IOException;
}
