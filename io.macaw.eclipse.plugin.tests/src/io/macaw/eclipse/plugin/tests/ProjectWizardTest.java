/*
 * Creates projects from JSON descriptors and YANG modules, and checks what each one gets. That
 * covers its location under the services folder, natures, builders, classpath, linked model
 * folder, SDK property and problem markers. Java projects get source folders, a JRE and the
 * plug-in's classpath container, and a registered initializer rebuilds that container after it is
 * cleared. Python and Node.js projects get their own natures, source path or builder. The wizard
 * page's errors for an unsupported file and a dotted name are checked. So is the marker the
 * post-processor leaves on a project it cannot set up.
 */
package io.macaw.eclipse.plugin.tests;

import static io.macaw.eclipse.plugin.tests.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.macaw.eclipse.plugin.project.MacawProjectPostProcessor;
import io.macaw.eclipse.plugin.runtime.containers.MacawClasspathContainer;
import io.macaw.eclipse.plugin.runtime.containers.MacawClasspathInitializer;
import io.macaw.eclipse.plugin.utils.SdkUtils;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Macaw Microservice Project wizard with the stand-in SDK's generator, and the
 * Macaw System Library of the projects it makes.
 */
public class ProjectWizardTest {

    /**
     * Marker type put on a project whose setup failed; a project made without trouble must carry
     * none.
     */
    private static final String MARKER = "io.macaw.eclipse.plugin.marker.problem.project";
    private static final String CONTAINER = MacawClasspathContainer.ID;

    /**
     * The name becomes the project and service folder name; it is put into the text unescaped, so
     * it must not contain quotes.
     */
    static String descriptor(String name) {
        return "{\"service\": {\"name\": \"" + name + "\", \"namespace\": \"io.example\", \"version\": \"1.0.0\", "
                + "\"description\": \"A test service\"}}";
    }

    private static List<String> natures(IProject project) throws Exception {
        return Arrays.asList(project.getDescription().getNatureIds());
    }

    /**
     * Builder names in build-spec order.
     */
    private static List<String> builders(IProject project) throws Exception {
        return Arrays.stream(project.getDescription().getBuildSpec()).map(ICommand::getBuilderName).collect(Collectors.toList());
    }

    @Test
    public void javaAntProjectFromJsonDescriptor(@TempDir Path temp) throws Exception {
        Path servicesHome = configureMacaw();
        IProject project = createProject(write(temp.resolve("todo-list.json"), descriptor("todo-list")), "Java", "io.example.todo");
        assertTrue(lastDialog().contains("Successfully generated microservice project - todo-list"), lastDialog());

        // The project lives in the impl folder of the service's folder under the services home,
        // not in the workspace root.
        assertEquals(servicesHome.resolve("todo-list/impl").toString(), project.getLocation().toOSString());
        // Comparing as a list makes order part of the check: the plug-in's nature first, then the
        // Java nature.
        assertEquals(Arrays.asList("io.macaw.eclipse.plugin.macawProjectNature", JavaCore.NATURE_ID), natures(project));
        IJavaProject javaProject = JavaCore.create(project);
        List<String> classpath = Arrays.stream(javaProject.getRawClasspath()).map(e -> e.getPath().toString())
                .collect(Collectors.toList());
        assertTrue(classpath.containsAll(Arrays.asList("/todo-list/src/main/java", "/todo-list/src/main/resources",
                "/todo-list/src/test/java", "/todo-list/src/test/resources", CONTAINER)), classpath.toString());
        // The JRE container path may carry a suffix after its id, so only the start is matched.
        assertTrue(classpath.stream().anyMatch(p -> p.startsWith("org.eclipse.jdt.launching.JRE_CONTAINER")), classpath.toString());
        IClasspathEntry[] library = JavaCore.getClasspathContainer(new org.eclipse.core.runtime.Path(CONTAINER), javaProject)
                .getClasspathEntries();
        // Resolving the container gives its four library entries.
        assertEquals(4, library.length);
        assertTrue(project.getFile("src/main/java/io/example/todo/TodoListService.java").exists());

        // The ant builder comes second in the build spec and points at a launch file named after
        // the project, which must exist.
        ICommand antBuilder = project.getDescription().getBuildSpec()[1];
        assertEquals("org.eclipse.ui.externaltools.ExternalToolBuilder", antBuilder.getBuilderName());
        assertEquals("<project>/.externalToolBuilders/todo-list_builder.launch", antBuilder.getArguments().get("LaunchConfigHandle"));
        assertTrue(project.getFile(".externalToolBuilders/todo-list_builder.launch").exists());

        // model is a linked folder that points into api/json of the service's folder; a YANG input
        // links api/yang instead.
        assertTrue(project.getFolder("model").isLinked());
        assertEquals(servicesHome.resolve("todo-list/api/json").toString(), project.getFolder("model").getLocation().toOSString());
        // The project stores the id of the default SDK as a persistent property.
        assertEquals(SdkUtils.getDefaultMacawSdk().getId(), project.getPersistentProperty(SdkUtils.getSdkQualifiedNameKey()));
        assertEquals(0, project.findMarkers(MARKER, true, IResource.DEPTH_INFINITE).length);
    }

    @Test
    public void wizardRunsAgainOnItsProjectWithLibrariesInSubFolders(@TempDir Path temp) throws Exception {
        configureMacaw();
        // The same descriptor file serves both runs, so the second run works on the project the
        // first one made.
        Path descriptor = write(temp.resolve("again.json"), descriptor("again"));
        IProject project = createProject(descriptor, "Java", "io.example.again");
        // An empty jar two levels below src/main/lib is written between the runs; the second run
        // must put it on the classpath, so library folders are searched below their top level.
        write(project.getLocation().toFile().toPath().resolve("src/main/lib/ext/extra.jar"), "");
        createProject(descriptor, "Java", "io.example.again");
        assertTrue(lastDialog().contains("Successfully generated microservice project - again"), lastDialog());
        List<String> classpath = Arrays.stream(JavaCore.create(project).getRawClasspath()).map(e -> e.getPath().toString())
                .collect(Collectors.toList());
        assertTrue(classpath.contains("/again/src/main/lib/ext/extra.jar"), classpath.toString());
    }

    @Test
    public void macawSystemLibraryIsRestoredByItsInitializer(@TempDir Path temp) throws Exception {
        Path servicesHome = configureMacaw();
        IProject project = createProject(write(temp.resolve("restored.json"), descriptor("restored")), "Java", "io.example.restored");
        IJavaProject javaProject = JavaCore.create(project);
        // When the workspace opens again, JDT asks the registered initializer for the library,
        // which it rebuilds from the SDK's files.
        IPath containerPath = new org.eclipse.core.runtime.Path(CONTAINER);
        assertTrue(JavaCore.getClasspathContainerInitializer(CONTAINER) instanceof MacawClasspathInitializer);
        // The container is set to null for this project and then initialize is called directly, so
        // the description and path checked below come from the initializer.
        JavaCore.setClasspathContainer(containerPath, new IJavaProject[] { javaProject }, new IClasspathContainer[] { null }, null);
        JavaCore.getClasspathContainerInitializer(CONTAINER).initialize(containerPath, javaProject);
        IClasspathContainer restored = JavaCore.getClasspathContainer(containerPath, javaProject);
        assertEquals("Macaw System Library [stand-in]", restored.getDescription());
        // The first entry is the API jar under tools/eclipse/lib in the service's folder.
        assertEquals(servicesHome.resolve("restored/tools/eclipse/lib/macaw-service-api.jar").toString(),
                restored.getClasspathEntries()[0].getPath().toOSString());
    }

    @Test
    public void javaProjectFromYangModule(@TempDir Path temp) throws Exception {
        Path servicesHome = configureMacaw();
        // The model folder path below shows the service folder is named 'acme' after the unquoted
        // prefix, not 'acme-system' after the module.
        IProject project = createProject(write(temp.resolve("acme.yang"), "module acme-system {\n    yang-version 1.1;\n"
                + "    namespace \"urn:example:acme\";\n    prefix acme;\n    description \"The ACME system.\";\n}\n"),
                "Java", "io.example.acme");
        assertTrue(natures(project).contains(JavaCore.NATURE_ID));
        assertEquals(servicesHome.resolve("acme/api/yang").toString(), project.getFolder("model").getLocation().toOSString());
    }

    @Test
    public void pythonProjectGetsThePythonNatureAndSourcePath(@TempDir Path temp) throws Exception {
        configureMacaw();
        IProject project = createProject(write(temp.resolve("pysvc.json"), descriptor("pysvc")), "Python", "io.example.py");
        // The nature list is the failure message, showing what the project got instead.
        assertTrue(natures(project).contains("org.python.pydev.pythonNature"), natures(project).toString());
        // The Python source path is kept as a persistent project property, and the folder it names
        // is created.
        assertEquals("src/main/py", project.getPersistentProperty(new QualifiedName("org.python.pydev", "projectSourcePath")));
        assertTrue(project.getFolder("src/main/py").exists());
    }

    @Test
    public void nodejsProjectGetsNodeNaturesAndJshintBuilder(@TempDir Path temp) throws Exception {
        configureMacaw();
        IProject project = createProject(write(temp.resolve("nodesvc.json"), descriptor("nodesvc")), "Node.js", "io.example.node");
        assertTrue(natures(project).containsAll(Arrays.asList("org.nodeclipse.ui.NodeNature", "org.eclipse.wst.jsdt.core.jsNature")),
                natures(project).toString());
        assertTrue(builders(project).contains("com.eclipsesource.jshint.ui.builder"), builders(project).toString());
        assertTrue(project.hasNature("org.nodeclipse.ui.NodeNature"));
    }

    @Test
    public void wizardRefusesUnsupportedFileAndDottedModuleName(@TempDir Path temp) throws Exception {
        configureMacaw();
        WizardDialog dialog = openNewWizard("io.macaw.eclipse.plugin.wizards.project");
        try {
            DialogPage page = (DialogPage) dialog.getCurrentPage();
            // Field 0 takes the input file; each new path makes the page check that file again.
            Text inputFile = fields(dialog.getShell()).get(0);
            inputFile.setText(write(temp.resolve("service.txt"), descriptor("svc")).toString());
            // The file's content is a valid descriptor, so the .txt extension alone causes this
            // error.
            assertEquals("Unsupported input file selected", page.getErrorMessage());
            inputFile.setText(write(temp.resolve("dotted.json"), descriptor("my.service")).toString());
            // A dot in the service name is refused, and the page stays incomplete.
            assertEquals("The module name can contain only alphabet, numbers and separators like - and _", page.getErrorMessage());
            assertFalse(dialog.getCurrentPage().isPageComplete());
        } finally {
            // The wizard is never finished here, so it is closed in every case.
            dialog.close();
        }
    }

    @Test
    public void failingHandlerLeavesProblemMarker() throws Exception {
        configureMacaw();
        // A bare project made directly in the workspace, with only the implementation language
        // set, on which the Java handler fails.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("no-lib-folder");
        project.create(null);
        project.open(null);
        Properties properties = new Properties();
        properties.put("project.impl.language", "java");
        new MacawProjectPostProcessor().process(project, properties, null);
        // false leaves out subtypes so only the plug-in's own marker type counts, and depth zero
        // looks at the project itself, not its files.
        IMarker[] markers = project.findMarkers(MARKER, false, IResource.DEPTH_ZERO);
        assertEquals(1, markers.length);
        // The location attribute names the handler that failed.
        assertEquals("Java Project Handler", markers[0].getAttribute(IMarker.LOCATION));
        assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY));
        // With subtypes included the same marker is found as a general problem marker, so it shows
        // among the workspace's problems.
        assertTrue(project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length > 0);
    }
}
