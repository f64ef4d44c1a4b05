/*
 * Robolectric tests of the system settings screen: saving the WebSocket host and port, testing the
 * connection against a real local server, and the buttons that open Android settings screens.
 * Saving is checked by launching the screen again and reading its fields back. The connection test
 * is driven by clicking its button and idling the main looper until the button is enabled again.
 */
package com.example.rfiqface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivitySystemTest {
    /**
     * Starts the screen as the launcher does.
     */
    private static ActivitySystem launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivitySystem.class);
        return Robolectric.buildActivity(ActivitySystem.class, intent).setup().get();
    }

    private static void enter(ActivitySystem activity, String server, String port) {
        ((EditText) activity.findViewById(R.id.editServer)).setText(server);
        ((EditText) activity.findViewById(R.id.editPort)).setText(port);
    }

    private static String field(ActivitySystem activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Presses Test connection and waits until the result reaches the screen.
     */
    private static String testConnection(ActivitySystem activity, String host, int port) throws InterruptedException {
        enter(activity, host, Integer.toString(port));
        activity.findViewById(R.id.btnTestConnection).performClick();
        // The button stays disabled while a connection test is running, so this confirms the click
        // started one.
        assertFalse(activity.findViewById(R.id.btnTestConnection).isEnabled());
        // Sleeps 50 ms and idles the main looper, for up to 300 rounds or about 15 seconds, until
        // the button is enabled again. Without the idle calls, work posted to the main thread
        // would not run in the test.
        for (int i = 0; i < 300 && !activity.findViewById(R.id.btnTestConnection).isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.findViewById(R.id.btnTestConnection).isEnabled());
        // trim() keeps whitespace around the results text from affecting the comparison.
        return field(activity, R.id.viewResults).trim();
    }

    @Test
    public void saveNeedsBothFields() {
        ActivitySystem activity = launch();
        enter(activity, "", "8080");
        activity.findViewById(R.id.btnSaveConnection).performClick();
        assertEquals("All the fields must be populated!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveStoresTheFieldsInOneRow() {
        ActivitySystem activity = launch();
        enter(activity, "server.local", "8080");
        activity.findViewById(R.id.btnSaveConnection).performClick();
        assertEquals("Settings Saved", ShadowToast.getTextOfLatestToast());
        // A fresh launch must load the saved values into the fields, which shows the save reached
        // the database.
        activity = launch();
        assertEquals("server.local", field(activity, R.id.editServer));
        assertEquals("8080", field(activity, R.id.editPort));

        enter(activity, "other.local", "9090");
        activity.findViewById(R.id.btnSaveConnection).performClick();
        activity = launch();
        assertEquals("other.local", field(activity, R.id.editServer));
        assertEquals("9090", field(activity, R.id.editPort));
        // Two saves must leave one row, so the second save updated the row instead of inserting
        // another.
        try (Cursor rows = new DBHelper(activity).getTableData("Select * from settings")) {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void connectionTestReportsOkAndFailed() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which getPort reads back once onStart has
        // counted down the latch.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        try {
            // Waiting for onStart means the server is listening before the click, so an OK result
            // cannot be lost to a race.
            assertTrue(started.await(10, TimeUnit.SECONDS));
            assertEquals("Connection OK", testConnection(launch(), "127.0.0.1", server.getPort()));
        } finally {
            server.stop(1000);
        }

        int closedPort;
        // Binding port 0 and closing the socket at once gives a loopback port that is most likely
        // free of listeners, so the connection test should report FAILED.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("Connection FAILED", testConnection(launch(), "127.0.0.1", closedPort));
        // A host name containing spaces cannot be resolved, which covers the failure of the name
        // lookup itself.
        assertEquals("Connection FAILED", testConnection(launch(), "no such host", closedPort));
    }

    @Test
    public void buttonsOpenSystemSettingsAndBackFinishes() {
        ActivitySystem activity = launch();
        int[] buttons = {R.id.btnWifi, R.id.btnNet, R.id.btnDateTime};
        String[] actions = {Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_SETTINGS, Settings.ACTION_DATE_SETTINGS};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // Each button must start an activity with the matching Settings action, in the same
            // order as the buttons array.
            assertEquals(actions[i], shadowOf(activity).getNextStartedActivity().getAction());
        }
        activity.findViewById(R.id.btnback).performClick();
        assertTrue(activity.isFinishing());
    }
}
