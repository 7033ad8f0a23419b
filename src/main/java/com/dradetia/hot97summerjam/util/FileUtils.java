/*
 * Filesystem helpers: reading a whole file as text, recursive copy and delete, extracting zip
 * streams with special handling for map packages, and choosing app storage folders. unzipAll is
 * the core. installMap and installSlideshow feed their streams into it, and with installMap set it
 * imports .sqlite entries through DatabaseHelper, sends nested map-*.zip archives back to
 * installMap, and unpacks other nested zips into sibling folders. Target folders come from getDir,
 * which prefers external storage when it is mounted writable and otherwise uses the cache
 * directory. Install steps leave marker files so later calls skip finished work.
 */
package com.dradetia.hot97summerjam.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.dradetia.hot97summerjam.AppConstants;
import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.database.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SyncFailedException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * Sizes the buffer from available() and decodes the bytes with the platform default charset
     * through ByteArrayOutputStream.toString.
     */
    public static String readFileText(String inputFile, Context context)
            throws IOException {
        InputStream stream = null;
        stream = new FileInputStream(new File(inputFile));

        int size = stream.available();
        byte[] buffer = new byte[size];
        stream.read(buffer);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byteStream.write(buffer);
        byteStream.close();
        stream.close();
        return byteStream.toString();
    }

    /**
     * Children are deleted depth-first before the node itself, since File.delete removes only
     * empty directories; a null argument does nothing.
     */
    public static void deleteRecursively(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                for (File f : file.listFiles()) {
                    deleteRecursively(f);
                }
            }
            file.delete();
        }
    }

    /**
     * Mirrors a tree: missing destination directories are created and each child is copied under
     * the same name; plain files are copied in 1 KB chunks, overwriting an existing destination
     * file.
     */
    public static void copyRecursively(File source, File destination)
            throws IOException {
        if (source.isDirectory()) {
            if (!destination.exists()) {
                destination.mkdir();
            }

            String files[] = source.list();

            for (int i = 0; i < files.length; i++) {
                copyRecursively(new File(source, files[i]), new File(destination, files[i]));
            }
        } else {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(destination);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }


    /**
     * Opens the archive and hands the stream to unzipAll; if the file cannot be opened the result
     * stays false, and errors while closing are swallowed.
     */
    public static boolean unzipFile(File file, File destinationDirectory, boolean installMap) {
        boolean success = false;

        InputStream in = null;
        try {
            in = new FileInputStream(file);
            success = unzipAll(in, destinationDirectory, installMap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return success;
    }

    /**
     * Plain extraction with map handling turned off.
     */
    public static boolean unzip(InputStream zipStream, File destinationDirectory) {
        return unzipAll(zipStream, destinationDirectory, false);
    }

    /**
     * Returns true only when every entry was processed without an I/O error and no nested install
     * or unpack failed; null arguments or a destination that is an existing file give false. With
     * installMap false, entries are only extracted and nested zips are left in place.
     */
    public static boolean unzipAll(InputStream zipStream, File destinationDirectory,
                                   boolean installMap) {
        boolean success = false;
        ZipInputStream in = null;
        File file = null;
        InputStream mapFileStream = null;

        if (destinationDirectory == null || zipStream == null) {
            new NullPointerException().printStackTrace();
        } else {
            if (destinationDirectory.exists()) {
                if (!destinationDirectory.isDirectory()) {
                    //Tried to unzip a stream into a destination that is not a directory
                    new Exception("Tried to unzip into a file instead of a directory.").printStackTrace();
                    return success;
                }
            } else {
                destinationDirectory.mkdir();
            }
            //Loop through zip file entries, copying each one to the destination
            //if it is a directory, create it, otherwise, if it is .zip, unzip that as well.
            try {
                in = new ZipInputStream(zipStream);
                boolean shouldSkip = false;
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    //ignore hidden and metadata entries
                    String entryName = entry.getName();
                    // Entries whose full path starts with __ or . are dropped, for example
                    // __MACOSX/ trees.
                    if (entryName.startsWith("__") || entryName.startsWith(".")) {
                        continue;
                    }
                    file = new File(destinationDirectory, entryName);
                    // Entries that resolve outside the destination, such as ../x, are skipped so
                    // extraction stays under the destination.
                    if (!isInsideDirectory(destinationDirectory, file)) {
                        continue;
                    }
                    String fileName = file.getName();
                    // The last path segment is checked too, which catches hidden files inside
                    // subfolders such as maps/.hidden.
                    shouldSkip = fileName.startsWith("__") || fileName.startsWith(".");

                    //database entries are imported instead of extracted
                    if (!shouldSkip && installMap) {
                        if (fileName.endsWith(".sqlite")) {
                            shouldSkip = true;
                            // Example: dbevents.sqlite gives dbevents, then the leading db is
                            // removed, giving events. The database is read straight from the zip
                            // stream at this entry, and the entry is never written to disk.
                            String dbName = fileName.substring(0, fileName.indexOf(".sqlite"));
                            if (dbName.startsWith("db")) {
                                dbName = dbName.replaceFirst("db", "");
                            }
                            new DatabaseHelper(EventApplication.getInstance(), dbName).importDatabase(in);
                        }
                    }
                    if (shouldSkip) {
                        continue;
                    }

                    if (entry.isDirectory())
                        file.mkdir();
                    // Parent folders are made for every entry because an archive may list a file
                    // before its folder.
                    file.getParentFile().mkdirs();

                    if (!entry.isDirectory()) {
                        FileOutputStream out = new FileOutputStream(file);
                        // A 23 KB buffer is used; read returns -1 at the end of the current entry,
                        // not the whole archive, so the loop copies one entry.
                        byte[] buffer = new byte[23 * 1024];
                        int b;
                        while ((b = in.read(buffer)) != -1) {
                            out.write(buffer, 0, b);
                        }
                        out.flush();
                        // The file is synced to disk before closing so it is complete when a
                        // nested zip is reopened below; a failed sync ends extraction with false.
                        out.getFD().sync();
                        out.close();
                    }
                    //if map install
                    if (installMap && fileName.endsWith(".zip")) {
                        //install nested map archive
                        if (fileName.startsWith("map-")) {
                            mapFileStream = null;
                            try {
                                mapFileStream = new FileInputStream(file);

                                // A nested map-*.zip goes through installMap, which derives the
                                // map name from the file name and extracts into its own maps
                                // folder rather than here; any failure aborts the whole
                                // extraction.
                                installMap(EventApplication.getInstance(), file.getName(), mapFileStream,
                                        false);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return success;
                            } finally {
                                try {
                                    mapFileStream.close();
                                } catch (Exception ex) {
                                    // ignore
                                }
                            }
                        } else {
                            // Other nested zips are unpacked beside themselves, e.g.
                            // extras/pack.zip into extras/pack, recursively with map handling on.
                            File unzipDir = new File(destinationDirectory, entry.getName()
                                    .replace(".zip", ""));
                            if (!isInsideDirectory(destinationDirectory, unzipDir)) {
                                return success;
                            }
                            if (!unzipAll(new FileInputStream(file), unzipDir, true)) {
                                return success;
                            }
                        }
                        //delete zip file
                        deleteRecursively(file);
                    }
                }
                //made it this far, everything worked
                success = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (SyncFailedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return success;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links; a separator is appended to
     * the base so /data/app does not accept /data/appx.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * The shorter overloads pass no type, no subtype and externalStorage true on to the full form.
     */
    public static File getDir(Context context, boolean hideFromGallery) {
        return getDir(context, null, true, hideFromGallery);
    }

    public static File getDir(Context context, String type, boolean hideFromGallery) {
        return getDir(context, type, true, hideFromGallery);
    }

    public static File getDir(Context context, String type, boolean externalStorage,
                              boolean hideFromGallery) {
        return getDir(context, type, null, externalStorage, hideFromGallery);
    }

    /**
     * Builds <external>/<package>/<type>/<subtype>/ when external storage is mounted writable,
     * otherwise <cacheDir>/<type>/<subtype>/, leaving out empty parts, and creates the folders if
     * missing.
     */
    public static File getDir(Context context, String type, String subtype,
                              boolean externalStorage,
                              boolean hideFromGallery) {
        File dir = null;

        // use external storage only when it is mounted writable
        boolean canUseExternal = false;
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            canUseExternal = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState)) {
            canUseExternal = false;
        }
        if (canUseExternal) {
            StringBuilder builder = new StringBuilder(Environment.getExternalStorageDirectory()
                    .getAbsolutePath());
            builder.append(File.separator).append(context.getPackageName()).append(File.separator);
            if (!StringUtils.isEmpty(type)) {
                builder.append(type).append(File.separator);
            }
            if (!StringUtils.isEmpty(subtype)) {
                builder.append(subtype).append(File.separator);
            }
            dir = new File(builder.toString());
            // The external directory is created first so the .nomedia file below can be created
            // in it.
            if (!(dir.exists())) {
                dir.mkdirs();
            }

            if (hideFromGallery) {
                // The builder already ends with a separator, so .nomedia is created inside the
                // folder, which media scanners skip.
                File nomedia = new File(builder.append(".nomedia").toString());
                if (!(nomedia.exists())) {
                    try {
                        nomedia.createNewFile();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        } else {
            // The cache fallback has no package segment and never gets a .nomedia file.
            StringBuilder builder = new StringBuilder(context.getCacheDir().getAbsolutePath());
            builder.append(File.separator);

            if (!StringUtils.isEmpty(type)) {
                builder.append(type).append(File.separator);
            }
            if (!StringUtils.isEmpty(subtype)) {
                builder.append(subtype).append(File.separator);
            }
            dir = new File(builder.toString());
            if (!(dir.exists())) {
                dir.mkdirs();
            }
        }

        return dir;
    }

    /**
     * Prefixes the type with the event code, e.g. code 12 and type maps gives 12/maps, with the
     * subtype as a further folder.
     */
    public static File getVersionedDir(Context context, int eventCode, String type,
                                       String subtype, boolean externalStorage,
                                       boolean hideFromGallery) {
        StringBuilder builder = new StringBuilder(String.valueOf(eventCode));
        builder.append("/").append(type);
        return getDir(context, builder.toString(), subtype, externalStorage, hideFromGallery);
    }

    /**
     * A skin counts as installed when .skin_completed exists in skins/<last code>; getDir creates
     * that folder as a side effect.
     */
    public static boolean isSkinInstalled(Context context) {
        File skinDir = FileUtils.getDir(context, "skins", EventApplication.getLastCode(), true, false);
        File skinComplete = new File(skinDir.getPath(), ".skin_completed");
        return skinComplete.exists();
    }

    /**
     * Extracts only when neither the completion marker nor <name>.html exists, unless force is
     * set; the marker is written even when only the html check skipped extraction.
     */
    public static void installMap(Context context, String mapPath, InputStream mapIS,
                                  boolean force)
            throws Exception {
        File mapDirFile = null;
        File mapCompleteFile = null;
        String mapName = null;

        // Paths containing maps/ keep the rest as the name; others lose everything from the first
        // dot and the map- prefix, so map-downtown.zip becomes downtown in maps/downtown.
        if (mapPath.contains("maps/")) {
            mapName = mapPath.replace("maps/", "");
            mapDirFile = getDir(context, "maps", mapName, true, false);
        } else {
            mapName = mapPath.substring(0, mapPath.indexOf(".")).replace("map-", "");
            mapDirFile = getDir(context, "maps", mapName, true, false);
        }
        // Marker file, e.g. .downtown_completed.
        mapCompleteFile = new File(mapDirFile.getPath(), String.format(".%1$s_completed", mapName));

        //Check if the map has already been installed
        if (!mapCompleteFile.exists() || force) {

            StringBuilder builder = new StringBuilder(mapDirFile.getPath());
            builder.append(File.separator).append(mapName).append(".html");
            //Check if the map html file exists
            if (!(new File(builder.toString()).exists()) || force) {
                if (!unzipAll(mapIS, mapDirFile, true)) {
                    // The failure is thrown so a calling unzipAll aborts; no marker is written
                    // then.
                    throw new Exception();
                }
            }

            try {
                // If the marker cannot be created the error is only logged, so the next call
                // repeats the checks.
                mapCompleteFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Extracts into slideshow/ with map handling on, only while slideshow.html is missing.
     */
    public static void installSlideshow(Context context, String slideshowPath,
                                        InputStream slideshowIS) {
        File mapDirFile = null;
        mapDirFile = getDir(context, "slideshow", true, false);
        StringBuilder builder = new StringBuilder(mapDirFile.getPath());
        builder.append(File.separator).append("slideshow").append(".html");
        if (!(new File(builder.toString()).exists())) {
            unzipAll(slideshowIS, mapDirFile, true);
        }
    }

    /**
     * When sdkAtLeast5 is set, reads FLAG_EXTERNAL_STORAGE from this package's ApplicationInfo;
     * otherwise, or if the lookup fails, judges by the files path: /data/ means internal, /mnt/ or
     * /sdcard/ means external, and anything else gives false.
     */
    @SuppressLint("SdCardPath")
    public static boolean isOnExternalStorage(Context context) {
        if (AppConstants.sdkAtLeast5) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                return ((pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE);
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the files path check
            }
        }

        try {
            String filesDir = context.getFilesDir().getAbsolutePath();
            if (filesDir.startsWith("/data/")) {
                return false;
            } else if (filesDir.contains("/mnt/")) {
                return true;
            } else if (filesDir.contains("/sdcard/")) {
                return true;
            }
        } catch (Throwable th) {
            // ignore
        }
        return false;
    }


}
