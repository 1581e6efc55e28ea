/*
 * Calls two shared helpers directly: Base64 on a segment of an array, and Localizer's private
 * properties loader, reached by reflection after its static message table is replaced.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Shared helpers called directly: Base64 on a segment of an array, and Localizer's reader of
 * .properties files.
 */
public class SharedHelpersTest {
    @Test
    public void base64EncodesASegmentFromItsStart() {
        // Offset 1 and length 3 of "abcd" select "bcd", whose three bytes encode to four
        // characters with no padding.
        assertEquals("YmNk", Base64.encodeTo("abcd".getBytes(), 1, 3, null).toString());
    }

    @Test
    public void propertiesWithCrLfContinueOnTheNextLine() throws Exception {
        Field f = Localizer.class.getDeclaredField("messages");
        f.setAccessible(true);
        // The static table gets a fresh empty one before loading.
        f.set(null, new java.util.Hashtable());
        Method load = Localizer.class.getDeclaredMethod("loadProperties", java.io.InputStream.class);
        load.setAccessible(true);
        // The backslash before CRLF continues the value, and the next line's leading spaces are
        // dropped, so "one " and "two" join as "one two".
        load.invoke(null, new ByteArrayInputStream("a=one \\\r\n    two\r\nb=three\r\n".getBytes("UTF-8")));
        assertEquals("one two", Localizer.getString("a"));
        assertEquals("three", Localizer.getString("b"));
    }
}
