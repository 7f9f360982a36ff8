package b.a.a.b;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a renamed stream helper of an outside library: copies and reads streams by handing
 * on to commons-io.
 */
public class c {

    public static int a(InputStream in, OutputStream out) throws IOException {
        return IOUtils.copy(in, out);
    }

    public static String b(InputStream in) throws IOException {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
}
