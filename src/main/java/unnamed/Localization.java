/*
 * Loads one language's strings from a resource and serves them by index. The resource holds two
 * shorts for the language and string counts, a code and name per language, then every language's
 * strings in order. loadLocalization skips the languages before currentIndex and keeps only the
 * chosen one's strings as writeUTF-encoded bytes, which getString decodes on each call. With no
 * index set or read, detectLanguage chooses one from the device locale.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Localization
{
	private static String[] localeCodes;
	
	public static String[] localeNames;

	private static byte[][] encodedStrings;

	public static int currentIndex = -1;
	
	private static int stringCount = 0;

	public static int languageCount = 0;
	
	private static String fileName;
	
	public static final String getLocaleCode()
	{
		return localeCodes[currentIndex];
	}
	
	public static void setLanguage(int index)
	{
		Localization.currentIndex = index;
		// Reloads from the name kept by the last loadLocalization, so that call must have happened
		// first.
		loadLocalization(fileName);
	}
	
	public static void readLanguageIndex(DataInputStream dis)
	{
		try
		{
			// Reading an index before loading makes loadLocalization skip locale detection.
			currentIndex = dis.readShort();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void writeLanguageIndex(DataOutputStream dos)
	{
		try
		{
			dos.writeShort(currentIndex);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void loadLocalization(String name)
	{
		Localization.fileName = name;
	
		Class c = Application.instance.getClass();
		InputStream is = c.getResourceAsStream(name);
		DataInputStream dis = new DataInputStream(is);

		try
		{
			languageCount = dis.readShort();
			
			stringCount = dis.readShort();

			// Arrays are sized only on the first load; later loads reuse those sizes, and the code
			// loop runs over the stored array length.
			if (localeCodes == null)
			{
				localeCodes = new String[languageCount];

				localeNames = new String[languageCount];

				encodedStrings = new byte[stringCount][];
			}

			for (int i = 0; i < localeCodes.length; ++i)
			{
				localeCodes[i] = dis.readUTF();
				
				localeNames[i] = dis.readUTF();
			}

			if (currentIndex == -1)
			{
				detectLanguage();
			}

			String line;

			// Earlier languages' strings are read and discarded, because the stream can only be
			// walked forward to reach the chosen language.
			for (int k = 0; k <= currentIndex; ++k)
			{
				for (int j = 0; j < stringCount; ++j)
				{
					line = dis.readUTF();

					if (k == currentIndex)
					{
						ByteArrayOutputStream bos = new ByteArrayOutputStream();

						DataOutputStream dos = new DataOutputStream(bos);

						dos.writeUTF(line);

						encodedStrings[j] = bos.toByteArray();
					}
				}
			}

			dis.close();
			
			is.close();
		}
		catch (IOException ex)
		{
		}
	}

	public final static String getString(int index)
	{
		String result;

		// An out-of-range index returns fixed error text rather than throwing.
		if (index < 0 || index >= stringCount)
		{
			result = "XX LANGUAGE ERROR XX";
		}
		else
		{
			try
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(encodedStrings[index]);

				DataInputStream dis = new DataInputStream(bais);

				result = dis.readUTF();
			}
			catch (Exception ex)
			{
				result = ex.toString();
			}
		}

		return result;
	}

	private static void detectLanguage()
	{
		String uaLang = System.getProperty("microedition.locale");
		
		for (int i = 0; i < languageCount; ++i)
		{
			// The first language whose code is a prefix of the device locale wins; with no match,
			// or no locale property, index 0 is used.
			if (uaLang != null && uaLang.startsWith(localeCodes[i]))
			{
				currentIndex = i;
				break;
			}
		}

		if (currentIndex == -1)
		{
			currentIndex = 0;
		}
	}
}
