/*
 * Checks how the SDK's publish globals file is read into a repository model, stored back under a
 * renamed section with a build server added, and read again. It also checks how PublishHelper
 * builds the publish command, writes a per-user publish file from the globals, and sets up the
 * launcher process. The helpers share one SDK location, taken from the macaw.sdk.home system
 * property. globalLines cuts the globals file at its "[dev]" header, so a stored file can be
 * compared against the shared leading part.
 */
package io.macaw.eclipse.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.macaw.eclipse.plugin.model.BuildServerInfo;
import io.macaw.eclipse.plugin.model.DockerServerInfo;
import io.macaw.eclipse.plugin.model.MdrInfo;
import io.macaw.eclipse.plugin.model.RepositoryInfo;
import io.macaw.eclipse.plugin.model.SdkInfo;
import io.macaw.eclipse.plugin.model.ServicePublishInfo;
import io.macaw.eclipse.plugin.utils.BuildServerUserCredentialType;
import io.macaw.eclipse.plugin.utils.MacawPublishFileReader;
import io.macaw.eclipse.plugin.utils.PublishHelper;
import io.macaw.eclipse.plugin.utils.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublishFileTest {

    /**
     * The macaw.sdk.home property must be set before this class loads, because every path below is
     * derived from it and Paths.get would fail on null.
     */
    private static final String SDK_HOME = System.getProperty("macaw.sdk.home");
    private static final Path TOOLS = Paths.get(SDK_HOME).normalize().resolve("tools/macaw-publish-tools");
    private static final Path GLOBALS = TOOLS.resolve("macawpublish.globals");
    /**
     * The order matches values(): MDR name, endpoint, token, first and second tag label, Docker
     * host, port, user, password, email. Index 2 is the token, which the round trip replaces.
     */
    private static final List<String> DEV_VALUES = List.of("dev", "http://localhost:8080/mdr", "stand-in-dev-token",
            "latest", "stable", "localhost", "5000", "macaw", "stand-in-password", "macaw@localhost");

    /**
     * Flattens a repository into the same ten-entry order as DEV_VALUES, so one assertEquals
     * compares every field. The MDR must have at least two allowed tag labels, or get(1) throws.
     */
    private static List<String> values(RepositoryInfo repo) {
        MdrInfo m = repo.getMdr();
        DockerServerInfo d = repo.getDocker();
        return List.of(m.getName(), m.getEndpointURL(), m.getToken(), m.getAllowedTagLabels().get(0).getName(),
                m.getAllowedTagLabels().get(1).getName(), d.getHost(), d.getPort(), d.getUsername(), d.getPassword(),
                d.getEmail());
    }

    /** The globals file's lines before its first repository section. */
    private static List<String> globalLines() throws IOException {
        List<String> lines = Files.readAllLines(GLOBALS);
        // indexOf gives -1 when no line is exactly "[dev]", and subList then throws, so the
        // globals file must contain that header.
        return lines.subList(0, lines.indexOf("[dev]"));
    }

    /**
     * PublishHelper is given only an SDK location in these tests, so nothing else is set.
     */
    private static SdkInfo sdk(String location) {
        SdkInfo sdk = new SdkInfo();
        sdk.setLocation(location);
        return sdk;
    }

    @Test
    void loadAndStoreThePublishFile(@TempDir Path dir) throws IOException {
        MacawPublishFileReader reader = new MacawPublishFileReader();
        List<RepositoryInfo> repos = reader.load(GLOBALS.toString());
        assertEquals(1, repos.size());
        RepositoryInfo repo = repos.get(0);
        assertEquals("dev", repo.getName());
        assertEquals(DEV_VALUES, values(repo));
        assertTrue(repo.getMdr().getAllowedTagLabels().get(0).isDefaultSelection());
        assertFalse(repo.getMdr().getAllowedTagLabels().get(1).isDefaultSelection());
        // The globals carry no build server, so one only exists once initializeBuildServerInfo
        // creates it below.
        assertNull(repo.getBuildServer());

        repo.setName("qa");
        repo.getMdr().setToken("c3RhbmQtaW4=");
        BuildServerInfo server = repo.initializeBuildServerInfo();
        server.setServer("build.example");
        server.setUser("ci");
        server.setPassword("pw");
        // With the PASSWORD credential type, the stored file must carry the password keys and no
        // build.server.user.key.* keys.
        server.setCredentialType(BuildServerUserCredentialType.PASSWORD);
        Path stored = dir.resolve("stored.globals");
        reader.store(repo, stored.toString());

        List<String> globals = globalLines();
        List<String> lines = Files.readAllLines(stored);
        // store copies the global lines verbatim first, then a blank line and a header with the
        // repository's current name, "[qa]" rather than "[dev]".
        assertEquals(globals, lines.subList(0, globals.size()));
        assertEquals(List.of("", "[qa]"), lines.subList(globals.size(), globals.size() + 2));
        assertTrue(lines.containsAll(List.of("build.server=build.example", "build.server.user=ci",
                "build.server.user.password=pw")), lines::toString);
        assertFalse(lines.stream().anyMatch(line -> line.startsWith("build.server.user.key.")), lines::toString);

        // A fresh reader shows that the round trip depends only on the file, not on state left in
        // the first reader.
        List<RepositoryInfo> reread = new MacawPublishFileReader().load(stored.toString());
        assertEquals(1, reread.size());
        assertEquals("qa", reread.get(0).getName());
        // Expected values are the dev values with only index 2, the token, replaced by the one set
        // above.
        List<String> expected = new ArrayList<>(DEV_VALUES);
        expected.set(2, "c3RhbmQtaW4=");
        assertEquals(expected, values(reread.get(0)));
        assertTrue(reread.get(0).getMdr().getAllowedTagLabels().get(0).isDefaultSelection());
        BuildServerInfo s = reread.get(0).getBuildServer();
        assertEquals(BuildServerUserCredentialType.PASSWORD, s.getCredentialType());
        assertEquals(List.of("build.example", "ci", "pw"), List.of(s.getServer(), s.getUser(), s.getPassword()));
    }

    @Test
    void keyFileLoginWithoutPassphraseIsWritten(@TempDir Path dir) throws IOException {
        // This file has a key file but no passphrase key, and no global lines before the section.
        Path globals = Files.writeString(dir.resolve("key.globals"), "[ci]\nbuild.server=build.example\n"
                + "build.server.user=ci\nbuild.server.user.key.file=/keys/id_rsa\n");
        BuildServerInfo server = new MacawPublishFileReader().load(globals.toString()).get(0).getBuildServer();
        // toJson must still emit keyPassphrase, as an empty string, because JsonObject.getString
        // fails on a missing key.
        assertEquals("", server.toJson().build().getString("keyPassphrase"));
    }

    @Test
    void publishCommandAndUserPublishFile(@TempDir Path emptySdk) throws IOException {
        PublishHelper helper = new PublishHelper(sdk(SDK_HOME));
        ServicePublishInfo publishInfo = new ServicePublishInfo();
        publishInfo.setRepositoryInfo(new MacawPublishFileReader().load(GLOBALS.toString()).get(0));
        publishInfo.getRepositoryInfo().setName("qa");

        List<String> command = helper.buildPublishCommandExecutable(publishInfo);
        // The command ends with --repo and the repository's current name, "qa", not the name it
        // was loaded with.
        assertEquals(List.of("python", TOOLS.resolve("bin/macawpublish").toString(), "--repo", "qa"), command);
        // Appending must succeed, so the returned list has to be mutable for callers that add
        // options.
        command.add("--tag");

        helper.createUserPublishProperties(publishInfo);
        // createUserPublishProperties records the path of the file it wrote on publishInfo.
        Path userFile = Paths.get(publishInfo.getMacawPublishFilePath());
        try {
            List<String> lines = Files.readAllLines(userFile);
            List<String> globals = globalLines();
            assertEquals(globals, lines.subList(0, globals.size()));
            assertTrue(lines.containsAll(List.of("[qa]", "mdr.endpoint=http://localhost:8080/mdr")), lines::toString);
            assertFalse(lines.contains("[dev]"), lines::toString);
        } finally {
            // The user file is deleted even when an assertion fails, so it cannot leak into later
            // runs.
            Files.deleteIfExists(userFile);
        }

        ServicePublishInfo noGlobals = new ServicePublishInfo();
        noGlobals.setRepositoryInfo(publishInfo.getRepositoryInfo());
        // An empty directory as SDK has no globals file, so creation fails with this message and
        // no path is recorded.
        IOException error = assertThrows(IOException.class,
                () -> new PublishHelper(sdk(emptySdk.toString())).createUserPublishProperties(noGlobals));
        assertEquals("Global properties for Macaw publish not found", error.getMessage());
        assertNull(noGlobals.getMacawPublishFilePath());
    }

    @Test
    void launcherRunsInBinWithMacawHomes(@TempDir Path servicesHome) throws IOException {
        // The preference store is shared workbench state, so the value is reset in finally.
        IPreferenceStore store = Utils.getPreferenceStore();
        store.setValue("MACAW_SERVICES_HOME", servicesHome.toString());
        try {
            ProcessBuilder launcher = new PublishHelper(sdk(SDK_HOME)).createPublishCommandLauncher();
            // The launcher runs in the publish tools' bin directory and passes both homes to the
            // tool as environment variables.
            assertEquals(TOOLS.resolve("bin").toFile(), launcher.directory());
            assertEquals(SDK_HOME, launcher.environment().get("MACAW_SDK_HOME"));
            assertEquals(servicesHome.toString(), launcher.environment().get("MACAW_SERVICES_HOME"));
        } finally {
            store.setToDefault("MACAW_SERVICES_HOME");
        }
    }
}
