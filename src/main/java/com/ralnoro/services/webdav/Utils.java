package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * URL helpers shared by the package.
 */
@SASScope
public class Utils
{
    /**
     * Decodes the %XX escapes of a URL or path; "+" stays as it is.
     * @param utf8 true if the escaped bytes are UTF-8, false if they are ISO-8859-1
     */
    public static String URIDecode(final String s, final boolean utf8)
    {
        final Charset charset = utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        // Each %XX becomes one byte, and the bytes are read back in the same charset. "a%20b"
        // gives "a b", and "%C3%A9" with utf8 gives "é".
        final byte[] in = s.getBytes(charset);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            // A '%' within the last two characters is copied as is; one followed by non-hex
            // characters throws NumberFormatException.
            if (in[i] == '%' && i + 2 < in.length) {
                out.write(Integer.parseInt(new String(in, i + 1, 2, StandardCharsets.ISO_8859_1), 16));
                i += 2;
            }
            else {
                out.write(in[i]);
            }
        }
        return new String(out.toByteArray(), charset);
    }

    /**
     * True if both name the same resource.  Either may be a bare path, as servers give in hrefs,
     * and a trailing slash makes no difference.
     */
    public static boolean isSameUrl(String a, String b)
    {
        if (a.indexOf("://") == -1 || b.indexOf("://") == -1) {
            a = ResourceFinder.extractPath(a);
            b = ResourceFinder.extractPath(b);
        }
        return withoutSlash(a).equals(withoutSlash(b));
    }

    private static String withoutSlash(final String url)
    {
        // Only one trailing slash is dropped.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
