/*
 * Replaces DexFile's native class definition, so a class asked for by name is loaded from JVM
 * class files in the opened file instead. Each file path gets one URLClassLoader, cached in a
 * static map, so all classes from one file share a loader and see each other's types. That
 * loader's parent is the parent of the loader Android passes in. A missing file, a bad URL or an
 * absent class each answer null rather than throwing.
 */
package com.pribelio.shadows;

import dalvik.system.DexFile;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for ART's dex loading under Robolectric. On the JVM, DexFile's natives do nothing, so
 * a DexClassLoader (as PluginManager builds) finds no class in its file. Plugin files served by
 * the local back end carry JVM class files instead of classes.dex; this shadow defines a class
 * from the file the DexFile was opened on. The classes get their own loader over that file whose
 * parent is the host's loader, as DexClassLoader's parent is (so host types such as IThemePlugin
 * are shared). Registered in src/test/resources/robolectric.properties (shadows=...).
 */
@Implements(DexFile.class)
public class ShadowPluginDexFile {

    /**
     * Keyed by the DexFile's path. Entries are never removed, so later DexFiles on the same path
     * reuse the first loader and get the same Class objects.
     */
    private static final Map<String, URLClassLoader> LOADERS = new HashMap<>();

    @Implementation
    protected static Class<?> defineClassNative(String name, ClassLoader loader, Object cookie,
            DexFile dexFile) {
        String path = dexFile.getName();
        // A null name, or a path that is not a regular file, yields null rather than an exception.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        URLClassLoader fileLoader;
        // Holding the map's lock makes the check and the put one step. Two threads reading from
        // one file therefore cannot build two loaders and define the same class twice.
        synchronized (LOADERS) {
            fileLoader = LOADERS.get(path);
            if (fileLoader == null) {
                try {
                    // A file URL that does not end in a slash is read by URLClassLoader as a
                    // jar/zip archive of class files.
                    fileLoader = new URLClassLoader(new URL[]{new File(path).toURI().toURL()},
                            loader.getParent());
                } catch (MalformedURLException e) {
                    return null;
                }
                LOADERS.put(path, fileLoader);
            }
        }
        try {
            // Names arrive in slash form, so a/b/C becomes a.b.C, the binary name loadClass
            // expects.
            return fileLoader.loadClass(name.replace('/', '.'));
        } catch (ClassNotFoundException e) {
            // Not in this file: the next path element (or the caller) reports it.
            return null;
        }
    }

    // Robolectric's own DexFile shadow answers this; kept so replacing it changes nothing else.
    @Implementation
    protected static boolean isDexOptNeeded(String fileName) {
        return false;
    }
}
