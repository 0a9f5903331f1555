/*
 * Opens the plug-in's preference pages in a non-blocking dialog, drives them through their
 * widgets, and checks the error messages the pages show. It also checks what lands in the
 * preference store and in the JSON files of the file store. The dialog field is shared by open,
 * applyAndClose and the close run after each test, so a test that fails with the dialog open still
 * closes it. The first test restarts the bundle to see the stored log level taken up at start. The
 * others delete a store file first so each page starts without stored entries.
 */
package io.macaw.eclipse.plugin.tests;

import static io.macaw.eclipse.plugin.tests.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.macaw.eclipse.plugin.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The Macaw, SDK and Publish preference pages in the preference dialog.
 */
public class PreferencesTest {

    /**
     * Set by open, read by applyAndClose and close; holds only the last dialog opened in a test.
     */
    private PreferenceDialog dialog;

    private PreferencePage open(String pageId) {
        dialog = PreferencesUtil.createPreferenceDialogOn(workbenchShell(), pageId, null, null);
        // Without blocking, open returns at once, so the test can drive the widgets while the
        // dialog is showing.
        dialog.setBlockOnOpen(false);
        dialog.open();
        // The page asked for by id is the selected one, so its control holds the widgets to drive.
        return (PreferencePage) dialog.getSelectedPage();
    }

    private boolean applyAndClose() {
        click(button(dialog.getShell(), "Apply and Close"));
        // A page that refuses its values keeps the dialog open; true means the values were
        // accepted and the dialog closed, leaving a null shell.
        return dialog.getShell() == null;
    }

    @AfterEach
    public void close() {
        // Only a dialog still open is closed; one closed by Apply and Close already has a null
        // shell.
        if (dialog != null && dialog.getShell() != null) {
            dialog.close();
        }
    }

    @Test
    public void macawPageRefusesJreAndMissingFolderThenStoresValuesAndAppliesLogLevel(@TempDir Path temp) throws Exception {
        // A folder holding only a bin/java file, which the page must reject as not being a
        // development kit.
        Path jre = Files.createDirectories(temp.resolve("jre/bin"));
        Files.createFile(jre.resolve("java"));
        PreferencePage page = open("io.macaw.eclipse.plugin.preferences.macaw");
        List<Text> fields = fields((Composite) page.getControl());
        // Debug is picked before the refused attempts, so it is still set when the values are
        // finally accepted.
        select(find((Composite) page.getControl(), Combo.class).get(0), "Debug");

        fields.get(0).setText(temp.resolve("jre").toString());
        fields.get(1).setText(temp.toString());
        assertFalse(applyAndClose());
        assertTrue(page.getErrorMessage().contains("does not point to a Java development kit"), page.getErrorMessage());

        // Each refusal names one field: first the JDK folder, then, once a real JDK is given, the
        // services folder that does not exist.
        fields.get(0).setText(jdkHome());
        fields.get(1).setText(temp.resolve("missing").toString());
        assertFalse(applyAndClose());
        assertTrue(page.getErrorMessage().contains("does not point to an existing location"), page.getErrorMessage());

        fields.get(1).setText(temp.toString());
        assertTrue(applyAndClose());
        IPreferenceStore store = Utils.getPreferenceStore();
        // The store keeps the level name in upper case, while the combo shows 'Debug'; the two
        // timeouts were never touched, so 2 and 15 are the values the page stores as they are.
        assertEquals(jdkHome(), store.getString("JDK_HOME"));
        assertEquals(temp.toString(), store.getString("MACAW_SERVICES_HOME"));
        assertEquals("DEBUG", store.getString("LOG_LEVEL"));
        assertEquals(2, store.getInt("macaw.project.create.timeout"));
        assertEquals(15, store.getInt("macaw.project.publish.timeout"));
        // Applying also sets the io.macaw.eclipse logger, with DEBUG mapped to java.util.logging
        // FINE.
        assertEquals(Level.FINE, Logger.getLogger("io.macaw.eclipse").getLevel());

        // The stored level holds from the plug-in's start on.
        Logger.getLogger("io.macaw.eclipse").setLevel(Level.INFO);
        Bundle bundle = FrameworkUtil.getBundle(Utils.class);
        // Stopping and starting the bundle runs its start-up again, which must replace the INFO
        // set by hand with the stored level.
        bundle.stop();
        bundle.start();
        assertEquals(Level.FINE, Logger.getLogger("io.macaw.eclipse").getLevel());
    }

    /**
     * Adds one SDK with the Add... button: the callback for the SDK dialog fills in name and
     * location and presses OK. It is set up before the click because the click is what opens that
     * dialog.
     */
    private void addSdk(Composite page, String name, String location) {
        whenShellOpens("Macaw SDK", shell -> {
            fields(shell).get(0).setText(name);
            fields(shell).get(1).setText(location);
            click(button(shell, "OK"));
        });
        click(button(page, "Add..."));
        checkDialogs();
    }

    @Test
    public void sdkPageAddsEditsRemovesAndRefuses(@TempDir Path notAnSdk) throws Exception {
        configureMacaw();
        // With the SDK list removed the page starts empty, so the first SDK added must become the
        // checked default.
        Files.delete(storeFile("macaw-sdk-installs.json"));
        PreferencePage page = open("io.macaw.eclipse.plugin.preferences.sdk");
        Composite control = (Composite) page.getControl();
        Table table = find(control, Table.class).get(0);

        addSdk(control, "first", SDK_HOME);
        // Column 1 shows the version, 1.0.0 for the SDK at SDK_HOME.
        assertEquals("1.0.0", table.getItem(0).getText(1));
        assertTrue(table.getItem(0).getChecked());

        addSdk(control, "first", SDK_HOME);
        // A second SDK with a name already used is refused with this message.
        assertEquals("An SDK with name first already exists!", page.getErrorMessage());

        addSdk(control, "broken", notAnSdk.toString());
        assertEquals("Location invalid for SDK - broken", page.getErrorMessage());
        // The row order after adding 'broken' is not relied on, so the row to remove is chosen by
        // its text.
        table.select(table.getItem(0).getText().equals("broken") ? 0 : 1);
        // The confirmation answer is set up before Remove... is clicked, since the click opens it.
        answerNextDialog("Remove Macaw SDK");
        click(button(control, "Remove..."));
        // One row left shows the broken SDK was listed in spite of its error and Remove took it
        // out.
        assertEquals(1, table.getItemCount());

        TableItem first = table.getItem(0);
        check(first, false);
        // Unchecking the only SDK leaves no default, which the page reports; checking it again
        // lets Apply succeed later.
        assertEquals("You must select a default Macaw SDK for the workspace", page.getErrorMessage());
        check(first, true);

        table.select(0);
        whenShellOpens("Macaw SDK", shell -> {
            fields(shell).get(0).setText("renamed");
            click(button(shell, "OK"));
        });
        click(button(control, "Edit..."));
        checkDialogs();

        // Edit with no row selected opens no dialog.
        table.deselectAll();
        int answered = answeredDialogs.size();
        // If Edit... opened a dialog anyway, this callback would run; the count of answered
        // dialogs must not change.
        whenShellOpens("Add a new Macaw SDK installation", shell -> shell.close());
        click(button(control, "Edit..."));
        assertEquals(answered, answeredDialogs.size());
        assertTrue(applyAndClose());

        // The file holds a JSON array; its one entry has the edited name, while location, version
        // and default flag stay as before.
        JsonObject stored = Json.createReader(Files.newBufferedReader(storeFile("macaw-sdk-installs.json"))).readArray().getJsonObject(0);
        assertEquals("renamed", stored.getString("name"));
        assertEquals(SDK_HOME, stored.getString("location"));
        assertEquals("1.0.0", stored.getString("version"));
        assertTrue(stored.getBoolean("defaultSelection"));
    }

    @Test
    public void publishPageAddsRepositoryFromSdkTemplateAndNeedsAnSdk() throws Exception {
        configureMacaw();
        // deleteIfExists, unlike the SDK test, since this file may not be there yet.
        Files.deleteIfExists(storeFile("macaw-repos.json"));
        PreferencePage page = open("io.macaw.eclipse.plugin.preferences.publish");
        Composite control = (Composite) page.getControl();
        whenShellOpens("Macaw Publish Server", shell -> {
            // The add dialog opens filled from the SDK's template, so the first field starts as
            // 'dev' before being renamed.
            assertEquals("dev", fields(shell).get(0).getText());
            fields(shell).get(0).setText("team");
            click(button(shell, "OK"));
        });
        click(button(control, "Add..."));
        checkDialogs();
        Table table = find(control, Table.class).get(0);
        assertEquals("team", table.getItem(0).getText());
        // The first repository added is checked as the default.
        assertTrue(table.getItem(0).getChecked());

        // A second repository from the same template leaves the first one's settings alone.
        whenShellOpens("Macaw Publish Server", shell -> {
            fields(shell).get(0).setText("qa-team");
            // The combo picks the repository name 'qa' and field 2 takes the token, as the stored
            // second entry shows.
            select(find(shell, Combo.class).get(0), "qa");
            fields(shell).get(2).setText("qa-token-77");
            // Nested callback for the label prompt, set up before its button is clicked inside the
            // outer dialog.
            whenShellOpens("New tag label", input -> {
                fields(input).get(0).setText("rc1");
                click(button(input, "OK"));
            });
            // The first button beside the tag label table asks for a new label, so 'rc1' is added
            // after the template's two.
            click(find(find(shell, Table.class).get(0).getParent(), Button.class).get(0));
            click(button(shell, "OK"));
        });
        click(button(control, "Add..."));
        checkDialogs();
        assertTrue(applyAndClose());

        JsonArray repos = Json.createReader(Files.newBufferedReader(storeFile("macaw-repos.json"))).readArray();
        JsonObject stored = repos.getJsonObject(0);
        assertEquals("team", stored.getString("name"));
        // None of the second entry's edits reach the first: repository name, endpoint, token,
        // labels, default label and port stay as the template gave them.
        assertEquals("dev", stored.getJsonObject("mdr").getString("repositoryName"));
        assertEquals("http://localhost:8080/mdr", stored.getJsonObject("mdr").getString("endpointURL"));
        assertEquals("stand-in-dev-token", stored.getJsonObject("mdr").getString("token"));
        assertEquals("[\"latest\",\"stable\"]", stored.getJsonObject("mdr").getJsonArray("allowedTagLabels").toString());
        assertEquals("latest", stored.getJsonObject("mdr").getString("tagLabelDefault"));
        assertEquals("5000", stored.getJsonObject("docker").getString("port"));
        JsonObject second = repos.getJsonObject(1).getJsonObject("mdr");
        // The second entry keeps the template's two labels and adds 'rc1' at the end.
        assertEquals(List.of("qa", "qa-token-77", "[\"latest\",\"stable\",\"rc1\"]"), List.of(second.getString("repositoryName"),
                second.getString("token"), second.getJsonArray("allowedTagLabels").toString()));
        // loadRepositories reads the same file back into model objects in the same order.
        assertEquals("team", Utils.loadRepositories().get(0).getName());

        Files.delete(storeFile("macaw-sdk-installs.json"));
        page = open("io.macaw.eclipse.plugin.preferences.publish");
        // With the SDK list gone, the publish page shows this error as soon as it opens.
        assertEquals("No SDK location defined", page.getErrorMessage());
        // OK without an SDK keeps the stored repositories.
        assertTrue(applyAndClose());
        // The whole file is compared with what was read earlier, so Apply without an SDK must
        // leave its content as it was.
        assertEquals(repos, Json.createReader(Files.newBufferedReader(storeFile("macaw-repos.json"))).readArray());
    }
}
