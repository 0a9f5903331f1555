package io.macaw.eclipse.plugin.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * A text field with a Browse... button beside it, which opens a file dialog (or a directory
 * dialog) and puts the chosen path into the field. Takes two columns of its parent's grid.
 */
public class FileChooser {

    private final Text text;

    public FileChooser(Composite parent, final boolean file, final String[] filterExtensions) {
        text = new Text(parent, SWT.BORDER);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button browseButton = new Button(parent, SWT.PUSH);
        browseButton.setText("Browse...");
        browseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                String selected;
                if (file) {
                    FileDialog dialog = new FileDialog(text.getShell(), SWT.OPEN);
                    if (filterExtensions != null) {
                        dialog.setFilterExtensions(filterExtensions);
                    }
                    selected = dialog.open();
                } else {
                    DirectoryDialog dialog = new DirectoryDialog(text.getShell());
                    dialog.setFilterPath(text.getText());
                    selected = dialog.open();
                }
                if (selected != null) {
                    text.setText(selected);
                }
            }
        });
    }

    public String getText() {
        return text.getText();
    }

    public Text getTextControl() {
        return text;
    }

    public void addModifyListener(ModifyListener listener) {
        text.addModifyListener(listener);
    }
}
