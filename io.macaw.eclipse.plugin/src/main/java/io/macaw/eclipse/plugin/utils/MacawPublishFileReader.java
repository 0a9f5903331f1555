/*
 * Reads and rewrites the INI-style settings file used by the publish tool. load reads line by
 * line, and a bracketed header other than DEFAULT, mdr or docker opens a repository. That
 * repository's properties go to its build server, MDR or Docker holder, chosen by the first
 * segment of each key. Lines before the first repository header are kept verbatim in fileLines.
 * store writes those back and then appends one repository section, so load must run on the same
 * instance before store.
 */
package io.macaw.eclipse.plugin.utils;

import io.macaw.eclipse.plugin.model.IPropertyHolder;
import io.macaw.eclipse.plugin.model.RepositoryInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacawPublishFileReader {

    private static final String NEWLINE = "\n";
    /**
     * Grows across load calls on one instance, because it is never cleared.
     */
    private final List<String> fileLines = new ArrayList<>();

    public List<RepositoryInfo> load(String mdrFilePath) throws FileNotFoundException, IOException {
        List<RepositoryInfo> repositories = new ArrayList<>();
        try (BufferedReader fileReader = new BufferedReader(new FileReader(mdrFilePath))) {
            String line = null;
            String propKey = null;
            String propValue = null;
            boolean repoScope = false;
            RepositoryInfo repoInfo = null;
            while ((line = fileReader.readLine()) != null) {
                if (line.trim().startsWith("[")) {
                    // Takes the text between the first [ and the next ], so "[dev]" yields dev.
                    Pattern pattern = Pattern.compile("\\[(.*?)\\]");
                    Matcher matcher = pattern.matcher(line);
                    matcher.find();
                    String constructName = matcher.group(1);
                    // Global sections are not repositories and are handled like any other line
                    if (!constructName.equals("DEFAULT") && !constructName.equals("mdr") && !constructName.equals("docker")) {
                        repoInfo = new RepositoryInfo();
                        repoInfo.setName(constructName);
                        repositories.add(repoInfo);
                        repoScope = true;
                        continue;
                    }
                }
                if (repoScope) {
                    // Inside a repository, lines without =, such as blank lines, are skipped.
                    if (!line.contains("=")) {
                        continue;
                    }
                    // The limit of 2 keeps any later = in the value, so "mdr.url=a=b" gives key
                    // mdr.url and value a=b.
                    String[] prop = line.split("=", 2);
                    propKey = prop[0].trim();
                    propValue = prop.length > 1 ? prop[1].trim() : "";
                    // Routes on the part before the first dot: build.server.host goes to the build
                    // server holder, which is created when its first property arrives, and keys
                    // with any other prefix are dropped.
                    switch (propKey.split("\\.")[0]) {
                        case "build": 
                            if (repoInfo.getBuildServer() == null) {
                                repoInfo.initializeBuildServerInfo();
                            }
                            repoInfo.getBuildServer().setProperty(propKey, propValue);
                            break;
                        case "mdr": 
                            repoInfo.getMdr().setProperty(propKey, propValue);
                            break;
                        case "docker": 
                            repoInfo.getDocker().setProperty(propKey, propValue);
                            break;
                        default:
                            break;
                    }
                } else {
                    fileLines.add(line);
                }
            }
        }
        return repositories;
    }

    public void store(RepositoryInfo repositoryInfo, String targetMdrFilePath) throws IOException {
        // Replaces any existing file with the kept global lines, then reopens it in append mode
        // for the repository section.
        Files.write(Paths.get(targetMdrFilePath), fileLines);
        try (OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(targetMdrFilePath, true))) {
            fileWriter.write(NEWLINE);
            // Each write starts with a newline instead of ending with one, so the header follows
            // the globals on a fresh line and the file ends without a trailing newline.
            fileWriter.write("[" + repositoryInfo.getName() + "]");
            writeProperties(repositoryInfo.getMdr(), fileWriter);
            writeProperties(repositoryInfo.getDocker(), fileWriter);
            writeProperties(repositoryInfo.getBuildServer(), fileWriter);
        }
    }

    private void writeProperties(IPropertyHolder propertyHolder, OutputStreamWriter fileWriter)
            throws IOException {
        // A holder may be null, for example a build server that was never initialised; such
        // holders are left out.
        if (propertyHolder == null) {
            return;
        }
        for (Map.Entry<String, String> property : propertyHolder.getPropertiesAsMap().entrySet()) {
            fileWriter.write(NEWLINE);
            fileWriter.write(property.getKey() + "=" + property.getValue());
        }
    }

}
