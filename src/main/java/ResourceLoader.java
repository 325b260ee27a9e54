/*
 * Resolves resource names to URLs and loads serialized objects from the class path or the file
 * system, falling back to a fresh instance.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ResourceLoader
{
	public static URL toUrl(String name) throws MalformedURLException
	{
		// On an old Microsoft VM, a name containing '#' is rewritten before it is resolved.
		if(
			(System.getProperty("java.vendor").startsWith("Microsoft")) &&
			(System.getProperty("java.version").startsWith("1.0")) &&
			(name.indexOf('#') > -1)
		)
			name = fixMicrosoftUrl(name);

		URL baseUrl = DocumentBase.getBaseUrl();
		URL u;
		
		// relative names are resolved against the base URL when one is known
		if((baseUrl == null) || (name.indexOf("//") != -1))
			u = new URL(name);
		else
			u = new URL(baseUrl, name);

		return u;
	}
	
	private static String fixMicrosoftUrl(String name)
	{
		int anchorIndex = name.lastIndexOf('#');
		return name.substring(0, anchorIndex).concat("#").concat(name.substring(name.lastIndexOf('#')));
	}

	/**
	 * Tries the class's loader (or the system loader for bootstrap classes), then a file of that
	 * name. Errors while deserializing are swallowed. If nothing was read, it returns a new
	 * instance from the no-argument constructor, or null if that fails.
	 */
	public static Object loadObject(Class clazz, String name)
	{
		Object object = null;
		InputStream in = null;

		ClassLoader cl = clazz.getClassLoader();
		if(cl == null) 
			in = ClassLoader.getSystemResourceAsStream(name);
		else
			in = cl.getResourceAsStream(name);

		if(in == null)
			try
			{
				in = new FileInputStream(name);
			} catch(Exception ex) { }

		if(in != null)
		{
			try
			{
				ObjectInputStream oin = new ObjectInputStream(in);
				object = oin.readObject();
				oin.close();
			} catch(Exception ex) { }

			try
			{
				in.close();
			} catch(Exception e) { }
		}

		if(object == null)
			try
			{
				object = clazz.newInstance();
			} catch(Exception ex) { }

		return object;
	}
}
