import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;

public class DocumentBase
{
  private static Applet applet;
  private static URL baseUrl;
  private static boolean initialized = false;


  /**
   * Check for either Applet or Application mode.
   *
   * @return true, if Applet mode
   */
  public static boolean hasApplet()
  {
    if (applet != null)
      return true;

    return false;
  }

  /**
   * Check for Application mode.
   *
   * @return true, if Application mode
   */
  public static boolean isAppletMissing()
  {
    if (applet == null)
      return true;

    return false;
  }

  /**
   * Set the given applet document base.
   *
   * @param applet   the applet
   */
  public static void setApplet(Applet applet)
  {
    DocumentBase.applet = applet;
    DocumentBase.initialized = true;
  }

  /**
   * Get the applet if present or <code>null</code> otherwise.
   *
   * @return the owner if applet mode or <code>null</code> otherwise
   */
  public static Applet getApplet()
  {
    return applet;
  }

  /**
   * Set the base URL.
   *
   * @param baseUrl   the app's URL
   */
  public static void setBaseUrl(URL baseUrl)
  {
    if (System.getProperty("java.vendor").startsWith("Netscape")
        && baseUrl.getHost() == ""
        && System.getProperty("os.name").startsWith("Windows"))
    {
      final String file = baseUrl.getFile();
      final String volume = file.substring(0, file.indexOf(':') + 1);
      final String path = file.substring(file.indexOf(':') + 1);
      try 
      {
        DocumentBase.baseUrl = new URL(baseUrl.getProtocol(), volume, path);
      }
      catch (MalformedURLException e)
      {
        // ignore
      }
    }
    else
    {
      DocumentBase.baseUrl = baseUrl;
    }

    DocumentBase.initialized = true;
  }

  private static void resolveFileBase()
  {
    final StringBuffer userDir = new StringBuffer(System.getProperty("user.dir"));
    final int len = userDir.length();

    try
    {
      final char fileSep =
          System.getProperty("file.separator").charAt(0);

      if (fileSep != '/')
      {
        for (int i = 0; i < len; i++)
        {
          if (fileSep == userDir.charAt(i))
            userDir.setCharAt(i, '/');
        }
      }
    }
    catch (StringIndexOutOfBoundsException e)
    {
      // ignore
    }

    try
    {
      baseUrl = new URL("file:///" + userDir + "/");
    }
    catch (MalformedURLException e)
    {
      // will not happen
    }
  }

  /**
   * Get the base URL of the applet or application.
   *
   * @return the base URL for loading data from a relative path
   */
  public static URL getBaseUrl()
  {
    if (!initialized)
    {
      resolveFileBase();
      initialized = true;
    }

    if (baseUrl != null)
      return baseUrl;

    if (applet != null)
      return applet.getDocumentBase();

    return null;
  }
}
