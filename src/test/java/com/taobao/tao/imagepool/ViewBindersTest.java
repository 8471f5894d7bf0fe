/*
 * Checks the two ImageBinder kinds on Robolectric views. The foreground binder sets an ImageView's
 * drawable and clears it on unbind; on a plain View it reports success but leaves the background
 * alone. The background binder sets and clears a View's background.
 */
package com.taobao.tao.imagepool;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewBindersTest {
    @Test
    public void foregroundAndBackgroundBindersBindAndUnbind() {
        ColorDrawable d = new ColorDrawable();
        ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        View plain = new View(RuntimeEnvironment.getApplication());

        ImageBinder fg = new ImageForegroudBinder();
        assertTrue(fg.bindImg2View(d, image));
        assertSame(d, image.getDrawable());
        // a plain View has no foreground image: left as it is
        assertTrue(fg.bindImg2View(d, plain));
        assertNull(plain.getBackground());
        assertTrue(fg.unbind(image));
        assertNull(image.getDrawable());

        ImageBinder bg = new ImageBackgroudBinder();
        // The background binder works on any View, so the plain View that the foreground binder
        // skipped takes the drawable here.
        assertTrue(bg.bindImg2View(d, plain));
        assertSame(d, plain.getBackground());
        assertTrue(bg.unbind(plain));
        assertNull(plain.getBackground());
    }
}
