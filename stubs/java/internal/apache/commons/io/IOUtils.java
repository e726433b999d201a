// Stands in for the app's internal copy of Apache Commons IO's IOUtils: hands each call on to
// org.apache.commons.io.IOUtils. Only what HttpUtils calls.
package internal.apache.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    public static int copy(InputStream input, OutputStream output) throws IOException {
        return org.apache.commons.io.IOUtils.copy(input, output);
    }

    public static void closeQuietly(InputStream input) {
        org.apache.commons.io.IOUtils.closeQuietly(input);
    }
}
