/*
 * Checks static lookups and validators: enum conversions from strings, host and port checks, JDK
 * and Macaw Services Home validation, and reading files and streams as text. The enum lookups
 * asserted here match only their exact string and return null otherwise. The two home validators
 * return null for a valid path and a message otherwise.
 */
package io.macaw.eclipse.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.macaw.eclipse.plugin.utils.BuildServerUserCredentialType;
import io.macaw.eclipse.plugin.utils.ProjectBuildTools;
import io.macaw.eclipse.plugin.utils.ProjectImplLanguage;
import io.macaw.eclipse.plugin.utils.PublishOptions;
import io.macaw.eclipse.plugin.utils.RegistryOptions;
import io.macaw.eclipse.plugin.utils.SourceModel;
import io.macaw.eclipse.plugin.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {

    @Test
    void enumLookups() {
        // Lookup is case-sensitive: "yang" matches but "JSON" gives null. getAllTypes lists json
        // before yang.
        assertEquals(SourceModel.YANG, SourceModel.getFromType("yang"));
        assertNull(SourceModel.getFromType("JSON"));
        assertEquals(List.of("json", "yang"), SourceModel.getAllTypes());
        // fromValue takes the internal value "nodejs", while toString gives the display name
        // "Node.js", which fromValue does not accept.
        assertEquals(ProjectImplLanguage.NODEJS, ProjectImplLanguage.fromValue("nodejs"));
        assertNull(ProjectImplLanguage.fromValue("Node.js"));
        assertEquals("Node.js", ProjectImplLanguage.NODEJS.toString());
        // ANT has two strings, value "plain-ant" and type "Ant", and each lookup accepts only its
        // own.
        assertEquals(ProjectBuildTools.ANT, ProjectBuildTools.fromValue("plain-ant"));
        assertEquals(ProjectBuildTools.ANT, ProjectBuildTools.fromType("Ant"));
        assertNull(ProjectBuildTools.fromType("plain-ant"));
        // The option's display label "Tag name" maps to the command-line flag; other spellings
        // give null.
        assertEquals("--tag", PublishOptions.getCommandLineNameForOption("Tag name"));
        assertNull(PublishOptions.getCommandLineNameForOption("TAG"));
        assertEquals(RegistryOptions.BUILDSERVER_USER_KEYFILE,
                RegistryOptions.getFromPropertyKey("build.server.user.key.file"));
        assertNull(RegistryOptions.getFromPropertyKey("docker.timeout"));
        assertEquals(BuildServerUserCredentialType.KEY_FILE, BuildServerUserCredentialType.getFromType("key-file"));
        // A null type yields null rather than an exception.
        assertNull(BuildServerUserCredentialType.getFromType(null));
    }

    @Test
    void hostAndPortChecks() {
        // "abcdefghi." repeated 25 times is 250 characters; adding "abc" makes 253, which is
        // accepted, while adding "abcd" makes 254, which is refused below.
        for (String host : List.of("localhost", "a.b-c.example", "10.0.0.1", "abcdefghi.".repeat(25) + "abc")) {
            assertTrue(Utils.isValidHostAddress(host), host);
        }
        // Refused: a space, a leading hyphen, an empty label between dots, an underscore or "!",
        // and the empty string.
        for (String host : List.of("bad host", "-x", "a..b", "bad_host!", "", "abcdefghi.".repeat(25) + "abcd")) {
            assertFalse(Utils.isValidHostAddress(host), host);
        }
        assertFalse(Utils.isValidHostAddress(null));
        // Ports are accepted from 1 to 65535 inclusive; 0, 65536, non-numbers and the empty string
        // are refused.
        for (String port : List.of("1", "65535")) {
            assertTrue(Utils.isValidPort(port), port);
        }
        for (String port : List.of("0", "65536", "abc", "")) {
            assertFalse(Utils.isValidPort(port), port);
        }
        assertFalse(Utils.isValidPort(null));
    }

    @Test
    void jdkAndServicesHomeChecks(@TempDir Path dir) throws IOException {
        // A JDK home here has bin/javac; the jre folder has only bin/java, so it is refused with a
        // message naming its path.
        Path jdk = Files.createDirectories(dir.resolve("jdk/bin"));
        Files.createFile(jdk.resolve("javac"));
        Path jre = Files.createDirectories(dir.resolve("jre/bin"));
        Files.createFile(jre.resolve("java"));
        assertNull(Utils.validateJdkHome(dir.resolve("jdk").toString()));
        String jreMessage = Utils.validateJdkHome(dir.resolve("jre").toString());
        assertNotNull(jreMessage);
        assertTrue(jreMessage.contains(dir.resolve("jre").toString()), jreMessage);
        assertNotNull(Utils.validateJdkHome(null));
        assertNotNull(Utils.validateJdkHome(""));

        // Any existing directory is accepted as Macaw Services Home, while a missing path or null
        // gives a message.
        assertNull(Utils.validateMacawServicesHome(dir.toString()));
        assertNotNull(Utils.validateMacawServicesHome(dir.resolve("missing").toString()));
        assertNotNull(Utils.validateMacawServicesHome(null));
    }

    @Test
    void fileContentsDropTrailingLineBreaksButStreamsKeepThem(@TempDir Path dir) throws IOException {
        // Written as UTF-8, the accented character must read back intact through both helpers.
        // getFileContents drops the trailing "\r\n\n" but keeps the inner line break, while
        // streamContentAsString returns the text unchanged.
        String text = "caf\u00e9 line\nlast line\r\n\n";
        Path file = Files.writeString(dir.resolve("text.txt"), text);
        assertEquals("caf\u00e9 line\nlast line", Utils.getFileContents(file.toUri().toURL()));
        try (InputStream stream = Files.newInputStream(file)) {
            assertEquals(text, Utils.streamContentAsString(stream));
        }
    }

    @Test
    void languageSupportFollowsInstalledBundles() {
        // Expects the test runtime to provide support for both Java and Python projects.
        assertTrue(Utils.validateProjectLanguageSupport(ProjectImplLanguage.JAVA));
        assertTrue(Utils.validateProjectLanguageSupport(ProjectImplLanguage.PYTHON));
    }
}
