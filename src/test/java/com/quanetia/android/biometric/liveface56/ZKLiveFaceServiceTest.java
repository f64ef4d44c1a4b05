/*
 * Robolectric tests of the static ZKLiveFaceService API, which reports through error codes and
 * caller-supplied output arrays instead of return values. init refuses every licence, so most
 * tests install an engine directly: startEngine runs the engine's init and writes it into the
 * private static sLiveFace field by reflection. tearDown terminates context 1 and clears the
 * licence system properties so that no state carries into the next test. Helpers turn
 * size-reporting buffers into strings, detect the two faces of the shared test image and extract
 * templates. The tests feed these through detection, face attributes, matching, the template
 * database and the engines' semaphores.
 */
package com.quanetia.android.biometric.liveface56;

import static com.quanetia.android.biometric.liveface56.ZKLiveFaceService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import facesdk.face.TestImages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZKLiveFaceServiceTest {
    /**
     * Handle 1 is passed as the context throughout. With no engine installed, calls on it return
     * ERR_INVALID_HANDLE, as initRefusesEveryLicence checks.
     */
    private static final long CONTEXT = 1;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Context 0 parameters are kept as system properties named ZKLiveFace.<context>.<code>, so
        // they would outlive the test unless cleared here.
        System.clearProperty("ZKLiveFace.0." + ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_FILENAME);
        System.clearProperty("ZKLiveFace.0." + ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA);
        // After terminate, calls on CONTEXT return ERR_INVALID_HANDLE, so no engine or enrolled
        // template reaches the next test.
        terminate(CONTEXT);
    }

    /**
     * Tests begin behind the licence: the engine is made and handed to the service as init would.
     */
    private static void startEngine() throws Exception {
        startEngine(new LiveFaceEngine());
    }

    private static void startEngine(LiveFaceApi engine) throws Exception {
        assertEquals(ERR_OK, engine.init(RuntimeEnvironment.getApplication()));
        // Setting the private static field by reflection skips the licence check that makes init
        // fail; renaming sLiveFace would break every engine test.
        Field field = ZKLiveFaceService.class.getDeclaredField("sLiveFace");
        field.setAccessible(true);
        field.set(null, engine);
    }

    private static int permits(LiveFaceApi engine, String lock) throws Exception {
        Field field = engine.getClass().getDeclaredField(lock);
        field.setAccessible(true);
        // Reads a private Semaphore by its field name so a test can check that every permit taken
        // was given back; the tests expect 1 after each call.
        return ((Semaphore) field.get(engine)).availablePermits();
    }

    private static String text(byte[] buffer, int[] size) {
        // Decodes only the size[0] bytes that the service reported, not the whole buffer.
        return new String(buffer, 0, size[0]);
    }

    private static String lastError() {
        byte[] buffer = new byte[256];
        int[] size = new int[1];
        // Context 0 holds the last error message, and size receives its length.
        assertEquals(ERR_OK, getLastError(0, buffer, size));
        return text(buffer, size);
    }

    private static long[] detectTwoFaces() {
        int[] count = new int[1];
        // The shared frame holds two faces, and the service keeps them on CONTEXT. getFaceContext
        // gives a handle for each index: 0 for the left face at 8,8 and 1 for the right face at
        // 40,4.
        byte[] frame = TestImages.nv21(TestImages.twoFacesLuma());
        assertEquals(ERR_OK, detectFacesFromNV21(CONTEXT, frame, TestImages.WIDTH, TestImages.HEIGHT, count));
        assertEquals(2, count[0]);
        long[] first = new long[1], second = new long[1];
        assertEquals(ERR_OK, getFaceContext(CONTEXT, 0, first));
        assertEquals(ERR_OK, getFaceContext(CONTEXT, 1, second));
        return new long[]{first[0], second[0]};
    }

    private static byte[] template(long face) {
        // 8192 bytes gives the template room; length reports how much was written, and callers
        // pass the whole buffer on to verify and dbAdd.
        byte[] template = new byte[8192];
        int[] length = new int[1];
        assertEquals(ERR_OK, extractTemplate(face, template, length, null));
        assertTrue(length[0] > 0);
        return template;
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    @Test
    public void initRefusesEveryLicence() throws Exception {
        // The value -5 lets the test check that a refused init never writes the context handle.
        long[] context = {-5};
        // With no licence file or data set, init fails with ERR_AUTH_NOT_LICENSE and the message
        // No license existed.
        assertEquals(ERR_AUTH_NOT_LICENSE, init(RuntimeEnvironment.getApplication(), context));
        assertEquals("No license existed", lastError());

        File license = folder.newFile("license.lic");
        Files.write(license.toPath(), "licence".getBytes());
        byte[] path = license.getPath().getBytes();
        // The licence file name is set on context 0 and points at a readable file, but its
        // contents are still refused as invalid.
        assertEquals(ERR_OK, setParameter(0, ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_FILENAME, path, path.length));
        assertEquals(ERR_AUTH_INVALID_LICENSE, init(context));
        assertEquals("Invalid  license", lastError());

        byte[] missing = new File(folder.getRoot(), "missing.lic").getPath().getBytes();
        setParameter(0, ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_FILENAME, missing, missing.length);
        // An unreadable path gives ERR_AUTH_FILE_OPEN instead, the only case that authorizeWith
        // tells apart.
        assertEquals(ERR_AUTH_FILE_OPEN, init(context));
        assertEquals("Open license file failed", lastError());

        System.clearProperty("ZKLiveFace.0." + ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_FILENAME);
        // With the file name cleared, licence data alone (here the path bytes) still ends in
        // ERR_AUTH_INVALID_LICENSE.
        assertEquals(ERR_OK, setParameter(0, ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA, path, path.length));
        assertEquals(ERR_AUTH_INVALID_LICENSE, init(context));
        assertEquals(-5, context[0]);
        assertEquals(ERR_INVALID_HANDLE, dbCount(CONTEXT, new int[1]));
    }

    @Test
    public void versionAndDeviceIds() {
        byte[] buffer = new byte[256];
        int[] size = new int[1];
        // version writes the text and its length; a 4-byte buffer is too small and returns
        // ERR_OVER_MEMORY.
        assertEquals(ERR_OK, version(buffer, size));
        assertEquals("ZKLiveFace v5.6_004", text(buffer, size));
        assertEquals(ERR_OVER_MEMORY, version(new byte[4], size));

        // Robolectric lets the test set ANDROID_ID, which getHardwareId reads through the
        // application's content resolver.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123abcd");
        assertEquals(ERR_OK, getHardwareId(buffer, size));
        assertEquals("0123abcd", text(buffer, size));
        // A null size array also gives ERR_OVER_MEMORY, as does a one-byte buffer for the
        // fingerprint below.
        assertEquals(ERR_OVER_MEMORY, getHardwareId(buffer, null));

        assertEquals(ERR_OK, getDeviceFingerprint(buffer, size));
        assertEquals(Build.FINGERPRINT, text(buffer, size));
        assertEquals(ERR_OVER_MEMORY, getDeviceFingerprint(new byte[1], size));
    }

    @Test
    public void parametersAreStoredPerContext() {
        byte[] value = new byte[64];
        int[] size = new int[1];
        // Parameters are kept per context: the value set on CONTEXT can't be seen from CONTEXT +
        // 1, which reports ERR_PARAM_GENERIC.
        assertEquals(ERR_OK, setParameter(CONTEXT, ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST, "30".getBytes(), 2));
        assertEquals(ERR_OK, getParameter(CONTEXT, ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST, value, size));
        assertEquals("30", text(value, size));
        assertEquals(ERR_PARAM_GENERIC, getParameter(CONTEXT + 1, ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST, value, size));
        // Code 1 is not a known parameter code, for both set and get.
        assertEquals(ERR_INVALID_PARAMCODE, setParameter(CONTEXT, 1, "1".getBytes(), 1));
        assertEquals(ERR_INVALID_PARAMCODE, getParameter(CONTEXT, 1, value, size));
        // The verify threshold refuses non-numeric text such as high with ERR_PARAM_GENERIC.
        assertEquals(ERR_PARAM_GENERIC, setParameter(CONTEXT, ZKLIVEFACE_PARAMETER_SET_THRESHOLD_IFCAE_VERIFY, "high".getBytes(), 4));

        // Licence data is stored as raw bytes, including 0 and 0xFF, and must come back byte for
        // byte with its length.
        byte[] license = {0, 1, 2, (byte) 0xFF, 'x'};
        assertEquals(ERR_PARAM_GENERIC, getParameter(CONTEXT, ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA, value, size));
        assertEquals(ERR_OK, setParameter(CONTEXT, ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA, license, license.length));
        assertEquals(ERR_OK, getParameter(CONTEXT, ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA, value, size));
        assertEquals(license.length, size[0]);
        assertArrayEquals(license, Arrays.copyOf(value, size[0]));
        // This value is stored as a system property for context 1, and tearDown clears only
        // context 0, so it is cleared here.
        System.clearProperty("ZKLiveFace." + CONTEXT + "." + ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA);
    }

    @Test
    public void loadImageReportsItsSizeThenItsPixels() throws Exception {
        File image = folder.newFile("face.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(png(TestImages.bitmap(TestImages.twoFacesLuma())));
        }
        int[] width = new int[1], height = new int[1], size = new int[1];
        // A null pixel buffer is a size query: size receives width*height*4, 4 bytes a pixel, and
        // width stays 0. The second call, with a buffer of that size, fills in width and height.
        assertEquals(ERR_OK, loadImage(image.getPath(), null, width, height, size));
        assertEquals(TestImages.WIDTH * TestImages.HEIGHT * 4, size[0]);
        assertEquals(0, width[0]);
        byte[] pixels = new byte[size[0]];
        assertEquals(ERR_OK, loadImage(image.getPath(), pixels, width, height, size));
        assertEquals(TestImages.WIDTH, width[0]);
        assertEquals(TestImages.HEIGHT, height[0]);
        assertEquals(ERR_OVER_MEMORY, loadImage(image.getPath(), new byte[10], width, height, size));
        // A file that doesn't exist gives ERR_OTHER.
        assertEquals(ERR_OTHER, loadImage(new File(folder.getRoot(), "none.png").getPath(), null, width, height, size));
    }

    @Test
    public void detectsAndDescribesFaces() throws Exception {
        startEngine();
        long[] faces = detectTwoFaces();
        int[] rect = new int[8];
        assertEquals(ERR_OK, getFaceRect(faces[1], rect, 8));
        // The four corners of the right face, clockwise from top-left: (40,4), (56,4), (56,28),
        // (40,28).
        assertArrayEquals(new int[]{40, 4, 56, 4, 56, 28, 40, 28}, rect);
        float[] yaw = new float[1], pitch = new float[1], roll = new float[1];
        assertEquals(ERR_OK, getFacePose(faces[1], yaw, pitch, roll));
        assertTrue(pitch[0] > 0);
        int[] live = new int[1], age = new int[1], quality = new int[1];
        assertEquals(ERR_OK, getLiveness(faces[1], live));
        assertEquals(ERR_OK, getFaceICaoFeature(faces[1], ZKFACE_ICAO_FEATURE_ID_AGE, age));
        assertEquals(ERR_OK, getFaceICaoFeature(faces[1], ZKFACE_ICAO_FEATURE_QUALITY, quality));
        assertTrue(live[0] > 0 && age[0] > 0 && quality[0] >= 0 && quality[0] <= 100);
        // Only indexes 0 and 1 exist after two faces are detected, so index 2 gives ERR_FACEINDEX.
        assertEquals(ERR_FACEINDEX, getFaceContext(CONTEXT, 2, new long[1]));

        assertEquals(ERR_OK, closeFaceContext(faces[0]));
        // A closed face handle is rejected, and closing it a second time is rejected as well.
        assertEquals(ERR_INVALID_FACEID, getLiveness(faces[0], live));
        assertEquals(ERR_INVALID_FACEID, closeFaceContext(faces[0]));

        int[] count = new int[1];
        byte[] encoded = png(TestImages.bitmap(TestImages.twoFacesLuma()));
        // detectFaces accepts PNG bytes as well as the raw NV21 frame used above, and finds the
        // same two faces.
        assertEquals(ERR_OK, detectFaces(CONTEXT, encoded, TestImages.WIDTH, TestImages.HEIGHT, count));
        assertEquals(2, count[0]);
    }

    @Test
    public void bitmapDetectionKeepsCropsAndCountsBlankFrames() throws Exception {
        startEngine();
        int[] count = new int[1];
        assertEquals(ERR_OK, detectFacesFromBitmap(CONTEXT, TestImages.bitmap(TestImages.twoFacesLuma()), count));
        assertEquals(2, count[0]);
        long[] face = new long[1];
        assertEquals(ERR_OK, getFaceContext(CONTEXT, 1, face));
        int[] width = new int[1], height = new int[1], size = new int[1];
        byte[] crop = new byte[65536];
        // Index 1 is the right face, whose box from 40,4 to 56,28 gives a 16 by 24 crop. The crop
        // bytes are an encoded image that BitmapFactory decodes back.
        assertEquals(ERR_OK, getCropImageData(face[0], width, height, size, crop));
        assertEquals(16, width[0]);
        assertEquals(24, height[0]);
        Bitmap decoded = BitmapFactory.decodeByteArray(crop, 0, size[0]);
        assertNotNull(decoded);
        assertEquals(16, decoded.getWidth());
        // A 10-byte output buffer, or a null width array, gives ERR_OVER_MEMORY.
        assertEquals(ERR_OVER_MEMORY, getCropImageData(face[0], width, height, size, new byte[10]));
        assertEquals(ERR_OVER_MEMORY, getCropImageData(face[0], null, height, size, crop));

        int[] blank = new int[TestImages.WIDTH * TestImages.HEIGHT];
        // An all-zero frame and a 4 by 4 bitmap both succeed with a count of 0, not with an error.
        assertEquals(ERR_OK, detectFacesFromBitmap(CONTEXT, TestImages.bitmap(blank), count));
        assertEquals(0, count[0]);
        assertEquals(ERR_OK, detectFacesFromBitmap(CONTEXT, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), count));
        assertEquals(0, count[0]);
        assertEquals(ERR_OK, closeFaceContext(face[0]));
        // Closing the face also drops its crop, so ERR_INVALID_CROP follows.
        assertEquals(ERR_INVALID_CROP, getCropImageData(face[0], width, height, size, crop));
    }

    @Test
    public void templatesIdentifyEnrolledPeople() throws Exception {
        startEngine();
        long[] faces = detectTwoFaces();
        byte[] alice = template(faces[0]);
        byte[] bob = template(faces[1]);
        int[] score = new int[1];
        // A template scores 100 against itself and below 90 against the other face.
        assertEquals(ERR_OK, verify(CONTEXT, alice, alice, score));
        assertEquals(100, score[0]);
        assertEquals(ERR_OK, verify(CONTEXT, alice, bob, score));
        assertTrue(score[0] < 90);

        assertEquals(ERR_OK, dbAdd(CONTEXT, "alice", alice));
        assertEquals(ERR_OK, dbAdd(CONTEXT, "bob", bob));
        // An empty template is refused with ERR_TEMPLATE_LEN and is not counted.
        assertEquals(ERR_TEMPLATE_LEN, dbAdd(CONTEXT, "carol", new byte[0]));
        int[] counts = new int[1];
        assertEquals(ERR_OK, dbCount(CONTEXT, counts));
        assertEquals(2, counts[0]);

        byte[] ids = new byte[64];
        int[] scores = new int[1], found = {1};
        // found goes in as 1 and comes back as 1. ids receives the matched id bytes and scores
        // receives 100.
        assertEquals(ERR_OK, dbIdentify(CONTEXT, bob, ids, scores, found, 90, 0));
        assertEquals("bob", new String(ids, 0, 3));
        assertEquals(100, scores[0]);
        assertEquals(1, found[0]);
        assertEquals(ERR_OK, dbIdentify(CONTEXT, alice, ids, scores, found, 90, 0));
        assertEquals("alice", new String(ids, 0, 5));

        assertEquals(ERR_OK, dbDel(CONTEXT, "alice"));
        // Deleting the same id twice fails with ERR_OTHER, and the deleted template no longer
        // identifies anyone.
        assertEquals(ERR_OTHER, dbDel(CONTEXT, "alice"));
        assertEquals(ERR_IDENTIFY_FAIL, dbIdentify(CONTEXT, alice, ids, scores, found, 90, 0));
        assertEquals(ERR_OK, dbClear(CONTEXT));
        assertEquals(ERR_OK, dbCount(CONTEXT, counts));
        assertEquals(0, counts[0]);

        assertEquals(ERR_OK, terminate(CONTEXT));
        // After terminate, both the context and the faces detected on it are invalid handles.
        assertEquals(ERR_INVALID_HANDLE, dbCount(CONTEXT, counts));
        assertEquals(ERR_INVALID_HANDLE, getLiveness(faces[1], new int[1]));
    }

    @Test
    public void faceEngineKeepsTheLatestFacesAndScalesQuality() throws Exception {
        int[] expected = new int[1], quality = new int[1];
        startEngine();
        // The same frame run through FaceEngine must give the quality that LiveFaceEngine gives,
        // and that quality is below 100.
        assertEquals(ERR_OK, getFaceICaoFeature(detectTwoFaces()[1], ZKFACE_ICAO_FEATURE_QUALITY, expected));
        startEngine(new FaceEngine());
        assertEquals(ERR_OK, getFaceICaoFeature(detectTwoFaces()[1], ZKFACE_ICAO_FEATURE_QUALITY, quality));
        assertEquals(expected[0], quality[0]);
        assertTrue(quality[0] < 100);

        // The two faces still cached and 512 new ones pass the cap: the two old ones go.
        int[] stripes = new int[1024];
        // One row of 1024 pixels alternating black and white, which the detector reports as 512
        // faces.
        for (int x = 0; x < stripes.length; x++) {
            stripes[x] = x % 2 == 0 ? 0xFF000000 : 0xFFFFFFFF;
        }
        int[] count = new int[1];
        assertEquals(ERR_OK, detectFacesFromBitmap(CONTEXT, Bitmap.createBitmap(stripes, 1024, 1, Bitmap.Config.ARGB_8888), count));
        assertEquals(512, count[0]);
        long[] face = new long[1];
        // Every one of the 512 new handles must still resolve, which shows that the cap removed
        // only the two older faces.
        for (int i = 0; i < count[0]; i++) {
            assertEquals(ERR_OK, getFaceContext(CONTEXT, i, face));
            assertEquals(ERR_OK, getFaceRect(face[0], new int[8], 8));
        }
    }

    @Test
    public void anInterruptedWaitGivesNoPermitBack() throws Exception {
        LiveFaceEngine liveFace = new LiveFaceEngine();
        startEngine(liveFace);
        // A pending interrupt must not fail the call or lose a permit, so the engine's lock is
        // back at 1 afterwards.
        Thread.currentThread().interrupt();
        assertEquals(ERR_OK, dbCount(CONTEXT, new int[1]));
        assertEquals(1, permits(liveFace, "lock"));

        FaceEngine face = new FaceEngine();
        startEngine(face);
        // FaceEngine has separate groupLock and faceLock fields. Each is exercised once with an
        // interrupt pending, and both must end with 1 permit.
        Thread.currentThread().interrupt();
        assertEquals(ERR_OK, dbCount(CONTEXT, new int[1]));
        Thread.currentThread().interrupt();
        assertEquals(ERR_OK, detectFacesFromNV21(CONTEXT, TestImages.nv21(TestImages.twoFacesLuma()),
                TestImages.WIDTH, TestImages.HEIGHT, new int[1]));
        assertEquals(1, permits(face, "groupLock"));
        assertEquals(1, permits(face, "faceLock"));
    }
}
