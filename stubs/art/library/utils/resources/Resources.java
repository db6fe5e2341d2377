/* Stand-in for the maker's separate library (art.library): a resource of the program as a file. */
package art.library.utils.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Resources {

    // The file under the working folder when it exists; else the classpath resource of that path
    // copied to a temporary file; else the (non-existent) file of that path.
    public static File getResourceFile(String path) throws IOException {
        File file = new File(path);
        if (file.exists()) return file;
        String resource = path.replace('\\', '/');
        if (resource.startsWith("/")) resource = resource.substring(1);
        try (InputStream in = Resources.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) return file;
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            File temporary = File.createTempFile("resource-", dot >= 0 ? name.substring(dot) : null);
            temporary.deleteOnExit();
            Files.copy(in, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return temporary;
        }
    }
}
