/*
 * Before each test, opens RepositoryDialog without blocking, pre-filled from the SDK's publish
 * globals, and keeps its shell and editable text fields. After each test, closes the dialog if OK
 * has not already closed it. Fields are indexed in creation order, as the comment in the first
 * test lists them.
 */
package io.macaw.eclipse.plugin.tests;

import static io.macaw.eclipse.plugin.tests.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.macaw.eclipse.plugin.ui.dialogs.RepositoryDialog;
import io.macaw.eclipse.plugin.utils.Utils;

import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Validate and the repository dialog's refusals: the dialog pre-filled from the stand-in SDK's
 * publish globals, as the Publish page's Add... opens it.
 */
public class RepositoryDialogTest {

    private RepositoryDialog dialog;
    private Shell shell;
    private List<Text> fields;

    @BeforeEach
    public void open() throws Exception {
        configureMacaw();
        dialog = new RepositoryDialog(Utils.loadTemplateFromPublishGlobalsFile(), workbenchShell());
        // Without blocking, open returns at once and the test drives the shell from this thread.
        dialog.setBlockOnOpen(false);
        dialog.open();
        shell = dialog.getShell();
        fields = fields(shell);
    }

    @AfterEach
    public void close() {
        // A JFace window's shell is null once closed, so only a dialog still open is closed here.
        if (dialog.getShell() != null) {
            dialog.close();
        }
    }

    /** Sets the field, presses OK, checks the message and that the dialog stayed open, restores. */
    private void refused(int field, String value, String message) {
        // Restores the old value afterwards, so each later refusal fails only because of its own
        // field.
        String old = fields.get(field).getText();
        fields.get(field).setText(value);
        click(button(shell, "OK"));
        assertNotNull(dialog.getShell(), message);
        assertTrue(allText(shell).contains(message), allText(shell));
        fields.get(field).setText(old);
    }

    @Test
    public void refusesBadSettingsWithTheirMessages() {
        // alias, endpoint, token, docker host, port, user, password, email, build server, user,
        // key file, passphrase, password
        refused(1, "ftp://localhost/mdr", "MDR endpoint URI is not a http/https scheme");
        refused(3, "bad host!", "Invalid Docker host value");
        refused(4, "70000", "Invalid Docker port value");
        // Filling the build server and user makes the key file field subject to validation; they
        // are cleared afterwards so later checks are unaffected.
        fields.get(8).setText("localhost");
        fields.get(9).setText("builder");
        refused(10, "/no/such/key", "The specified key file does not exist or is invalid");
        fields.get(8).setText("");
        fields.get(9).setText("");

        Table labels = find(shell, Table.class).get(0);
        // Unchecking every checked tag label leaves no default. check fires the selection event,
        // so the message appears without pressing OK.
        for (TableItem label : labels.getItems()) {
            if (label.getChecked()) {
                check(label, false);
            }
        }
        assertTrue(allText(shell).contains("A default tag label must be specified"), allText(shell));
    }

    @Test
    public void validateRunsTheSdkVerifyAndShowsItsVerdict() {
        // Verifying needs no Macaw Services Home.
        Utils.getPreferenceStore().setValue("MACAW_SERVICES_HOME", "");
        answerNextDialog("settings for repository - dev");
        click(button(shell, "Validate..."));
        assertTrue(lastDialog().contains("Successfully verified settings for repository - dev"), lastDialog());

        // The value keeps the http scheme but has no host; the verification run reports it as not
        // an http or https URL with a host.
        fields.get(1).setText("http:no-host");
        answerNextDialog("Verify Repository Settings");
        click(button(shell, "Validate..."));
        assertTrue(lastDialog().contains("Unable to verify settings for repository - dev"), lastDialog());
        assertTrue(lastDialog().contains("is not an http or https URL with a host"), lastDialog());
    }
}
