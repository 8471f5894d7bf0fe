/*
 * Checks the picture URL helpers of TaoToolBox. picUrlProcess sets or appends a _WxH.jpg size
 * suffix for a target width. parseImageUrl reads width and height back out of that suffix, and
 * fullURL rebuilds the address from the edited info.
 */
package android.taobao.common;

import static org.junit.Assert.*;

import android.taobao.util.ImageUrlHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaoToolBoxTest {
    @Test
    public void picUrls() {
        String p = "http://img.alicdn.com/p";
        // every _<w>x<h>.jpg takes the size; without one it is appended; a WebP part is cut off
        assertEquals(p + "_120x120.jpg", TaoToolBox.picUrlProcess(p + "_60x60.jpg|" + p + ".webp", 120));
        assertEquals(p + ".png_120x120.jpg", TaoToolBox.picUrlProcess(p + ".png", 120));
        // The address on the other host comes back exactly as given, with no size suffix added.
        assertEquals("http://other.com/p.png", TaoToolBox.picUrlProcess("http://other.com/p.png", 120));

        ImageUrlHelper.ImageUrlInfo info = TaoToolBox.parseImageUrl(p + "_60x80.jpg");
        assertEquals(60, info.width);
        assertEquals(80, info.height);
        info.width = 200;
        info.cj = null;
        assertEquals(p + "_200x80.jpg", TaoToolBox.fullURL(info));
        // A zero width in the suffix makes parseImageUrl return null instead of an info.
        assertNull(TaoToolBox.parseImageUrl(p + "_0x80.jpg"));
    }
}
