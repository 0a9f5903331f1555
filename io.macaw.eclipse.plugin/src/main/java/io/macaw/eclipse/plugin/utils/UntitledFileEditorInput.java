package io.macaw.eclipse.plugin.utils;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Editor input for a file that does not exist yet. The editor shows it under the given name and
 * opens it empty.
 */
public class UntitledFileEditorInput extends FileStoreEditorInput {

    private final String name;

    public UntitledFileEditorInput(IFileStore fileStore, String name) {
        super(fileStore);
        this.name = name;
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getToolTipText() {
        return name;
    }
}
