package com.vallenix.insight.zmq;

import java.io.File;
import java.net.URI;

/**
 * This is a helper class to perform some bootstrapping of
 * native libraries so that we can programmatically set
 * the path.  The libraries are loaded from the NATIVE resource
 * folder, organized by architecture and operating system.
 *
 * NOTE: Update this list when adding a new native library!
 *
 */
public class NativeLibraryHelper {

    public static void loadLibraries() throws Exception {
        String osArch = System.getProperty("os.arch");
        String osName = System.getProperty("os.name");

        // The Windows os.name includes a version, e.g. "Windows 10", so any name containing
        // "windows" is normalized before the switch.
        if (osName.toLowerCase().contains("windows")) {
            osName = "Windows";
        }

        // Other names must match exactly what the JVM reports.
        switch (osName) {
        case "Linux":
            loadLibrary(osArch, osName, "libzmq.so.4");
            break;

        case "Mac OS X":
            loadLibrary(osArch, osName, "libzmq.3.dylib");
            break;

        case "Windows" :
            // Loaded in this order so that the runtime DLLs are already in the process when libzmq
            // is loaded.
            loadLibrary(osArch, osName, "msvcr110.dll");
            loadLibrary(osArch, osName, "msvcp110.dll");
            loadLibrary(osArch, osName, "libzmq-v110-mt-3_2_3.dll");
            break;

        default:
            throw new Exception("Unsupported operating system: " + osName);
        }
    }

    private static void loadLibrary(String osArch, String osName, String filename) throws Exception {
        // Gives a path such as "/amd64/Linux/libzmq.so.4" under the NATIVE resource folder.
        String path = String.format("/%s/%s/%s",osArch,osName,filename);
        URI uri = new URI(NativeLibraryHelper.class.getResource("/NATIVE").toString() + path);
        // new File(URI) accepts only "file:" URIs, so NATIVE must be on the filesystem, not inside
        // a jar; otherwise it throws IllegalArgumentException.
        File file = new File(uri);
        if (!file.exists()) {
            throw new Exception("Could not load library file " + file.getAbsolutePath() + ". Please ensure you are" +
                    " using a supported operating system and architecture for Insight.");
        }
        System.load(file.getAbsolutePath());
    }
}
