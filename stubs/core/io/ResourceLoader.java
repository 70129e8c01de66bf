// Stand-in for the phone platform: opens a resource of the application's jar; null when it is
// missing.
package core.io;

import java.io.InputStream;

public class ResourceLoader {
	public static InputStream openResource(Class<?> cls, String name) {
		return cls.getResourceAsStream(name);
	}
}
