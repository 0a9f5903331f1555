/*
 * Drives the new-descriptor wizard with SWT events, then reads the text of the editor it opens and
 * parses it as JSON. The first page picks the first listed template and must show its description.
 * The attributes page must refuse a two-part version and keep Next disabled. Finish then opens an
 * untitled editor holding the filled-in service.
 */
package io.macaw.eclipse.plugin.tests;

import static io.macaw.eclipse.plugin.tests.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

/**
 * The Macaw Service Descriptor wizard, from a listed template to the untitled editor.
 */
public class DescriptorWizardTest {

    @Test
    public void templateDescriptorIsCheckedPreviewedAndOpenedInAnEditor() throws Exception {
        WizardDialog dialog = openNewWizard("io.macaw.eclipse.plugin.wizards.descriptor");
        Shell shell = dialog.getShell();
        try {
            click(button(shell, "Use an existing template descriptor"));
            Table templates = find(shell, Table.class).get(0);
            assertEquals("todo-list", templates.getItem(0).getText());
            templates.select(0);
            // Table.select raises no event by itself, so the Selection event is sent by hand for
            // the page to show the template's description.
            templates.notifyListeners(SWT.Selection, new Event());
            assertTrue(allText(shell).contains("A service that keeps a list of things to do"), allText(shell));
            click(button(shell, "Next >"));

            DialogPage attributes = (DialogPage) dialog.getCurrentPage();
            // The first three text fields are namespace, name and version, in that order, as the
            // checks on the editor text show.
            List<Text> fields = fields((Composite) attributes.getControl());
            fields.get(0).setText("io.example");
            fields.get(1).setText("my-todo");
            fields.get(2).setText("1.0");
            // '1.0' has only two parts, so the page shows the version-format error and keeps Next
            // disabled; '2.1.0' passes.
            assertTrue(attributes.getErrorMessage().startsWith("Version must conform to the format"));
            assertFalse(button(shell, "Next >").isEnabled());
            fields.get(2).setText("2.1.0");
            click(button(shell, "Next >"));
            click(button(shell, "Finish"));
        } finally {
            // Finish closes the wizard and leaves a null shell, so closing here only happens when
            // an assertion failed earlier.
            if (dialog.getShell() != null) {
                dialog.close();
            }
        }
        IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        assertEquals("Untitled", editor.getTitle());
        ITextEditor textEditor = (ITextEditor) editor;
        String text = textEditor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
        JsonObject service = Json.createReader(new StringReader(text)).readObject().getJsonObject("service");
        assertEquals("my-todo", service.getString("name"));
        assertEquals("io.example", service.getString("namespace"));
        assertEquals("2.1.0", service.getString("version"));
        // The description comes from the template itself and differs from the text shown in the
        // template list.
        assertEquals("Keeps a list of things to do", service.getString("description"));
        // Closed without saving so no untitled editor stays open for later tests.
        editor.getSite().getPage().closeEditor(editor, false);
    }
}
