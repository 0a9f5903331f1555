package io.macaw.eclipse.plugin.input;

import io.macaw.eclipse.plugin.utils.SourceModel;
import io.macaw.eclipse.plugin.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Factory to construct reference readers for different input models
 * 
 *
 */
public class InputSourceReaderFactory {

    /**
     * Returns the {@link IInputSourceReader}
     * 
     * @param inputSourceContents
     *            {@link String}
     * @param sourceModel
     *            {@link SourceModel}
     * @return {@link IInputSourceReader}
     * @throws FileNotFoundException
     */
    public static IInputSourceReader getReader(final String inputSourceContents, final SourceModel sourceModel) throws FileNotFoundException {
        // Every model other than JSON gets the YANG reader. A null sourceModel makes the switch
        // throw NullPointerException.
        switch (sourceModel) {
            case JSON:
                return new JsonInputReader(inputSourceContents);
            default:
                return new YangInputReader(inputSourceContents);
        }
    }

    /**
     * Returns the {@link IInputSourceReader}
     * 
     * @param inputSourceFile
     *            {@link File}
     * @param sourceModel
     *            {@link SourceModel}
     * @return {@link IInputSourceReader}
     * @throws IOException
     */
    public static IInputSourceReader getReader(final File inputSourceFile, final SourceModel sourceModel) throws MalformedURLException, IOException {
        // Reads the whole file into memory, then uses the string overload so both paths parse the
        // same way.
        final String fileContents = Utils.getFileContents(inputSourceFile.toURI().toURL());
        return getReader(fileContents, sourceModel);
    }
}
