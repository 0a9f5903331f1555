package io.macaw.eclipse.plugin.tests;

import io.macaw.eclipse.core.preferences.PreferenceConstants;
import io.macaw.eclipse.plugin.model.SdkInfo;
import io.macaw.eclipse.plugin.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.json.Json;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

/**
 * Drives the workbench as a user would: fills widgets, presses buttons, answers the modal dialogs
 * the plug-in opens, and sets up the Macaw preferences the tests start from.
 */
public class TestSupport {

    public static final String SDK_HOME = new File(System.getProperty("macaw.sdk.home")).getAbsolutePath();

    /** Texts of the modal dialogs answered by {@link #whenShellOpens}, in order. */
    public static final List<String> answeredDialogs = new ArrayList<>();

    private static final int MODAL = SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL;

    /** What went wrong while answering a modal dialog, which then was closed. */
    private static Throwable dialogFailure;

    public static Display display() {
        return PlatformUI.getWorkbench().getDisplay();
    }

    public static Shell workbenchShell() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }

    /**
     * Once the next modal dialog with that title opens (whose own event loop then runs), records
     * its text and hands it to the action.
     */
    public static void whenShellOpens(String title, Consumer<Shell> action) {
        Set<Shell> before = new HashSet<>(Arrays.asList(display().getShells()));
        Runnable poll = new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display().getShells()) {
                    if (!before.contains(shell) && shell.isVisible() && (shell.getStyle() & MODAL) != 0
                            && allText(shell).contains(title)) {
                        answeredDialogs.add(allText(shell));
                        try {
                            action.accept(shell);
                        } catch (Throwable failure) {
                            dialogFailure = failure;
                            shell.close();
                        }
                        return;
                    }
                }
                display().timerExec(100, this);
            }
        };
        display().timerExec(100, poll);
    }

    /** Closes the next dialog with that title by pressing its default button (OK, Yes). */
    public static void answerNextDialog(String title) {
        whenShellOpens(title, shell -> click(shell.getDefaultButton()));
    }

    /** Throws what went wrong while a dialog was answered. */
    public static void checkDialogs() {
        Throwable failure = dialogFailure;
        dialogFailure = null;
        if (failure != null) {
            throw new AssertionError("While answering a dialog", failure);
        }
    }

    public static String lastDialog() {
        checkDialogs();
        return answeredDialogs.get(answeredDialogs.size() - 1);
    }

    public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(find((Composite) child, type));
            }
        }
        return found;
    }

    /**
     * The text fields a user can type in, in the order they were made; those on hidden tabs too,
     * but no hidden cell editor and no disabled field.
     */
    public static List<Text> fields(Composite parent) {
        List<Text> fields = new ArrayList<>();
        for (Text text : find(parent, Text.class)) {
            if ((text.getStyle() & SWT.READ_ONLY) == 0 && text.getEditable() && text.getVisible() && text.getEnabled()) {
                fields.add(text);
            }
        }
        return fields;
    }

    public static Button button(Composite parent, String label) {
        for (Button button : find(parent, Button.class)) {
            if (label.equals(button.getText().replace("&", ""))) {
                return button;
            }
        }
        throw new AssertionError("No button " + label + " in " + allText(parent));
    }

    public static void click(Button button) {
        if ((button.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0) {
            button.setSelection(true);
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** Checks or unchecks a row of a check box table, as a click on its box does. */
    public static void check(TableItem item, boolean checked) {
        item.setChecked(checked);
        Event event = new Event();
        event.detail = SWT.CHECK;
        event.item = item;
        item.getParent().notifyListeners(SWT.Selection, event);
    }

    public static void select(Combo combo, String item) {
        combo.select(combo.indexOf(item));
        combo.notifyListeners(SWT.Selection, new Event());
    }

    /** Every text a shell shows: labels, fields (the title area's message among them), buttons. */
    public static String allText(Composite parent) {
        StringBuilder builder = new StringBuilder();
        if (parent instanceof Shell) {
            builder.append(((Shell) parent).getText()).append('\n');
        }
        for (Control control : find(parent, Control.class)) {
            if (control instanceof Label) {
                builder.append(((Label) control).getText()).append('\n');
            } else if (control instanceof Text) {
                builder.append(((Text) control).getText()).append('\n');
            } else if (control instanceof StyledText) {
                builder.append(((StyledText) control).getText()).append('\n');
            }
        }
        return builder.toString();
    }

    /** Lets the UI thread run what was posted to it, for about the given time. */
    public static void processEvents(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!display().readAndDispatch()) {
                display().timerExec(20, () -> { });
                display().sleep();
            }
        }
    }

    /** Waits for the jobs of that name, letting the UI thread work meanwhile. */
    public static void waitForJobs(String name) {
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            boolean running = false;
            for (Job job : Job.getJobManager().find(null)) {
                running |= name.equals(job.getName());
            }
            if (!running) {
                processEvents(500);
                return;
            }
            processEvents(100);
        }
        throw new AssertionError("Job still running: " + name);
    }

    /**
     * The preferences the tests start from: this JVM's JDK as JDK Home, a fresh Macaw Services
     * Home, and the stand-in SDK as the one default SDK.
     */
    public static Path configureMacaw() throws IOException, CoreException {
        // No builds on the side: a test that needs dist/ builds its project itself.
        IWorkspaceDescription workspace = ResourcesPlugin.getWorkspace().getDescription();
        workspace.setAutoBuilding(false);
        ResourcesPlugin.getWorkspace().setDescription(workspace);
        Path servicesHome = Files.createTempDirectory("macaw-services-");
        IPreferenceStore store = Utils.getPreferenceStore();
        store.setValue("JDK_HOME", jdkHome());
        store.setValue("MACAW_SERVICES_HOME", servicesHome.toString());
        SdkInfo sdk = new SdkInfo();
        sdk.setName("stand-in");
        sdk.setLocation(SDK_HOME);
        sdk.setVersion("1.0.0");
        sdk.setDefaultSelection(true);
        Files.write(storeFile("macaw-sdk-installs.json"), Json.createArrayBuilder().add(sdk.toJson()).build()
                .toString().getBytes(StandardCharsets.UTF_8));
        return servicesHome;
    }

    public static Path storeFile(String name) {
        return PreferenceConstants.getPreferenceFileStorePath().append(name).toFile().toPath();
    }

    /** The JDK this test runs on: Java 17 keeps its compiler beside java. */
    public static String jdkHome() {
        return new File(System.getProperty("java.home")).getAbsolutePath();
    }

    /**
     * Runs the Macaw Microservice Project wizard, as registered, on the descriptor with the given
     * language (as the combo shows it) and package, and answers the dialog that reports the
     * outcome.
     */
    public static IProject createProject(Path descriptor, String language, String packageName) {
        WizardDialog dialog = openNewWizard("io.macaw.eclipse.plugin.wizards.project");
        try {
            Shell shell = dialog.getShell();
            fields(shell).get(0).setText(descriptor.toString());
            select(find(shell, Combo.class).get(0), language);
            click(button(shell, "Next >"));
            fields((Composite) dialog.getCurrentPage().getControl()).get(0).setText(packageName);
            click(button(shell, "Next >"));
            answerNextDialog("Macaw Microservice Generate");
            click(button(shell, "Finish"));
        } finally {
            if (dialog.getShell() != null) {
                dialog.close();
            }
        }
        String name = descriptor.getFileName().toString().replaceFirst("\\..*", "");
        return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    }

    /** Opens the New wizard registered under the given id in a dialog that does not block. */
    public static WizardDialog openNewWizard(String id) {
        IWorkbenchWizard wizard;
        try {
            wizard = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id).createWizard();
        } catch (CoreException e) {
            throw new AssertionError(e);
        }
        wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
        WizardDialog dialog = new WizardDialog(workbenchShell(), wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    public static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    public static Path write(Path path, String text) throws IOException {
        Files.createDirectories(path.getParent());
        return Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }
}
