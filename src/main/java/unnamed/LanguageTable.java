/*
 * Reads UTF-8 text resources one character at a time, first to list the available languages and
 * then to fill a string array for a chosen locale. loadLanguageList must run first: it parses
 * /languagefiles.txt into the parallel vectors codes, names and paths, where index i of each
 * describes one language. loadStrings looks up the locale's index, opens that language's file and
 * copies the lines of the matching block into the caller's array. Only one resource is open at a
 * time, held in reader.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class LanguageTable
{
  public Vector names;
  private Vector paths;
  public Vector codes;

  // Reader for the currently opened resource
  private InputStreamReader reader;
  private InputStream stream;

  // Temporary storage for constructing strings while reading file
  private String line;
  private StringBuffer lineBuf;
  private char[] charBuf;

  // When reading file one character at a time, need to keep track of some other
  // things
  private boolean pendingFirst; // Skip the first character of a newly opened file?

  public LanguageTable()
  {
    names = new Vector();
    paths = new Vector();
    codes = new Vector();
    lineBuf = new StringBuffer();
    charBuf = new char[1];
  }

  public final void loadLanguageList()
  {
    openResource("/languagefiles.txt");
    while (readLine())
    {
      line = line.trim();
      // A blank line or one without a comma names no language and is skipped.
      if (line.indexOf(',') < 0)
      {
        continue;
      }
      // A line with two commas reads as code, name, path, so "en, English, en.txt" adds en,
      // English and en.txt; a line with one comma reads as name, path, with the code left empty.
      if (line.indexOf(',') != line.lastIndexOf(','))
      {
        codes.addElement(line.substring(0, line.indexOf(',')).trim());
        line = line.substring(line.indexOf(',') + 1).trim();
        names.addElement(line.substring(0, line.indexOf(',')).trim());
      }
      else
      {
        names.addElement(line.substring(0, line.indexOf(',')).trim());
        codes.addElement("");
      }
      line = line.substring(line.indexOf(',') + 1).trim();
      paths.addElement(line);
    }
    closeReader();
  }

  /**
   * Tries the full locale first and then its first two characters, so en-US finds en; the locale
   * needs at least two characters for the substring.
   */
  public final boolean hasLanguage(String locale)
  {
    if ((codes.indexOf(locale) != -1) || (codes.indexOf(locale.substring(0, 2)) != -1))
    {
      return true;
    }
    return false;
  }

  public final int indexOfLanguage(String locale)
  {
    int index;
    if ((index = codes.indexOf(locale)) != -1)
    {
      return index;
    }
    int p;
    if ((p = codes.indexOf(locale.substring(0, 2))) != -1)
    {
      return p;
    }
    return -1;
  }

  /**
   * The file is split into blocks by blank lines, and the first non-blank line of each block is a
   * header whose first two characters are compared with the locale's. Lines after the matching
   * header fill needed from index 0, and the next header ends the read. Returns false only for an
   * unknown locale; a file with no matching block still returns true and leaves needed untouched.
   */
  public final boolean loadStrings(String locale, String[] needed)
  {
    if (indexOfLanguage(locale) == -1)
    {
      return false;
    }

    String name = (String) names.elementAt(indexOfLanguage(locale));

    openResource("/" + (String) paths.elementAt(indexOfLanguage(locale)));

    int i = 0;
    boolean found = false;
    // Starts true so that the file's first non-blank line is read as a header.
    boolean justBlanked = true;
    while (readLine())
    {
      line = line.trim();
      if (line.length() > 0 && justBlanked)
      {
        // Treat this as the name of the locale
        if (found)
        {
          break;
        }

        justBlanked = false;
        String sub = locale.substring(0, 2);
        if (line.length() >= 2 && line.substring(0, 2).trim().equals(sub))
        {
          found = true;
        }
      }
      else if (line.length() == 0)
      {
        justBlanked = true;
      }
      else if (found)
      {
        // Treat this as a string in the used locale
        needed[i] = line;
        i++;
      }
    }
    closeReader();

    return true;
  }
  
  /**
   * Collects characters up to a newline or the end of the stream and turns each literal
   * backslash-n into a real newline. Returns false only at the end of the stream with nothing
   * read, so a blank line returns true with line empty.
   */
  private boolean readLine()
  {
    lineBuf.delete(0, lineBuf.length());
    int num = 0;
    boolean done = false;
    
    if (pendingFirst)
    {
      try
      {
        num = reader.read(charBuf, 0, 1);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      pendingFirst = false;
    }
    
    // If there's nothing to read, don't bother
    while (num != -1 && !done)
    {
      num = 0;
      try
      {
        num = reader.read(charBuf, 0, 1);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      if (charBuf[0] == '\n' || num == -1)
      {
        done = true;
      }
      else
      {
        lineBuf.append(charBuf[0]);
      }
    }
    
    line = LanguageTable.unescapeNewlines(lineBuf.toString());
    
    if (num == -1 && lineBuf.length() <= 0)
    {
      return false;
    }
    else
    {
      return true;
    }
  }
  
  /**
   * Replaces each two-character sequence of backslash and n, so a, backslash, n, b becomes a,
   * newline, b.
   */
  private static String unescapeNewlines(String parse)
  {
    while (parse.indexOf("\\n") != -1)
    {
      parse = parse.substring(0, parse.indexOf("\\n")) + '\n' + parse.substring(parse.indexOf("\\n") + 2);
    }
    return parse;
  }

  /**
   * Closes any previous reader before wrapping the new stream, and raises pendingFirst so the new
   * file's first character is dropped.
   */
  private boolean openResource(String path)
  {
    stream = getClass().getResourceAsStream(path);
    pendingFirst = true;
    
    if (reader != null)
    {
      try
      {
        reader.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    try
    {
      reader = new InputStreamReader(stream, "UTF-8");
      return true;
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
      return false;
    }
  }

  private void closeReader()
  {
    try
    {
      reader.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}
