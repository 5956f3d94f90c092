package oracle.mds.internal.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.mds.naming.DocumentName;
import oracle.mds.naming.ReferenceException;

/**
 * Static helpers for file stores: splitting a metadata path into directories
 * and mapping files to document names and back.
 */
public final class FileUtils
{
  private FileUtils()
  {
  }

  /**
   * Split a metadata path into its directories. Entries are separated by the
   * platform's path separator and trimmed; empty entries are dropped.
   * @param metadataPath a path of one or more directories
   * @return the entries of the path, in order
   */
  public static String[] getPDFilePathDirs(String metadataPath)
  {
    List<String> dirs = new ArrayList<String>();
    for (String entry : metadataPath.split(File.pathSeparator))
    {
      String dir = entry.trim();
      if (dir.length() > 0)
      {
        dirs.add(dir);
      }
    }
    return dirs.toArray(new String[0]);
  }

  /**
   * Find, for each directory of a metadata path, the other directories of the
   * path that lie inside it. Files under those belong to the inner directory
   * only, so each document has one name.
   * @param dirs the directories of a metadata path
   * @return for each directory, the list of directories (as <code>File</code>)
   *         to leave out when it is read; directories with none are not keys
   */
  public static Map<String, List<File>> getExcludedPaths(List<String> dirs)
  {
    Map<String, List<File>> excluded = new HashMap<String, List<File>>();
    for (String outer : dirs)
    {
      File outerDir = canonical(new File(outer));
      for (String inner : dirs)
      {
        File innerDir = canonical(new File(inner));
        if (!innerDir.equals(outerDir) && isUnder(innerDir, outerDir))
        {
          List<File> list = excluded.get(outer);
          if (list == null)
          {
            list = new ArrayList<File>();
            excluded.put(outer, list);
          }
          list.add(innerDir);
        }
      }
    }
    return excluded;
  }

  /**
   * Return the directory under which a store's documents lie in one directory
   * of its metadata path: the directory itself, or its partition subdirectory.
   * @param dir a directory of the metadata path
   * @param partition the partition name, or null
   * @return the root directory of the documents
   */
  public static File getDocumentRoot(String dir, String partition)
  {
    return (partition == null) ? new File(dir) : new File(dir, partition);
  }

  /**
   * Return the file of a document under a root directory.
   * @param root the root directory of the documents
   * @param absoluteName the absolute name of the document, such as "/a/b.xml"
   * @return the file, which may not exist
   */
  public static File getDocumentFile(File root, String absoluteName)
  {
    return new File(root, absoluteName.substring(1).replace('/', File.separatorChar));
  }

  /**
   * Tell whether a file lies under one of the directories to leave out for a
   * directory of the metadata path.
   * @param file the file
   * @param dir the directory of the metadata path
   * @param excludedPaths the map of {@link #getExcludedPaths}
   * @return true if the file belongs to another directory of the path
   */
  public static boolean isExcluded(File file, String dir, Map excludedPaths)
  {
    Object excluded = excludedPaths.get(dir);
    if (excluded instanceof List)
    {
      File canonicalFile = canonical(file);
      for (Object excludedDir : (List<?>)excluded)
      {
        if (isUnder(canonicalFile, (File)excludedDir))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Return the name of the document that a URL locates in a file store.
   * @param documentURL a file URL
   * @param dirs the directories of the store's metadata path
   * @param partition the store's partition, or null
   * @param excludedPaths the map of {@link #getExcludedPaths}
   * @return the document's name, or null if the URL is not a file of the
   *         store
   */
  public static DocumentName getDocumentName(URL documentURL, String[] dirs,
                                             String partition,
                                             Map excludedPaths)
  {
    File file;
    try
    {
      file = canonical(new File(documentURL.toURI()));
    }
    catch (URISyntaxException e)
    {
      return null;
    }
    catch (IllegalArgumentException e)
    {
      return null; // not a file URL
    }
    for (String dir : dirs)
    {
      File root = canonical(getDocumentRoot(dir, partition));
      if (isUnder(file, root) && !file.equals(root) &&
          !isExcluded(file, dir, excludedPaths))
      {
        String relative =
          file.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
        if (!relative.startsWith("/"))
        {
          relative = "/" + relative;
        }
        try
        {
          return DocumentName.create(relative);
        }
        catch (ReferenceException e)
        {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * @return true if <code>file</code> is <code>dir</code> or lies under it;
   *         both canonical
   */
  private static boolean isUnder(File file, File dir)
  {
    for (File f = file; f != null; f = f.getParentFile())
    {
      if (f.equals(dir))
      {
        return true;
      }
    }
    return false;
  }

  private static File canonical(File file)
  {
    try
    {
      return file.getCanonicalFile();
    }
    catch (IOException e)
    {
      return file.getAbsoluteFile();
    }
  }
}
