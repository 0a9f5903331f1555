/*
 * Reads the registered SDK installs from a JSON array file in the plugin's preference store and
 * turns each element into an SdkInfo. The default and by-id lookups rescan that file on every
 * call, so nothing is cached between calls. It also reads an SDK's version text from a file in its
 * install directory and exposes a fixed QualifiedName whose local name is sdk-id.
 */
package io.macaw.eclipse.plugin.utils;

import io.macaw.eclipse.core.preferences.PreferenceConstants;
import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.model.SdkInfo;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;

/**
 * Utilities for retrieving the SDK installation
 */
public class SdkUtils {
    
    private static final String VERSION_FILE = "version.info";

    private static final QualifiedName PROJECT_SDK_ID = new QualifiedName( Activator.PLUGIN_ID, "sdk-id" );

    public static List<SdkInfo> loadSdkInfo() {
        List<SdkInfo> sdks = new ArrayList<>();
        IPath dataPath = PreferenceConstants.getPreferenceFileStorePath();
        IPath dataFilePath = dataPath.append( MacawConstants.STORE_MACAW_SDK_INSTALLS );
        // A missing store file is not an error and yields an empty list.
        if( dataFilePath.toFile().exists() ) {
            try (JsonReader reader = Json.createReader( new FileReader( dataFilePath.toFile() ) )) {
                JsonArray sdkJsonArray = reader.readArray();
                Iterator<JsonValue> jsonIter = sdkJsonArray.iterator();
                while( jsonIter.hasNext() ) {
                    // Each element must be a JSON object, or the cast throws. The catch below then
                    // logs it, and the list keeps only the SDKs read before that element.
                    JsonObject sdkObject = (JsonObject) jsonIter.next();
                    SdkInfo info = new SdkInfo();
                    info.fromJson( sdkObject );
                    sdks.add( info );
                }
            } catch( Exception e ) {
                // Read and parse failures are logged rather than thrown, so callers always get a
                // list back, possibly empty or partial.
                Activator.getDefault().logStatus( new Status( IStatus.ERROR,
                    Activator.PLUGIN_ID, "Error while loading SDKs", e ) );
            }
        }
        return sdks;
    }

    /**
     * Returns the first entry flagged as default, in file order, or null when none is flagged or
     * the file is missing.
     */
    public static SdkInfo getDefaultMacawSdk() {
        for( SdkInfo sdkInfo : loadSdkInfo() ) {
            if( sdkInfo.isDefaultSelection() ) {
                return sdkInfo;
            }
        }
        return null;
    }

    public static String getSdkVersion( String location ) {
        Path locationDirectory = Paths.get( location );
        // A missing directory, a missing version file and a failed read all fall through to
        // VERSION_UNKNOWN.
        if( Files.exists( locationDirectory ) ) {
            Path versionFilePath = locationDirectory.resolve( VERSION_FILE );
            if( Files.exists( versionFilePath ) ) {
                try {
                    // Returns whatever Utils.getFileContents yields for the whole file.
                    return Utils.getFileContents( versionFilePath.toUri().toURL() );
                } catch( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
        return SdkInfo.VERSION_UNKNOWN;
    }

    public static QualifiedName getSdkQualifiedNameKey() {
        return PROJECT_SDK_ID;
    }

    /**
     * Matches by exact id equality and returns the first match in file order, or null when no
     * entry matches.
     */
    public static SdkInfo getSdkInfoFromId( String sdkId ) {
        for( SdkInfo sdkInfo : loadSdkInfo() ) {
            if( sdkInfo.getId().equals( sdkId ) ) {
                return sdkInfo;
            }
        }
        return null;
    }

}
