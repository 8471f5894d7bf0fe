/*
 * Checks image-URL rewriting on fixed inputs. ImageUrlHelper sets one square size with an xz or xc
 * mode, returns the first part of a '|' pair unchanged and leaves other hosts alone.
 * TaoPicUrlProcesser takes a separate width and height, prefers the WebP part of a pair, and
 * appends the size when the parsed one holds a non-digit.
 */
package android.taobao.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUrlHelperTest {
    private static final String P = "http://img.taobao.com/p";

    @Test
    public void resizedAndWebpUrls() {
        // the size and crop mode replace a parsed size, or are appended
        assertEquals(P + "_100x100xz.jpg", ImageUrlHelper.picUrlProcessXz(P + "_60x80.jpg", 100));
        // With no _WxH part, the whole size suffix lands after ".png"; the xc case below differs
        // only in the mode letters.
        assertEquals(P + ".png_100x100xz.jpg", ImageUrlHelper.picUrlProcessXz(P + ".png", 100));
        assertEquals(P + ".png_100x100xc.jpg", ImageUrlHelper.picUrlProcessXc(P + ".png", 100));
        // a WebP alternative: the part before the last '|'
        assertEquals(P + "_60x60.jpg", ImageUrlHelper.picUrlProcessXc(P + "_60x60.jpg|" + P + ".webp", 100));
        assertEquals("http://other.com/p.png", ImageUrlHelper.changeURLToSize("http://other.com/p.png", 100, ImageUrlHelper.XZ));
    }

    @Test
    public void taoPicUrlProcesserPicksWebpWhenSupported() {
        // WebP is decodable by Android, so the WebP segment is chosen
        assertEquals(P + "b.webp", TaoPicUrlProcesser.changeURLToSize(P + "a.jpg|" + P + "b.webp", 100, 100));
        assertEquals(P + "_100x80.jpg", TaoPicUrlProcesser.changeURLToSize(P + "_60x60.jpg", 100, 80));
        assertEquals(P + ".png_100x80.jpg", TaoPicUrlProcesser.changeURLToSize(P + ".png", 100, 80));
        // a non-digit in the size makes the URL unparsed: the size is appended
        assertEquals(P + "_6a0x60.jpg_100x80.jpg", TaoPicUrlProcesser.changeURLToSize(P + "_6a0x60.jpg", 100, 80));
    }
}
