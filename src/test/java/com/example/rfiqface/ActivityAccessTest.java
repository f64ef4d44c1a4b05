/*
 * Robolectric tests of the access settings screen. Each test launches ActivityAccess, reads the
 * six spinners in SPINNERS order, and checks what a fresh launch shows after Save or Back. Each
 * launch reads the stored access_settings row, so a second launch shows whether the first one
 * wrote to the database.
 */
package com.example.rfiqface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityAccessTest {
    /**
     * selected returns values in this order, which matches the column order of the seeded row
     * 3,0,80,70,1,2.
     */
    private static final int[] SPINNERS = {R.id.spRelayTimer, R.id.spRelayState, R.id.spLivenessThreshold,
            R.id.spFalseThreshold, R.id.spDetectionInterval, R.id.spDetectionDistance};

    /**
     * Starts the screen as the launcher does.
     */
    private static ActivityAccess launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivityAccess.class);
        return Robolectric.buildActivity(ActivityAccess.class, intent).setup().get();
    }

    private static String[] selected(ActivityAccess activity) {
        String[] values = new String[SPINNERS.length];
        for (int i = 0; i < SPINNERS.length; i++) {
            values[i] = ((Spinner) activity.findViewById(SPINNERS[i])).getSelectedItem().toString();
        }
        return values;
    }

    private static void chooseLastEntries(ActivityAccess activity) {
        for (int id : SPINNERS) {
            Spinner spinner = activity.findViewById(id);
            // getCount() - 1 picks each spinner's last entry; the save test expects these to read
            // back as 10,1,90,90,5,3.
            spinner.setSelection(spinner.getCount() - 1);
        }
    }

    @Test
    public void saveStoresTheChosenValues() {
        ActivityAccess activity = launch();
        assertEquals(String.join(",", "3", "0", "80", "70", "1", "2"), String.join(",", selected(activity)));
        chooseLastEntries(activity);
        activity.findViewById(R.id.btnSave).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(String.join(",", "10", "1", "90", "90", "5", "3"), String.join(",", selected(launch())));
    }

    @Test
    public void backFinishesWithoutSaving() {
        ActivityAccess activity = launch();
        chooseLastEntries(activity);
        activity.findViewById(R.id.btnback).performClick();
        assertTrue(activity.isFinishing());
        // The fresh launch still shows the seeded defaults, so Back finished the screen without
        // writing the last-entry choices.
        assertEquals(String.join(",", "3", "0", "80", "70", "1", "2"), String.join(",", selected(launch())));
    }
}
