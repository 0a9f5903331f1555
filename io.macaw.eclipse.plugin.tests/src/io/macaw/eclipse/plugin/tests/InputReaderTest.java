/*
 * Checks the readers the factory returns for a JSON service descriptor and for a YANG module,
 * given as text or as a file. For JSON the fields come from the service object, with the service
 * name used as module prefix. For YANG they come from the module's prefix, namespace, yang-version
 * and description statements. Bad JSON fails as the reader is made, while a missing part fails
 * only when its getter is called.
 */
package io.macaw.eclipse.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.macaw.eclipse.plugin.input.IInputSourceReader;
import io.macaw.eclipse.plugin.input.InputSourceReaderFactory;
import io.macaw.eclipse.plugin.utils.SourceModel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InputReaderTest {

    /**
     * Base module for the YANG cases; the variants below are made by text replacement, so each
     * replaced piece must appear here exactly as written.
     */
    private static final String YANG = "module acme-system {\n"
            + "    yang-version 1.1;\n"
            + "    namespace \"urn:example:acme\";\n"
            + "    prefix \"acme\";\n"
            + "    description \"The Acme system\";\n"
            + "}\n";

    @Test
    void jsonDescriptorGivesServiceFields() throws Exception {
        IInputSourceReader reader = InputSourceReaderFactory.getReader("{\"service\": {\"name\": \"acme\", "
                + "\"namespace\": \"urn:example:acme\", \"version\": \"1.0.0\", \"description\": \"The Acme service\"}}",
                SourceModel.JSON);
        // The JSON reader uses the service name as the module prefix.
        assertEquals("acme", reader.getModulePrefix());
        assertEquals("urn:example:acme", reader.getNamespace());
        assertEquals("1.0.0", reader.getVersion());
        assertEquals("The Acme service", reader.getDescription());
    }

    @Test
    void yangFileGivesModuleFields(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("acme-system.yang"), YANG);
        IInputSourceReader reader = InputSourceReaderFactory.getReader(file.toFile(), SourceModel.YANG);
        assertEquals("acme", reader.getModulePrefix());
        assertEquals("urn:example:acme", reader.getNamespace());
        // The version comes from the yang-version statement, not from any service version.
        assertEquals("1.1", reader.getVersion());
        assertEquals("The Acme system", reader.getDescription());

        // A description whose text stands on the line after its keyword.
        IInputSourceReader nextLine = InputSourceReaderFactory.getReader(
                YANG.replace("description \"", "description\n        \""), SourceModel.YANG);
        assertEquals("The Acme system", nextLine.getDescription());

        // A namespace written without quotes, as YANG allows.
        IInputSourceReader unquoted = InputSourceReaderFactory.getReader(
                YANG.replace("namespace \"urn:example:acme\";", "namespace urn:example:acme;"), SourceModel.YANG);
        assertEquals("urn:example:acme", unquoted.getNamespace());
    }

    @Test
    void incompleteInputsFail() throws Exception {
        // Truncated JSON already fails inside getReader, before any getter runs.
        assertThrows(RuntimeException.class,
                () -> InputSourceReaderFactory.getReader("{\"service\": {\"name\": ", SourceModel.JSON));
        IInputSourceReader noService = InputSourceReaderFactory.getReader("{\"module\": {}}", SourceModel.JSON);
        // An object without a service part is accepted by getReader and fails only on the first
        // getter.
        assertThrows(RuntimeException.class, noService::getModulePrefix);
        IInputSourceReader noVersion = InputSourceReaderFactory.getReader("{\"service\": {\"name\": \"acme\"}}",
                SourceModel.JSON);
        // A service without a version still gives a reader; only getVersion fails.
        assertThrows(RuntimeException.class, noVersion::getVersion);
        IInputSourceReader noPrefix = InputSourceReaderFactory.getReader(YANG.replace("    prefix \"acme\";\n", ""),
                SourceModel.YANG);
        // Unlike the JSON case, a YANG module without a prefix gives null instead of throwing, and
        // the other fields are still read.
        assertNull(noPrefix.getModulePrefix());
        assertEquals("urn:example:acme", noPrefix.getNamespace());
    }
}
