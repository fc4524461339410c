/*
 * Tests the popup flow: the list screen fetches an ad description over https, loads its page into
 * a WebView held in Session, and opens WebActivity to show it once it has loaded, while
 * AdEvaluator decides by mode whether it may show. A static URL handler rewrites each https
 * request as plain http, which the proxy properties set in serve route to a local HttpServer. That
 * server replies with the current text of answer and records each address asked for in asked.
 * Tests change answer between steps to vary what later fetches receive, and stopServer clears the
 * proxy and the server after each test.
 */
package com.ixvovex.kathasggs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixvovex.kathasggs.activity.KathasActivity;
import com.ixvovex.kathasggs.activity.WebActivity;
import com.ixvovex.kathasggs.data.Pref;
import com.ixvovex.kathasggs.data.Session;
import com.ixvovex.kathasggs.model.Ad;
import com.ixvovex.kathasggs.utils.AdEvaluator;
import com.ixvovex.kathasggs.utils.Constants;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    private static final String PAGE = "http://popup.example/page";
    private static final String FORCE = json("force", "1", null);

    /**
     * The reply body for each request; it is atomic because the server thread reads it while the
     * test changes it.
     */
    private final AtomicReference<String> answer = new AtomicReference<>("");
    /**
     * Addresses asked for, in request order; the list is thread-safe because the server thread
     * adds to it while the test reads it.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer server;

    static {
        // Hands each https request to the local server in plain http, through the proxy that serve
        // sets, naming the address asked for. The factory is the JVM's, so it is set only once.
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // The rebuilt http URL goes through the proxy to the local server, and the
                    // header keeps the original https address for asked.
                    URLConnection c = new URL("http", u.getHost(), u.getFile()).openConnection();
                    c.setRequestProperty("Asked-For", u.toString());
                    return c;
                }
            });
        } catch (Error alreadySet) {
            // set by this class in another class loader
        }
    }

    /** Answers every https request with the current answer. */
    private void serve(String first) throws Exception {
        answer.set(first);
        // Port 0 takes a free port, which is then passed on as the proxy port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
            asked.add(String.valueOf(ex.getRequestHeaders().getFirst("Asked-For")));
            ex.getResponseHeaders().add("Connection", "close");
            // An empty answer is sent with length -1, which HttpExchange takes as no body; 0 would
            // mean a chunked reply.
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void resumeFetchesLoadsAndShowsPopup() throws Exception {
        Application app = TestSupport.freshApp();
        serve(FORCE);
        Robolectric.buildActivity(KathasActivity.class).setup();
        TestSupport.idleUntil(() -> Session.mWebView != null);
        assertEquals(Constants.AD_URL + "1.0", asked.get(0));
        WebView wv = Session.mWebView;
        assertEquals(PAGE, shadowOf(wv).getLastLoadedUrl());
        // Loading the page alone opens nothing: WebActivity starts only after the page has
        // finished and its progress reaches 100.
        assertNull(TestSupport.nextStarted(WebActivity.class));

        shadowOf(wv).getWebViewClient().onPageFinished(wv, PAGE);
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
        Intent shown = TestSupport.nextStarted(WebActivity.class);
        assertNotNull(shown);
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, shown).setup();
        TextView title = web.get().findViewById(R.id.tv_ac_title);
        assertEquals(wv.getTitle(), title.getText().toString());
        // WebActivity takes its title from the Session WebView and shows that same WebView inside
        // its own layout.
        assertSame(web.get().findViewById(R.id.wv_ac_info), wv.getParent());
        web.get().findViewById(R.id.tv_ac_info_close).performClick();
        assertTrue(web.get().isFinishing());
        web.pause().stop().destroy();
        // Closing and destroying the web screen leaves Session.isShowing false.
        assertFalse(Session.isShowing);

        // Next start: an empty answer shows nothing, and the next resume asks again.
        Session.mWebView = null;
        answer.set("");
        ActivityController<KathasActivity> list = Robolectric.buildActivity(KathasActivity.class).setup();
        // Each round pauses and resumes the list to prompt another fetch, until three requests
        // have been made in all; with an empty answer, no WebView is created and nothing is shown.
        TestSupport.idleUntil(() -> {
            list.pause().resume();
            return asked.size() >= 3;
        });
        assertNull(Session.mWebView);
        assertNull(TestSupport.nextStarted(WebActivity.class));
    }

    @Test
    public void adEvaluatorModes() {
        Context c = RuntimeEnvironment.getApplication();
        AdEvaluator ev = new AdEvaluator(c);
        String auto = json("auto", "2", null);
        // In auto mode with a 2-hour minimum, the first call is refused but stores a show time,
        // and a second call is still refused; once the stored time is 3 hours old it passes, and
        // -1 hours passes as well.
        assertFalse(ev.shouldShow(new Ad().parse(auto)));
        assertFalse(Pref.getStringValue(c, Pref.KEY_LAST_POPUP_SHOW_DATETIME).isEmpty());
        assertFalse(ev.shouldShow(new Ad().parse(auto)));
        Pref.setStringValue(c, Pref.KEY_LAST_POPUP_SHOW_DATETIME,
                DateTime.now().minusHours(3).toString(Constants.PREF_DATE_FORMATTER));
        assertTrue(ev.shouldShow(new Ad().parse(auto)));
        assertTrue(ev.shouldShow(new Ad().parse(json("auto", "-1", null))));

        // Once mode shows each once_id a single time: a1 passes and then fails, b2 then passes,
        // and an ad with no once_id is refused.
        assertTrue(ev.shouldShow(new Ad().parse(json("once", "1", "a1"))));
        assertFalse(ev.shouldShow(new Ad().parse(json("once", "1", "a1"))));
        assertTrue(ev.shouldShow(new Ad().parse(json("once", "1", "b2"))));
        assertFalse(ev.shouldShow(new Ad().parse(json("once", "1", null))));

        // With the stored time cleared, force passes once and then fails, and sometimes mode is
        // refused.
        Pref.setStringValue(c, Pref.KEY_LAST_POPUP_SHOW_DATETIME, "");
        assertTrue(ev.shouldShow(new Ad().parse(FORCE)));
        assertFalse(ev.shouldShow(new Ad().parse(FORCE)));
        assertFalse(ev.shouldShow(new Ad().parse(json("sometimes", "1", null))));
    }

    @Test
    public void shakeFetchesOrShowsPopup() throws Exception {
        Application app = TestSupport.freshApp();
        // The first fetch, made at start, gets an empty answer; the accelerometer is added before
        // the screen is built so the listeners it registers receive the shakes.
        serve("");
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        Robolectric.buildActivity(KathasActivity.class).setup();
        TestSupport.idleUntil(() -> asked.size() == 1);

        answer.set(FORCE);
        // With FORCE now served, a shake makes a second fetch and loads the page but shows nothing
        // yet; the next shake, with the page already held in Session, opens WebActivity with no
        // new request, so asked stays at 2.
        shake(sm, accelerometer);
        TestSupport.idleUntil(() -> Session.mWebView != null);
        assertEquals(PAGE, shadowOf(Session.mWebView).getLastLoadedUrl());
        assertNull(TestSupport.nextStarted(WebActivity.class));

        shake(sm, accelerometer);
        assertNotNull(TestSupport.nextStarted(WebActivity.class));
        assertEquals(2, asked.size());
    }

    private static void shake(SensorManager sm, Sensor sensor) {
        // Sends three readings of 30 along x to every registered listener.
        for (int i = 0; i < 3; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[]{30f, 0f, 0f}).build());
        }
    }

    private static String json(String mode, String hours, String onceId) {
        // Always writes mode, min_interval_hours and url, and adds once_id only when one is given;
        // the values are inserted without escaping.
        return "{\"mode\":\"" + mode + "\",\"min_interval_hours\":\"" + hours + "\",\"url\":\"" + PAGE + "\""
                + (onceId == null ? "" : ",\"once_id\":\"" + onceId + "\"") + "}";
    }
}
