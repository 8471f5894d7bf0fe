/*
 * Tests ImagePoolBinder, which downloads images through ImagePool and binds them to views. The
 * loopback server sends one 40x30 PNG for any path ending in .png and a 404 for any other path.
 * mHits counts requests, so the tests can see that views sharing a URL cause a single download and
 * that a paused binder sends nothing. Bound drawables arrive through the main looper, so checks
 * wait with await, which idles it between polls. Each test destroys its binder; tearDown resets
 * the global size monitor and stops the server.
 */
package android.taobao.imagebinder;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.taobao.common.SDKConfig;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.taobao.tao.imagepool.ImagePool;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImagePoolBinderTest {
    private HttpServer mServer;
    private String mBase;
    private Application mApp;
    private final AtomicInteger mHits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Gives the SDK the application before any binder is built.
        SDKConfig.getInstance().setGlobalContext(mApp);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real PNG encoded at 40x30, so the decoded bitmap's size can be checked.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", ex -> {
            mHits.incrementAndGet();
            boolean found = ex.getRequestURI().getPath().endsWith(".png");
            // A length of -1 sends the 404 with no body; the stream is still closed to end the
            // exchange.
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // The size monitor is static state, reset to factor 1.0 with no callback so later tests
        // are unaffected.
        ImageBinder.setImageDownloadSizeMonitor(1.0f, null);
        mServer.stop(0);
    }

    /**
     * Polls every 10 ms for at most 500 rounds, idling the main looper after each sleep.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Gets the bitmap behind a bound DrawableProxy, so tests can compare whether two views share
     * one image.
     */
    private static Bitmap bitmapOf(Drawable proxy) {
        return ((BitmapDrawable) ((DrawableProxy) proxy).getRealDrawable()).getBitmap();
    }

    @Test
    public void bindsDownloadedImageToWaitingViewsOnMainThread() throws Exception {
        final ImagePoolBinder binder = new ImagePoolBinder("bind", mApp, 1, 0);
        final ImageView v1 = new ImageView(mApp);
        final ImageView v2 = new ImageView(mApp);
        final ImageView bg = new ImageView(mApp);
        // Only v1 is laid out, 10 pixels wide; v2 and bg keep width 0, which matters for the size
        // warning.
        v1.layout(0, 0, 10, 10);
        final List<String> warnings = new ArrayList<String>();
        ImageBinder.setImageDownloadSizeMonitor(2.0f, warnings::add);
        final List<Boolean> onMain = new ArrayList<Boolean>();
        final List<String> progress = new ArrayList<String>();
        binder.setImageBinderListener(new ImageBinder.ImageBinderListener() {
            public boolean onImageBind(String url, boolean setBkg, Drawable d, View view) {
                // Records whether each bind callback ran on the main thread; three entries are
                // expected, one per view.
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
                return false;
            }

            public boolean onProgressBind(String url, Drawable progressImg, View view) {
                progress.add(url);
                return false;
            }
        });
        final ColorDrawable progressImg = new ColorDrawable();
        binder.showProgress(true);
        // The maker returns the same drawable every time, so the test can check that v1 shows it
        // at once.
        binder.setProgressImageMaker((percent, url) -> progressImg);
        String url = mBase + "a.png";

        // false: the image is not yet in memory, so a download starts and the progress image is
        // shown.
        assertFalse(binder.setImageDrawable(url, v1));
        assertSame(progressImg, v1.getDrawable());
        // The two later views ask for the same URL; the single hit below shows they share the
        // first download.
        assertFalse(binder.setImageDrawable(url, v2));
        assertFalse(binder.setBackgroundDrawable(url, bg));
        await(() -> v1.getDrawable() instanceof DrawableProxy && v2.getDrawable() instanceof DrawableProxy
                && bg.getBackground() instanceof DrawableProxy);

        assertEquals(40, v1.getDrawable().getIntrinsicWidth());
        assertEquals(30, v1.getDrawable().getIntrinsicHeight());
        assertSame(bitmapOf(v1.getDrawable()), bitmapOf(v2.getDrawable()));
        assertSame(bitmapOf(v1.getDrawable()), bitmapOf(bg.getBackground()));
        // download progress went to the background: the image view's source stays empty
        assertNull(bg.getDrawable());
        assertEquals(1, mHits.get());
        // three progress binds at the start, then download progress
        assertTrue(progress.size() > 3);
        assertEquals(List.of(true, true, true), onMain);
        // only v1 has a width (10): 40 > 2 x 10
        assertEquals(1, warnings.size());
        // The image is now in memory, so the bind happens at once and returns true.
        assertTrue(binder.setImageDrawable(url, v1));
        binder.destroy();
    }

    @Test
    public void failureAndPausedDelayedBinding() throws Exception {
        ImagePoolBinder binder = new ImagePoolBinder("fail", mApp, 1, 0);
        final List<String> failed = new ArrayList<String>();
        binder.setImageBinderFailedListener((url, setBkg, view) -> {
            failed.add(url);
            return false;
        });
        ImageView missing = new ImageView(mApp);
        assertFalse(binder.setImageDrawable(mBase + "missing", missing));
        // The 404 for a path without .png reaches the failure listener exactly once, after one
        // request.
        await(() -> failed.size() == 1);
        assertEquals(mBase + "missing", failed.get(0));
        assertEquals(1, mHits.get());

        // While paused, setImageDrawableDelay clears the view and sends nothing; after the 100 ms
        // sleep mHits is still 1.
        binder.pauseDownload();
        final ImageView v = new ImageView(mApp);
        v.setImageDrawable(new ColorDrawable());
        assertFalse(binder.setImageDrawableDelay(mBase + "late.png", v));
        assertNull(v.getDrawable());
        Thread.sleep(100);
        assertEquals(1, mHits.get());
        // Resuming sends the held request, which is the second hit.
        binder.resumeDownload();
        await(() -> v.getDrawable() instanceof DrawableProxy);
        assertEquals(2, mHits.get());

        // bound (not delayed) while paused: loaded within a second of the resume, every time
        for (int i = 0; i < 5; i++) {
            binder.pauseDownload();
            ImageView p = new ImageView(mApp);
            // The 50 ms wait puts the resume after the bind has been queued while paused.
            binder.setImageDrawable(mBase + "paused" + i + ".png", p);
            Thread.sleep(50);
            binder.resumeDownload();
            // Each round allows 100 polls of 10 ms, the one second named in the comment above.
            for (int t = 0; !(p.getDrawable() instanceof DrawableProxy); t++) {
                assertTrue("round " + i + " not bound after resume", t < 100);
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
        }
        binder.destroy();
    }

    @Test
    public void stopResumeAndDestroyReleaseHandlers() throws Exception {
        ImagePoolBinder binder = new ImagePoolBinder("stop", mApp, 1, 0);
        final ImageView v = new ImageView(mApp);
        String url = mBase + "s.png";
        binder.setImageDrawable(url, v);
        await(() -> v.getDrawable() instanceof DrawableProxy);
        DrawableProxy proxy = (DrawableProxy) v.getDrawable();

        // stop releases the proxy's real drawable while the view keeps the proxy.
        binder.stop();
        assertNull(proxy.getRealDrawable());
        binder.resume();
        // After resume, drawing the proxy gets the image again from the pool's memory: the same
        // 40-wide bitmap, and still only one hit.
        proxy.draw(new Canvas(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertEquals(40, bitmapOf(proxy).getWidth());
        assertEquals(1, mHits.get());

        binder.destroy();
        // destroy takes the drawable off the view.
        assertNull(v.getDrawable());
        // released and, with cache policy 0, dropped by the pool
        assertNull(ImagePool.instance().getImageHandlerInMemory(url));
    }
}
