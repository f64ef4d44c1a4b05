/*
 * Keeps the app's settings in a SQLite database at version 1. onCreate builds the settings and
 * access_settings tables and seeds access_settings with one default row, while settings starts
 * empty. Callers read either table with their own SQL through getTableData. They write through the
 * insert and update methods, which build their ContentValues with the two private builders so each
 * column name appears in one place. Updates pass no WHERE clause, so they rewrite every row of
 * their table, and a table keeps one row as long as only one was ever inserted.
 */
package com.example.rfiqface;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's settings database: the WebSocket server in settings, and one row of access settings
 * in access_settings, created with defaults that are entries of the access screen's spinners.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "rfiqface.db";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table settings (WebsocketHost text, WebsocketPort integer)");
        db.execSQL("create table access_settings (relay_delay integer, relay_state integer, liveness_threshold integer,"
                + " false_face_threshold integer, detection_interval integer, detection_distance integer)");
        // The seeded row holds relay_delay 3, relay_state 0, liveness_threshold 80,
        // false_face_threshold 70, detection_interval 1 and detection_distance 2.
        // ActivityAccessTest expects these as the first spinner selection, so each must stay an
        // entry of the access screen's spinners.
        db.insert("access_settings", null, accessValues(3, 0, 80, 70, 1, 2));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema.
    }

    /**
     * Runs the caller's SQL with no bind arguments, and the caller must close the returned Cursor.
     */
    public Cursor getTableData(String sql) {
        return getReadableDatabase().rawQuery(sql, null);
    }

    public void insertServerSettings(String host, Integer port) {
        getWritableDatabase().insert("settings", null, serverValues(host, port));
    }

    public void updateSettings(String host, Integer port) {
        // The null WHERE clause updates all rows; on an empty table nothing is written, so the
        // first save has to go through insertServerSettings.
        getWritableDatabase().update("settings", serverValues(host, port), null, null);
    }

    public void updateAccessSettings(Integer relayDelay, Integer relayState, Integer livenessThreshold,
                                     Integer falseFaceThreshold, Integer detectionInterval, Integer detectionDistance) {
        getWritableDatabase().update("access_settings", accessValues(relayDelay, relayState, livenessThreshold,
                falseFaceThreshold, detectionInterval, detectionDistance), null, null);
    }

    private static ContentValues serverValues(String host, Integer port) {
        ContentValues values = new ContentValues();
        values.put("WebsocketHost", host);
        values.put("WebsocketPort", port);
        return values;
    }

    private static ContentValues accessValues(Integer relayDelay, Integer relayState, Integer livenessThreshold,
                                              Integer falseFaceThreshold, Integer detectionInterval, Integer detectionDistance) {
        ContentValues values = new ContentValues();
        values.put("relay_delay", relayDelay);
        values.put("relay_state", relayState);
        values.put("liveness_threshold", livenessThreshold);
        values.put("false_face_threshold", falseFaceThreshold);
        values.put("detection_interval", detectionInterval);
        values.put("detection_distance", detectionDistance);
        return values;
    }
}
