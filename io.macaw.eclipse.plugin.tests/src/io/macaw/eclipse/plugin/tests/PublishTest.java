/*
 * Drives the Publish command end to end through the workbench UI. Each test sets the preferences
 * with configureMacaw and writes a default repository to the plug-in store. It creates a project
 * through the wizard, then publishes from the Project Explorer context menu, answering dialogs by
 * their titles. Dialog handlers are registered before the command runs, because a modal dialog
 * blocks in its own event loop and the handlers are polled from UI timers. Outcomes are read from
 * the last answered dialog, the project blueprint, the repository folder under Macaw Services Home
 * and the process console.
 */
package io.macaw.eclipse.plugin.tests;

import static io.macaw.eclipse.plugin.tests.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.macaw.eclipse.plugin.console.ProcessLogConsoleRegistry;
import io.macaw.eclipse.plugin.model.RepositoryInfo;
import io.macaw.eclipse.plugin.utils.PublishHelper;
import io.macaw.eclipse.plugin.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.json.Json;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.IMenuService;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Publish in the context of a Macaw project, with the stand-in SDK's publish tool.
 */
public class PublishTest {

    private static final String PUBLISH = "io.macaw.eclipse.plugin.commands.publish";

    /** Selects the project in the Project Explorer: does its context menu offer Publish? */
    private static boolean publishOffered(IProject project) throws Exception {
        // Shows the explorer, selects the project and activates the view so the menu service
        // evaluates visibility against that selection. It then fills a fresh MenuManager with the
        // explorer's popup contributions and looks for a visible Publish item.
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IViewPart explorer = page.showView(IPageLayout.ID_PROJECT_EXPLORER);
        ((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(project));
        page.activate(explorer);
        MenuManager menu = new MenuManager();
        // Contributions anchored to the additions group need this marker in the menu they are
        // placed into.
        menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        IMenuService menus = PlatformUI.getWorkbench().getService(IMenuService.class);
        menus.populateContributionManager(menu, "popup:org.eclipse.ui.navigator.ProjectExplorer#PopupMenu");
        boolean offered = Arrays.stream(menu.getItems()).anyMatch(item -> PUBLISH.equals(item.getId()) && item.isVisible());
        // Releasing detaches the contributions from the throwaway menu once the answer is known.
        menus.releaseContributions(menu);
        return offered;
    }

    private static void publish(IProject project) throws Exception {
        assertTrue(publishOffered(project), "Publish in the context menu");
        // With no event, the handler works on the selection that publishOffered just made in the
        // explorer.
        PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(PUBLISH, null);
    }

    /** Publishes through the context menu with that tag and waits for the job; gives the options dialog's text. */
    private static String publishWithTag(IProject project, String tag) throws Exception {
        StringBuilder options = new StringBuilder();
        // The options handler fills the first field, the tag, and presses OK. The dialog text it
        // captured is returned so callers can check which SDK was shown.
        whenShellOpens("Macaw Microservice Publish Options", shell -> {
            options.append(allText(shell));
            fields(shell).get(0).setText(tag);
            click(button(shell, "OK"));
        });
        publish(project);
        // Rethrows any assertion failure from inside the options handler before the next dialog is
        // expected.
        checkDialogs();
        answerNextDialog("Macaw Microservice Publish");
        // The result dialog opens only after the publish job, so it is answered in advance, and
        // the job is waited for while the UI thread keeps running.
        waitForJobs("Macaw Microservice Publish");
        // Gives the UI thread time to run work posted as the job ended.
        processEvents(1000);
        return options.toString();
    }

    private static void storeRepository() throws Exception {
        // The template from the SDK globals, marked as default, is written as a one-element JSON
        // array into the plug-in store, so Publish has a repository to use.
        RepositoryInfo repository = Utils.loadTemplateFromPublishGlobalsFile();
        repository.setDefaultSelection(true);
        write(storeFile("macaw-repos.json"), Json.createArrayBuilder().add(repository.toJson()).build().toString());
    }

    @Test
    public void builtProjectIsPublishedWithBlueprintAndToolOutput(@TempDir Path temp) throws Exception {
        Path servicesHome = configureMacaw();
        storeRepository();
        IProject project = createProject(write(temp.resolve("orders.json"), ProjectWizardTest.descriptor("orders")), "Java", "io.example.orders");
        // The Ant builder that the wizard set up makes dist/
        project.build(IncrementalProjectBuilder.FULL_BUILD, null);
        // configureMacaw turns auto-building off, so the jar exists only after the explicit build
        // above. The publish command checks for dist/ before it proceeds.
        assertTrue(project.getFile("dist/orders-1.0.0.jar").getLocation().toFile().isFile());

        String options = publishWithTag(project, "v1.0");
        // The options dialog shows the default SDK's name and version from configureMacaw.
        assertTrue(options.contains("stand-in [ Version: 1.0.0 ]"), options);
        assertTrue(lastDialog().contains("Successfully published microservice project - orders"), lastDialog());

        Path blueprint = PublishHelper.getProjectBlueprintLocation(project).append("macaw-service-blueprint.json").toFile().toPath();
        assertTrue(read(blueprint).contains("\"orders\""), read(blueprint));
        // The tool writes under .macaw-repository/<repository name>: the blueprint by project
        // version 1.0.0 and the jar by tag v1.0.
        Path repository = servicesHome.resolve(".macaw-repository/dev");
        assertTrue(Files.exists(repository.resolve("blueprints/orders/1.0.0/blueprint.json")));
        assertTrue(Files.exists(repository.resolve("services/orders/v1.0/orders-1.0.0.jar")));
        String console = ProcessLogConsoleRegistry.getInstance().getConsole().getDocument().get();
        assertTrue(console.contains("orders"), console);
    }

    /** A copy of the stand-in SDK whose tools first write more than a pipe holds. */
    private static Path verboseSdk(Path temp) throws Exception {
        // Files.walk lists a directory before its contents, and Files.copy of a directory creates
        // an empty one. So folders exist before their files are copied. The first entry, SDK_HOME
        // itself, relativizes to an empty path and becomes the copy's root.
        Path sdk = temp.resolve("verbose-sdk");
        try (Stream<Path> files = Files.walk(Paths.get(SDK_HOME))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, sdk.resolve(Paths.get(SDK_HOME).relativize(file).toString()));
            }
        }
        Path generator = sdk.resolve("tools/macaw-service-artifacts-generator/bin/run.sh");
        // Inserts, after the generator's first line, a command that writes 300000 bytes to stderr.
        // The tool prints 300000 dots when 'create' is among its arguments. replaceFirst changes
        // nothing if "\nimport datetime\n" is absent. Output this large stalls a child whose pipe
        // nobody reads while it runs.
        write(generator, read(generator).replaceFirst("\n", "\nyes generating | head -c 300000 >&2\n"));
        Path tool = sdk.resolve("tools/macaw-publish-tools/bin/macawpublish");
        write(tool, read(tool).replaceFirst("\nimport datetime\n", "\nimport sys\nif 'create' in sys.argv: print('.' * 300000)\nimport datetime\n"));
        return sdk;
    }

    @Test
    public void verboseSdkToolsCreateAndPublish(@TempDir Path temp) throws Exception {
        configureMacaw();
        String sdk = verboseSdk(temp).toString();
        // Points the SDK installs file that configureMacaw wrote at the copy instead of the
        // original SDK.
        write(storeFile("macaw-sdk-installs.json"), read(storeFile("macaw-sdk-installs.json")).replace(SDK_HOME, sdk));
        storeRepository();
        IProject project = createProject(write(temp.resolve("verbose.json"), ProjectWizardTest.descriptor("verbose")), "Java", "io.example.verbose");
        assertTrue(lastDialog().contains("Successfully generated microservice project - verbose"), lastDialog());
        // An empty jar in dist/ takes the place of a build, and the refresh makes the workspace
        // see it.
        write(project.getLocation().toFile().toPath().resolve("dist/verbose-1.0.0.jar"), "");
        project.refreshLocal(IResource.DEPTH_INFINITE, null);

        publishWithTag(project, "v1");
        assertTrue(lastDialog().contains("Successfully published microservice project - verbose"), lastDialog());
        assertTrue(PublishHelper.getProjectBlueprintLocation(project).append("macaw-service-blueprint.json").toFile().isFile());
    }

    @Test
    public void unbuiltProjectAndBadTagAreRefused(@TempDir Path temp) throws Exception {
        configureMacaw();
        storeRepository();
        // A plain project not made by the wizard must not be offered Publish.
        IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
        plain.create(null);
        plain.open(null);
        assertFalse(publishOffered(plain));
        IProject project = createProject(write(temp.resolve("unbuilt.json"), ProjectWizardTest.descriptor("unbuilt")), "Java", "io.example.unbuilt");
        // Without dist/, the command refuses with an error dialog, answered here before it opens.
        answerNextDialog("Macaw Microservice Publish");
        publish(project);
        assertTrue(lastDialog().contains("Project is not built! Kindly build the project before publishing"), lastDialog());

        // Creating dist/ passes the built check, so the options dialog opens this time.
        project.getFolder("dist").create(true, true, null);
        whenShellOpens("Macaw Microservice Publish Options", shell -> {
            // A tag starting with a dot is refused. The dialog stays open with the message, and
            // Cancel ends the command without publishing.
            fields(shell).get(0).setText(".v1");
            click(button(shell, "OK"));
            assertNotNull(shell.getShell());
            assertTrue(allText(shell).contains("Invalid tag name"), allText(shell));
            click(button(shell, "Cancel"));
        });
        publish(project);
        // Rethrows assertion failures raised inside the handler, which would otherwise only close
        // the dialog.
        checkDialogs();
    }
}
