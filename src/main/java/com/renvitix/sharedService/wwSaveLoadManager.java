/*
 * Static file helpers that save and load whole strings, copy single files or directory trees
 * through file channels, delete recursively and extract zip archives into a folder. Each overload
 * that takes a path string wraps it in a File and delegates. CacheManager reads and writes its
 * JSON through load and save, and FileSaveAsyncHttpHandler stores downloads through copyFile or
 * unzipFileAndSave.
 */
package com.renvitix.sharedService;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class wwSaveLoadManager {
  private static final String TAG = "wwSaveLoadManager";
  /**
   * Byte count read per chunk while extracting one zip entry.
   */
  private static final int BUFFER = 1024;

  /**
   * Replaces the file's contents, encoding with the platform default charset; any exception is
   * only printed, so the caller gets no sign of failure.
   */
  public static void save(String contentsStr, File file) {
    try {
      FileOutputStream stream = new FileOutputStream(file);
      stream.write(contentsStr.getBytes());
      stream.close();
      Log.i(TAG, "file saved: " + file.getAbsolutePath());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void save(String contentsStr, String filePath) {
    wwSaveLoadManager.save(contentsStr, new File(filePath));
  }

  /**
   * The RuntimeException thrown when mkdirs fails is not caught in unzipFileAndSave, so it reaches
   * that method's caller.
   */
  private static void createDir(File dir) {
    if (dir.exists()) {
      return;
    }
    Log.v(TAG, "Creating dir " + dir.getName());
    if (!dir.mkdirs())
      throw new RuntimeException("Can not create dir " + dir);
  }

  /**
   * Compares canonical paths, so an entry name with "..", an absolute path or a symlink cannot
   * resolve outside baseDir. Example: base /data/out with entry "../x" resolves to /data/x, which
   * lacks the prefix "/data/out/" and throws. The separator is appended so a sibling such as
   * /data/outer does not pass.
   */
  private static File entryFile(File baseDir, String entryName) throws IOException {
    File file = new File(baseDir, entryName);
    String basePath = baseDir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
      throw new IOException("Zip entry is outside of the target dir: " + entryName);
    }
    return file;
  }

  public static boolean copyFile(File source, String destPath) throws IOException {
    if (!source.exists()) {
      return false;
    }
    return copyFile(source, new File(destPath));
  }

  /**
   * For a directory, dest is made with a single-level mkdir and each child is copied recursively.
   * Child results are not checked, so true is returned once the walk ends; only a missing source
   * gives false.
   */
  public static boolean copyFile(File source, File dest) throws IOException {
    if (!source.exists()) {
      return false;
    }

    if (source.isDirectory()) {
      if (!dest.exists())
        dest.mkdir();
      for (String child : source.list())
        copyFile(new File(source, child), new File(dest, child));
    } else {
      if (!dest.exists()) dest.createNewFile();

      FileChannel iChannel = null, oChannel = null;
      try {
        iChannel = new FileInputStream(source).getChannel();
        oChannel = new FileOutputStream(dest).getChannel();
        copyChannel(iChannel, oChannel, source);
      } finally {
        if (iChannel != null) iChannel.close();
        if (oChannel != null) oChannel.close();
      }
    }
    return true;
  }

  /**
   * Copies the whole of source into dest from position 0. A single transferFrom call may copy
   * fewer bytes than size() for large files, so it repeats until all are copied.
   */
  public static void copyChannel(FileChannel source, FileChannel dest, File sourceFile) throws IOException {
    long size = source.size();
    long position = 0;
    while (position < size) {
      long transferred = dest.transferFrom(source, position, size - position);
      // A zero transfer would otherwise loop forever, so any call that moves no bytes stops the
      // copy.
      if (transferred <= 0)
        throw new IOException("Could not copy all bytes of " + sourceFile);
      position += transferred;
    }
  }

  /**
   * Children are deleted first because a directory must be empty to delete. Once one child fails,
   * the && stops further deletes, and the directory itself is kept.
   */
  public static boolean delete(File path) {
    boolean succeed = true;
    if (path.isDirectory())
      for (File child : path.listFiles())
        succeed = succeed && delete(child);
    return succeed && path.delete();
  }

  public static boolean unzip(String zipDir, String outputDir) throws IOException {
    return unzipFileAndSave(new File(zipDir), outputDir);
  }
  /**
   * Returns false when the zip is missing or the output folder cannot be made, and true after
   * every entry is written. An entry path check or I/O error throws instead, leaving the entries
   * already extracted on disk.
   */
  public static boolean unzipFileAndSave(File zipFile, String outputDir) throws IOException {
    if (!zipFile.exists()) {
      Log.e(TAG, "Trying to save a file that's not exist: " + zipFile.getPath());
      return false;
    }

    FileInputStream fis = null;
    ZipInputStream zis = null;

    try {
      fis = new FileInputStream(zipFile);
      zis = new ZipInputStream(fis);

      File extractDir = new File(outputDir);
      if (!(extractDir.exists() || extractDir.mkdirs())) {
        Log.e(TAG, "Failed to make a new dir at path:" + outputDir);
        fis.close();
        zis.close();
        return false;
      }

      ZipEntry ze;
      while ((ze = zis.getNextEntry()) != null) {
        Log.d(TAG, "Decompress Unzipping " + ze.getName());

        if (ze.isDirectory()) {
          File dir = entryFile(extractDir, ze.getName());
          createDir(dir);
          continue;
        }

        // The parent is created here because an archive may hold file entries without separate
        // directory entries.
        File outputZipFile = entryFile(extractDir, ze.getName());
        if (!outputZipFile.getParentFile().exists())
          createDir(outputZipFile.getParentFile());

        FileOutputStream fout = null;
        BufferedOutputStream out = null;
        try {
          fout = new FileOutputStream(outputZipFile);
          out = new BufferedOutputStream(fout);
          // Reads from the zip stream only until the end of the current entry, where read returns
          // -1.
          BufferedInputStream in = new BufferedInputStream(zis);
          byte data[] = new byte[BUFFER];
          int count;
          while ((count = in.read(data, 0, BUFFER)) >= 0) {
            out.write(data, 0, count);
          }
          out.flush();
          Log.d(TAG, "saved: " + outputDir + "/" + ze.getName());
        } finally {
          if (fout != null) {
            fout.close();
          }
          if (out != null) {
            out.close();
          }
          // Done in finally so the stream moves past this entry even if writing it failed.
          zis.closeEntry();
        }
      }
    } finally {
      if (fis != null) {
        fis.close();
      }
      if (zis != null) {
        zis.close();
      }
    }
    return true;
  }

  /**
   * Reads as many bytes as available() reports and decodes them with the default charset. It
   * returns null when the file is missing or reading fails, and CacheManager.init then starts with
   * an empty cache.
   */
  public static String load(File file) {
    if (!file.exists()) {
      Log.w(TAG, "Failed to find file: " + file.getAbsolutePath());
      return null;
    }
    try {
      FileInputStream stream = new FileInputStream(file);
      int size = stream.available();
      byte[] buffer = new byte[size];
      stream.read(buffer);
      stream.close();
      return new String(buffer);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static String load(String filePath) {
    return wwSaveLoadManager.load(new File(filePath));
  }

  public static InputStream loadInputStream(String filePath) {
    return wwSaveLoadManager.loadInputStream(new File(filePath));
  }

  /**
   * The returned stream is left open, so the caller must close it.
   */
  public static InputStream loadInputStream(File file) {
    if (!file.exists()) {
      Log.w(TAG, "Failed to find file: " + file.getAbsolutePath());
      return null;
    }
    try {
      FileInputStream stream = new FileInputStream(file);
      return stream;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
