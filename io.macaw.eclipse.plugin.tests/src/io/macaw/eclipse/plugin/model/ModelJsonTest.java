/*
 * Checks that the repository and SDK settings objects read and write their JSON shapes, and that
 * property setters keep the default tag label and the build-server credential type consistent. The
 * repository test reads one sample object and checks every getter. It then writes the object back
 * and compares it with the parsed sample. Finally it switches the credential type and reads the
 * new output into a fresh object. The label test and the credential test drive the setters with
 * property keys, in a set order.
 */
package io.macaw.eclipse.plugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.macaw.eclipse.plugin.utils.BuildServerUserCredentialType;

import java.io.StringReader;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

/**
 * In the model's package, where the protected toJson/fromJson of the parts can be reached.
 */
class ModelJsonTest {

    /**
     * Sample repository written with single quotes so it needs no escapes; json turns them into
     * double quotes, so no value here may itself contain a single quote. The build-server part
     * uses the key-file type, so it has a key file and passphrase but no password.
     */
    private static final String REPO = "{'id':'6f1c2b1e-8a43-4d8e-9b1a-0c2d3e4f5a6b','name':'dev','defaultSelection':true,"
            + "'mdr':{'repositoryName':'dev-repo','endpointURL':'http://localhost:8080/mdr','token':'t0k3n',"
            + "'allowedTagLabels':['latest','stable'],'tagLabelDefault':'stable'},"
            + "'docker':{'host':'localhost','port':'5000','username':'macaw','password':'secret','email':'m@localhost'},"
            + "'build-server':{'server':'build.example','user':'ci','credentialType':'key-file',"
            + "'keyFile':'/keys/id_rsa','keyPassphrase':'phrase'}}";

    private static JsonObject json(String text) {
        // Later checks compare parsed JsonObject values, which are maps, so key order and spacing
        // in REPO do not matter.
        return Json.createReader(new StringReader(text.replace('\'', '"'))).readObject();
    }

    /**
     * Gives the allowed label names in list order; with defaultsOnly true only labels marked as
     * default pass, so with default 'stable' this gives [stable], and [latest, stable] otherwise.
     */
    private static List<String> labels(MdrInfo mdr, boolean defaultsOnly) {
        return mdr.getAllowedTagLabels().stream().filter(label -> !defaultsOnly || label.isDefaultSelection())
                .map(TagLabelInfo::getName).collect(Collectors.toList());
    }

    @Test
    void repositoryJsonRoundTrip() {
        RepositoryInfo repo = new RepositoryInfo();
        repo.fromJson(json(REPO));
        assertEquals("6f1c2b1e-8a43-4d8e-9b1a-0c2d3e4f5a6b", repo.getId());
        assertTrue(repo.isDefaultSelection());
        MdrInfo mdr = repo.getMdr();
        assertEquals(List.of("dev-repo", "http://localhost:8080/mdr", "t0k3n"),
                List.of(mdr.getName(), mdr.getEndpointURL(), mdr.getToken()));
        assertEquals(List.of("latest", "stable"), labels(mdr, false));
        assertEquals(List.of("stable"), labels(mdr, true));
        DockerServerInfo d = repo.getDocker();
        assertEquals(List.of("localhost", "5000", "macaw", "secret", "m@localhost"),
                List.of(d.getHost(), d.getPort(), d.getUsername(), d.getPassword(), d.getEmail()));
        BuildServerInfo server = repo.getBuildServer();
        assertEquals(BuildServerUserCredentialType.KEY_FILE, server.getCredentialType());
        assertEquals(List.of("build.example", "ci", "/keys/id_rsa", "phrase"),
                List.of(server.getServer(), server.getUser(), server.getKeyFile(), server.getKeyPassphrase()));

        // Writing gives back the same JSON; a password is not written while the type is key-file.
        server.setPassword("pw");
        // Equality is over the whole parsed object, so one extra or missing key in any part fails
        // here.
        assertEquals(json(REPO), repo.toJson().build());

        // After the switch, the build-server object holds exactly these four keys: the key file
        // and passphrase read earlier are dropped, and the password set above appears.
        server.setCredentialType(BuildServerUserCredentialType.PASSWORD);
        JsonObject passwordJson = repo.toJson().build();
        assertEquals(Set.of("server", "user", "credentialType", "password"),
                passwordJson.getJsonObject("build-server").keySet());
        RepositoryInfo read = new RepositoryInfo();
        read.fromJson(passwordJson);
        assertEquals(BuildServerUserCredentialType.PASSWORD, read.getBuildServer().getCredentialType());
        assertEquals("pw", read.getBuildServer().getPassword());
        // Reading the password form back leaves the key file null, since that key was not written.
        assertNull(read.getBuildServer().getKeyFile());
    }

    @Test
    void sdkJsonRoundTrip() {
        SdkInfo sdk = new SdkInfo();
        sdk.setName("Macaw SDK");
        sdk.setVersion("1.2.0");
        sdk.setLocation("/opt/macaw-sdk");
        sdk.setDefaultSelection(true);
        SdkInfo read = new SdkInfo();
        read.fromJson(sdk.toJson().build());
        // The id is never set, so comparing the two ids shows that whatever id the first object
        // holds goes through toJson and fromJson unchanged.
        assertEquals(List.of(sdk.getId(), "Macaw SDK", "1.2.0", "/opt/macaw-sdk"),
                List.of(read.getId(), read.getName(), read.getVersion(), read.getLocation()));
        assertTrue(read.isDefaultSelection());
    }

    @Test
    void defaultLabelMarksOnlyAnExistingLabel() {
        MdrInfo mdr = new MdrInfo();
        // The default is set before the allowed list exists, and stays unapplied once the list
        // arrives, so a default only marks labels present when it is set.
        mdr.setProperty("mdr.tag.label.default", "stable");
        mdr.setProperty("mdr.tag.label.allowed", "latest,stable");
        assertEquals(List.of(), labels(mdr, true));
        // 'nightly' is not among the allowed labels and marks none; setting 'stable' again once
        // the list exists marks it.
        mdr.setProperty("mdr.tag.label.default", "nightly");
        assertEquals(List.of(), labels(mdr, true));
        mdr.setProperty("mdr.tag.label.default", "stable");
        assertEquals(List.of("stable"), labels(mdr, true));
    }

    @Test
    void settingKeyFileOrPasswordSwitchesCredentialType() {
        BuildServerInfo server = new BuildServerInfo();
        // A non-empty password switches the type to PASSWORD and a non-empty key file to KEY_FILE;
        // an empty value for either leaves the current type as it is.
        server.setProperty("build.server.user.password", "pw");
        assertEquals(BuildServerUserCredentialType.PASSWORD, server.getCredentialType());
        server.setProperty("build.server.user.key.file", "");
        assertEquals(BuildServerUserCredentialType.PASSWORD, server.getCredentialType());
        server.setProperty("build.server.user.key.file", "/keys/id_rsa");
        assertEquals(BuildServerUserCredentialType.KEY_FILE, server.getCredentialType());
        server.setProperty("build.server.user.password", "");
        assertEquals(BuildServerUserCredentialType.KEY_FILE, server.getCredentialType());
    }
}
