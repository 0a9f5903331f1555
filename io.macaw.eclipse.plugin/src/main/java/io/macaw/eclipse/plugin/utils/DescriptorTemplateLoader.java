/*
 * Loads the service descriptor templates bundled with the plug-in once, when the shared instance
 * is first requested, and keeps them in memory. Each JSON file in the bundle's templates folder is
 * read and handed to an input source reader for its module prefix and description. An optional
 * companion .info file supplies a longer description. The file named new.json is kept apart as the
 * empty template, and the rest are filtered and ordered by a fixed list of names. A file that
 * fails to load is logged as a warning and skipped.
 */
package io.macaw.eclipse.plugin.utils;

import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.input.IInputSourceReader;
import io.macaw.eclipse.plugin.input.InputSourceReaderFactory;
import io.macaw.eclipse.plugin.model.ServiceTemplateInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DescriptorTemplateLoader {

    private static DescriptorTemplateLoader instance = null;

    /**
     * Creates the loader on the first call, which scans the bundle at that moment; later calls
     * return the same instance and never rescan.
     */
    public static DescriptorTemplateLoader getInstance() {
        if (instance == null) {
            instance = new DescriptorTemplateLoader();
        }
        return instance;
    }

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Sets both which named templates are offered and their order; a template whose module prefix
     * is not in this list is never returned by getServiceTemplates.
     */
    private final String[] descriptorOrder = {
            "whatsmyname",
            "todo-list",
            "issue-tracker",
            "employee",
            "intranet-portal",
            "accounts",
            "portfolio",
            "quotesservice"
    };
    
    private final List<ServiceTemplateInfo> serviceTemplates = new ArrayList<>();
    private ServiceTemplateInfo newEmptyTemplate;

    private DescriptorTemplateLoader() {
        initialize();
    }

    private void initialize() {
        Bundle bundle = Activator.getDefault().getBundle();
        // The false flag limits the search to the templates folder itself, without its subfolders.
        Enumeration<URL> templateFiles = bundle.findEntries("templates",
                                                                "*.json", false);
        if (templateFiles == null || !templateFiles.hasMoreElements()) {
            logger.error("Could not find/load templates in the bundle");
            return;
        }
        Map<String, ServiceTemplateInfo> templateMap = new HashMap<>();
        while (templateFiles.hasMoreElements()) {
            URL templateFileURL = templateFiles.nextElement();
            String templateFile = templateFileURL.getFile();
            try {
                IPath templateFilePath = new Path(templateFile);
                ServiceTemplateInfo serviceTemplate = new ServiceTemplateInfo(templateFile);
                serviceTemplate.setFileContents(Utils.getFileContents(templateFileURL));
                SourceModel sourceType = SourceModel.getFromType(templateFilePath.getFileExtension());
                IInputSourceReader inputSourceReader = InputSourceReaderFactory.getReader(serviceTemplate.getFileContents(), sourceType);
                String moduleName = inputSourceReader.getModulePrefix();
                String description = inputSourceReader.getDescription();
                serviceTemplate.setName(moduleName);
                serviceTemplate.setDescription(description);
                //Check for more details with name appended by .info
                IPath templateInfoPath = templateFilePath.addFileExtension("info");
                URL templateInfoURL = bundle.getEntry(templateInfoPath.toString());
                if (templateInfoURL != null) {
                    serviceTemplate.setDetailedDescription(Utils.getFileContents(templateInfoURL));
                }
                if (templateFilePath.lastSegment().equals("new.json")) {
                    newEmptyTemplate = serviceTemplate;
                } else {
                    // Templates are keyed by module prefix, so when two files share a prefix only
                    // the one read last is kept.
                    templateMap.put(serviceTemplate.getName(), serviceTemplate);
                }
            } catch (Exception e) {
                Activator.getDefault().logStatus(new Status(IStatus.WARNING, Activator.PLUGIN_ID,
                                    "Unable to load template - " + templateFile, e));
            }
        }
        if (templateMap.isEmpty()) {
            return;
        }
        // Walking the fixed list rather than the map gives a stable order, since a HashMap
        // iterates in no set order.
        for (String name : descriptorOrder) {
            if (templateMap.containsKey(name)) {
                serviceTemplates.add(templateMap.get(name));
            }
        }

    }

    
    /**
     * Returns the internal list itself; it is empty when no templates were found or none matched
     * the fixed list.
     */
    public List<ServiceTemplateInfo> getServiceTemplates() {
        return serviceTemplates;
    }

    /**
     * Null when new.json was absent or failed to load.
     */
    public ServiceTemplateInfo getNewEmptyTemplate() {
        return newEmptyTemplate;
    }
    
    
}
