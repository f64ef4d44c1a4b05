/*
 * Shows the device's access settings as six spinners and writes the chosen values back. onCreate
 * reads the first row of access_settings through DBHelper and selects, in each spinner, the entry
 * whose text equals the stored integer. SaveSettings does the reverse: it parses each selected
 * entry to an int, passes all six to updateAccessSettings and closes the screen. The back button
 * closes the screen without saving.
 */
package com.example.rfiqface;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityAccess extends AppCompatActivity implements View.OnClickListener {
    /**
     * Opened in onCreate and reused by SaveSettings, so SaveSettings depends on onCreate having
     * run first.
     */
    DBHelper mydb;
    private Button back;
    Spinner spRelayTimer, spRelayState,spLivenessThreshold,spFalseThreshold,spDetectionInterval,spDetectionDistance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access);
        back = findViewById(R.id.btnback);
        spRelayTimer = findViewById(R.id.spRelayTimer);
        spRelayState = findViewById(R.id.spRelayState);
        spLivenessThreshold = findViewById(R.id.spLivenessThreshold);
        spFalseThreshold = findViewById(R.id.spFalseThreshold);
        spDetectionInterval = findViewById(R.id.spDetectionInterval);
        spDetectionDistance = findViewById(R.id.spDetectionDistance);
        // ---listen for button click---
        back.setOnClickListener(this);
        mydb = new DBHelper(this);
        // Global Settings
            Integer iRelayDelay,iRelayState,iLivenessThreshold,iFalseFaceThreshold,iDetectionInterval,iDetectionDistance;
            // Only the first row is read, so the table is treated as one settings record; if the
            // query returns no rows, every spinner keeps its layout default.
            Cursor res = mydb.getTableData("Select * from access_settings");
            if (res != null && res.getCount() > 0){
                res.moveToFirst();
                iRelayDelay = res.getInt(res.getColumnIndex("relay_delay"));
                iRelayState = res.getInt(res.getColumnIndex("relay_state"));
                iLivenessThreshold = res.getInt(res.getColumnIndex("liveness_threshold"));
                iFalseFaceThreshold = res.getInt(res.getColumnIndex("false_face_threshold"));
                iDetectionInterval = res.getInt(res.getColumnIndex("detection_interval"));
                iDetectionDistance = res.getInt(res.getColumnIndex("detection_distance"));
                // The stored int is turned into text because the adapter holds strings, so a
                // relay_delay of 5 selects the entry "5". The cast requires each spinner's adapter
                // to be an ArrayAdapter of String.
                spRelayTimer.setSelection(((ArrayAdapter<String>) spRelayTimer.getAdapter()).getPosition((iRelayDelay).toString()));
                spRelayState.setSelection(((ArrayAdapter<String>) spRelayState.getAdapter()).getPosition((iRelayState).toString()));
                spLivenessThreshold.setSelection(((ArrayAdapter<String>) spLivenessThreshold.getAdapter()).getPosition((iLivenessThreshold).toString()));
                spFalseThreshold.setSelection(((ArrayAdapter<String>) spFalseThreshold.getAdapter()).getPosition((iFalseFaceThreshold).toString()));
                spDetectionInterval.setSelection(((ArrayAdapter<String>) spDetectionInterval.getAdapter()).getPosition((iDetectionInterval).toString()));
                spDetectionDistance.setSelection(((ArrayAdapter<String>) spDetectionDistance.getAdapter()).getPosition((iDetectionDistance).toString()));
            }
            // Closed whether or not a row was found, after all values have been read.
            if (res != null) res.close();
    }
    /**
     * Each selected spinner entry must be decimal text, because Integer.parseInt throws on
     * anything else. The argument order below must match the parameters of updateAccessSettings,
     * since all six are Integers and a swap would still compile.
     */
    public void SaveSettings(View view) {
        Integer iRelayDelay,iRelayState,iLivenessThreshold,iFalseFaceThreshold,iDetectionInterval,iDetectionDistance;
        iRelayDelay = Integer.parseInt(spRelayTimer.getSelectedItem().toString());
        iRelayState = Integer.parseInt(spRelayState.getSelectedItem().toString());
        iLivenessThreshold = Integer.parseInt(spLivenessThreshold.getSelectedItem().toString());
        iFalseFaceThreshold = Integer.parseInt(spFalseThreshold.getSelectedItem().toString());
        iDetectionInterval = Integer.parseInt(spDetectionInterval.getSelectedItem().toString());
        iDetectionDistance = Integer.parseInt(spDetectionDistance.getSelectedItem().toString());
        mydb.updateAccessSettings(iRelayDelay,iRelayState,iLivenessThreshold,iFalseFaceThreshold,iDetectionInterval,iDetectionDistance);
        finish();
    }

    //---event handling method---
    @Override
    public void onClick(View v) {
        // Only the back button is routed here; saving goes through SaveSettings.
        switch (v.getId()) {
            case R.id.btnback:
                finish();
                break;
        }
    }
}
