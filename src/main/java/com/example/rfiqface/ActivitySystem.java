/*
 * Settings screen for the WebSocket server address, the device's Wi-Fi MAC and shortcuts to system
 * settings pages. onCreate loads host and port from the settings table into the edit fields and
 * shows the wlan0 MAC; onClick saves the fields (inserting the first time, updating after that) or
 * tests them. A test copies the fields into GlobalWebsocketHost and GlobalWebsocketPort, disables
 * the test button and opens a WebSocket client. The client's callbacks post CONNECTION_UPDATE to a
 * main-looper Handler, which shows the result and re-enables the button. The system bars are
 * hidden again on create, on resume and on every click.
 */
package com.example.rfiqface;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import tech.gusavila92.websocketclient.WebSocketClient;

public class ActivitySystem extends AppCompatActivity implements View.OnClickListener {
    DBHelper mydb;
    /**
     * Decides whether a save inserts a new settings row or updates the existing one; it becomes
     * true when a host is read on load, and after the first insert.
     */
    private Boolean SettingsFound = false;
    private Button btnSaveConnection;
    private Button btnTestConnection;
    private Button back;
    private Button wifi;
    private Button network;
    private Button datetime;
    private EditText editServer;
    private EditText editPort;
    private TextView tMac;
    private TextView tViewResults;
    /**
     * Hold the stored values after load, then the field values at each test; createWebSocketClient
     * builds its URI from them.
     */
    String GlobalWebsocketHost = "";
    Integer GlobalWebsocketPort = 0;
    private Handler mHandler;
    /**
     * Message codes for mHandler: GLOBAL_TOAST carries a String to toast, and CONNECTION_UPDATE
     * carries a Boolean test result.
     */
    private static final int GLOBAL_TOAST = 1;
    private static final int CONNECTION_UPDATE = 2;
    /**
     * Replaced by each test; onOpen closes it as soon as the session opens.
     */
    private WebSocketClient webSocketClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideNavigationBar();
        setContentView(R.layout.activity_system);
        // Bound to the main looper, so WebSocket callbacks can post results here and have views
        // changed on the UI thread whatever thread they run on.
        mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {

                    switch (message.what) {
                        case GLOBAL_TOAST:
                            String ToastMessage = (String) message.obj;
                            Toast.makeText(getApplicationContext(), ToastMessage,
                                    Toast.LENGTH_LONG).show();
                            break;
                        case CONNECTION_UPDATE:
                            // Both outcomes re-enable the test button that the test click
                            // disabled, so every test path has to send a CONNECTION_UPDATE or the
                            // button stays off.
                            boolean ConnectionState = (Boolean) message.obj;
                            if (ConnectionState==true) {
                                String sourceString = "<b>" + "Connection OK" + "</b> ";
                                tViewResults.setText(Html.fromHtml(sourceString));
                                tViewResults.setTextColor(Color.parseColor("#05FC11"));
                                btnTestConnection.setEnabled(true);
                            } else {
                                String sourceString = "<b>" + "Connection FAILED" + "</b> ";
                                tViewResults.setText(Html.fromHtml(sourceString));
                                tViewResults.setTextColor(Color.parseColor("#FC2005"));
                                btnTestConnection.setEnabled(true);
                            }
                            break;
                        default:
                            break;
                    }
                }
        };
        editServer = findViewById(R.id.editServer);
        editPort = findViewById(R.id.editPort);
        tMac = findViewById(R.id.viewMAC);
        tViewResults = findViewById(R.id.viewResults);
        btnSaveConnection = findViewById(R.id.btnSaveConnection);
        btnTestConnection = findViewById(R.id.btnTestConnection);
        back = findViewById(R.id.btnback);
        wifi = findViewById(R.id.btnWifi);
        network = findViewById(R.id.btnNet);
        datetime = findViewById(R.id.btnDateTime);
        // ---listen for button click---
        btnSaveConnection.setOnClickListener(this);
        btnTestConnection.setOnClickListener(this);
        back.setOnClickListener(this);
        wifi.setOnClickListener(this);
        network.setOnClickListener(this);
        datetime.setOnClickListener(this);
        mydb = new DBHelper(this);
        //Status line
        String sourceString = "<b>" + "MAC: " + getMacAddr() + "</b> ";
        tMac.setText(Html.fromHtml(sourceString));
        tMac.setTextColor(Color.parseColor("#FCFC05"));
        // Global Settings
        Cursor res = mydb.getTableData("Select * from settings");
        if (res != null && res.getCount() > 0){
            res.moveToFirst();
            GlobalWebsocketHost = res.getString(res.getColumnIndex("WebsocketHost"));
            GlobalWebsocketPort = res.getInt(res.getColumnIndex("WebsocketPort"));
            if (GlobalWebsocketHost != "") {
                SettingsFound = true;
                editServer.setText(GlobalWebsocketHost);
                editPort.setText((GlobalWebsocketPort).toString());
            }
        }
        if (res != null) res.close();
    }

    //---event handling method---
    @Override
    public void onClick(View v) {
        // Applied again on every click so the bars are hidden if they have reappeared; both fields
        // are read up front for the save and test cases.
        hideNavigationBar();
        String sServer = editServer.getText().toString();
        String sPort = editPort.getText().toString();
        switch (v.getId()) {
            case R.id.btnSaveConnection:
                if(TextUtils.isEmpty(sServer) || TextUtils.isEmpty(sPort) ) {
                    //show error toast here
                    Toast.makeText(this,"All the fields must be populated!", Toast.LENGTH_SHORT).show();
                }else {
                    if (SettingsFound) {
                        // Integer.parseInt needs the port text to be a decimal integer, for
                        // example "8080" gives 8080.
                        mydb.updateSettings(sServer, Integer.parseInt(sPort));
                    }
                    else{
                        mydb.insertServerSettings(sServer, Integer.parseInt(sPort));
                        // Set so that saving again on this screen updates the row just inserted
                        // instead of adding another.
                        SettingsFound = true;
                    }
                    Toast.makeText(this, "Settings Saved", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnTestConnection:
                if(!TextUtils.isEmpty(sServer) && !TextUtils.isEmpty(sPort)) {
                    // The fields are tested as typed, without being saved; the stored settings
                    // change only through the save button.
                    GlobalWebsocketHost = sServer;
                    GlobalWebsocketPort = Integer.parseInt(sPort);
                    // Stays disabled until mHandler receives a CONNECTION_UPDATE, so this screen
                    // runs one test at a time.
                    btnTestConnection.setEnabled(false);
                    String sourceString = "<b>" + "Starting test......" + "</b> ";
                    tViewResults.setText(Html.fromHtml(sourceString));
                    tViewResults.setTextColor(Color.parseColor("#05FC11"));
                    TestConnection();
                }
                else{
                    //show error toast here
                    Toast.makeText(this,"All the fields must be populated!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnback:
                // Back only finishes this activity, which returns to whichever screen started it.
                openActivitySettings();
                break;
            case R.id.btnWifi:
                openWifi();
                // Code here executes on main thread after user presses button
                break;
            case R.id.btnNet:
                openNet();
                // Code here executes on main thread after user presses button
                break;
            case R.id.btnDateTime:
                openDateTime();
                // Code here executes on main thread after user presses button
                break;
        }
    }

    void TestConnection(){
        createWebSocketClient();
    }

    // Method to start the activity
    public void openWifi() {
        // Each of these three methods opens a system settings page through its Settings action,
        // and this activity stays in the back stack beneath it.
        Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(i);
    }
    public void openNet() {
        Intent i = new Intent(Settings.ACTION_SETTINGS);
        startActivity(i);
    }
    public void openDateTime() {
        Intent i = new Intent(Settings.ACTION_DATE_SETTINGS);
        startActivity(i);
    }
    public void openActivitySettings() {
        finish();
    }

    @Override
    public void onResume() {
        // Hides the bars again whenever the screen returns, for example after one of the system
        // settings pages is closed.
        super.onResume();
        hideNavigationBar();
    }

    // This snippet hides the system bars.
    private void hideNavigationBar() {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly and then hides them again; the
        // LAYOUT flags lay the content out as if the bars were absent, so it does not jump when
        // they show.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN    // hide status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /**
     * Returns the hardware address of the interface named wlan0 (compared case-insensitively) as
     * lowercase hex bytes joined by colons. It returns an empty string when there is no such
     * interface, when the interface has no address, or when enumeration throws.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
                    // "ffffffff". No zero padding is added, so bytes 0x02 and 0x0A give "2:a".
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                // Drops the trailing colon; the guard covers an empty address array, where
                // deleteCharAt would fail on index -1.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }

    private void createWebSocketClient() {
        URI uri;
        try {
            uri = new URI("ws://" + GlobalWebsocketHost +":"+ GlobalWebsocketPort.toString());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // A host that makes no URI fails the test, which re-enables the button.
            mHandler.obtainMessage(CONNECTION_UPDATE, false).sendToTarget();
            return;
        }
        webSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen() {
                Log.i("WebSocket", "Session is starting");
                // A successful open is the whole test: the result is posted, then the client
                // closes at once without sending anything.
                Message message = mHandler.obtainMessage(CONNECTION_UPDATE, true);
                message.sendToTarget();
                webSocketClient.close();
            }
            @Override
            public void onTextReceived(String s) {
                Log.i("WebSocket", "Message received");
            }
            @Override
            public void onBinaryReceived(byte[] data) {
            }

            @Override
            public void onPingReceived(byte[] data) {
            }

            @Override
            public void onPongReceived(byte[] data) {
            }

            @Override
            public void onException(Exception e) {
                // Any exception the client reports marks the test as failed and re-enables the
                // button.
                System.out.println(e.getMessage());
                Message message = mHandler.obtainMessage(CONNECTION_UPDATE, false);
                message.sendToTarget();
            }

            @Override
            public void onCloseReceived() {
                Log.i("WebSocket", "Closed ");
            }
        };
        // Ten seconds, given in milliseconds, before a connect attempt gives up.
        webSocketClient.setConnectTimeout(10000);
        // The outcome reaches the screen only through onOpen or onException, by way of mHandler.
        webSocketClient.connect(); 
    }
}
