/*
 * Robolectric tests of FaceSDKHandler: model loading, detection from NV21 frames and bitmaps,
 * feature extraction and comparison, and the face group used for identification. Every test loads
 * the same six model assets through models, changing only the detection model name to make init
 * fail. Every test also detects the two faces of the shared TestImages frame.
 */
package facesdk.face;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import facesdk.face.types.FaceCompareResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceSDKHandlerTest {
    private static FaceModels models(String detectModelName) {
        Context context = RuntimeEnvironment.getApplication();
        // Model names are asset names read from the application's assets; one missing name makes
        // initModels return null.
        return FaceModels.initModels(context, detectModelName, "zkliveface.pose.1.0.0.bin",
                "zkliveface.blur.1.0.0.bin", "zkliveface.feature.1.0.0.bin",
                "zkliveface.liveness.1.0.0.bin", "zkliveface.age_gender.1.0.0.bin");
    }

    private static Face[] detectTwoFaces() {
        assertTrue(FaceSDKHandler.init(models("zkliveface.detect.1.0.0.bin")));
        return FaceSDKHandler.detectFromNV21(TestImages.nv21(TestImages.twoFacesLuma()), TestImages.WIDTH, TestImages.HEIGHT, 0);
    }

    @Test
    public void initLoadsTheShippedModelsAndFailsOnAMissingOne() {
        assertTrue(FaceSDKHandler.init(models("zkliveface.detect.1.0.0.bin")));
        assertNull(models("missing.bin"));
        // init returns false, without throwing, when it is given null models.
        assertFalse(FaceSDKHandler.init(models("missing.bin")));
    }

    @Test
    public void detectsTwoFacesLeftToRightInNv21AndBitmap() {
        Face[] fromNv21 = detectTwoFaces();
        Face[] fromBitmap = FaceSDKHandler.detectFromBitmap(TestImages.bitmap(TestImages.twoFacesLuma()), 0);
        for (Face[] faces : new Face[][]{fromNv21, fromBitmap}) {
            assertEquals(2, faces.length);
            // Faces come back left to right, with boxes from 8,8 to 24,24 and from 40,4 to 56,28,
            // the same for both inputs.
            assertArrayEquals(new int[]{8, 8, 24, 24}, new int[]{faces[0].left, faces[0].top, faces[0].right, faces[0].bottom});
            assertArrayEquals(new int[]{40, 4, 56, 28}, new int[]{faces[1].left, faces[1].top, faces[1].right, faces[1].bottom});
            // Each array is released after it is checked; the last test shows that releaseAllFace
            // refuses an empty array.
            FaceSDKHandler.releaseAllFace(faces);
        }
    }

    @Test
    public void comparesFeatures() {
        Face[] faces = detectTwoFaces();
        byte[] first = FaceSDKHandler.extract(faces[0]);
        byte[] second = FaceSDKHandler.extract(faces[1]);
        // compare scores from 0 to 100, so a feature against its own copy gives 100, while
        // identifyFromFaceGroup below scores from 0 to 1.
        assertEquals(100f, FaceSDKHandler.compare(first, first.clone()), 0.001f);
        assertTrue(FaceSDKHandler.compare(first, second) < 90f);
    }

    @Test
    public void faceGroupIdentifiesRemovesAndResets() {
        Face[] faces = detectTwoFaces();
        byte[] first = FaceSDKHandler.extract(faces[0]);
        byte[] second = FaceSDKHandler.extract(faces[1]);
        FaceGroup group = FaceSDKHandler.createFaceGroup();
        // An empty group finds no match and returns null.
        assertNull(FaceSDKHandler.identifyFromFaceGroup(first, group));
        assertTrue(FaceSDKHandler.insertFaceGroup(first, 1, group));
        assertTrue(FaceSDKHandler.insertFaceGroup(second, 2, group));
        FaceCompareResult match = FaceSDKHandler.identifyFromFaceGroup(second, group);
        // idx is the id given to insertFaceGroup, not a position: second was inserted with id 2.
        assertEquals(2, match.idx);
        assertEquals(1f, match.score, 0.001f);
        assertEquals(1, FaceSDKHandler.identifyFromFaceGroup(first, group).idx);
        assertTrue(FaceSDKHandler.removeFaceGroup(1, group));
        // Removing an id that is already gone returns false, and the count drops to 1.
        assertFalse(FaceSDKHandler.removeFaceGroup(1, group));
        assertEquals(1, FaceSDKHandler.getFaceGroupCount(group));
        // With id 1 removed, the best match for first is the only entry left, id 2.
        assertEquals(2, FaceSDKHandler.identifyFromFaceGroup(first, group).idx);
        assertTrue(FaceSDKHandler.resetFaceGroup(group));
        assertEquals(0, FaceSDKHandler.getFaceGroupCount(group));
        assertTrue(FaceSDKHandler.releaseFaceGroup(group));
    }

    @Test
    public void rejectsInvalidNv21AndNullArguments() {
        byte[] frame = TestImages.nv21(TestImages.twoFacesLuma());
        // An NV21 frame one byte short, or a width that doesn't fit the frame, throws
        // FaceException with the message data invalid.
        assertEquals("data invalid", assertThrows(FaceException.class,
                () -> FaceSDKHandler.detectFromNV21(new byte[frame.length - 1], TestImages.WIDTH, TestImages.HEIGHT, 0)).getMessage());
        assertEquals("data invalid", assertThrows(FaceException.class,
                () -> FaceSDKHandler.detectFromNV21(frame, TestImages.WIDTH - 1, TestImages.HEIGHT, 0)).getMessage());
        // A null group or an empty face array throws FaceException with a message that names the
        // argument checked.
        assertEquals("group is null", assertThrows(FaceException.class,
                () -> FaceSDKHandler.identifyFromFaceGroup(null, null)).getMessage());
        assertEquals("faces is null", assertThrows(FaceException.class,
                () -> FaceSDKHandler.releaseAllFace(new Face[0])).getMessage());
    }
}
