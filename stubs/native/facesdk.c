/*
 * Stand-in for the face SDK maker's native libraries (facesdk-new, search, implementation,
 * facesdk), which can't be had here. It implements every native method of facesdk.face.FaceNative
 * with plain rules computed from the image, not with face models:
 * - detection: pixels whose luma differs clearly from the top-left pixel are foreground; each run
 *   of adjacent columns holding foreground is one face, boxed by the columns and rows of that
 *   foreground, left to right;
 * - each face is a native record, a GRID x GRID grid of mean luma over its box, whose address is
 *   Face.faceHandle; attributes, liveness and the feature are computed from that grid;
 * - a face group is a native list of (index, feature) kept behind FaceGroup.faceGroupHandle.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define GRID 8
#define FEATURE_LENGTH (GRID * GRID)
#define FOREGROUND_DIFFERENCE 40

typedef struct {
    float grid[FEATURE_LENGTH];
} FaceRecord;

typedef struct {
    jlong index;
    jbyte feature[FEATURE_LENGTH];
} GroupEntry;

typedef struct {
    int count;
    int capacity;
    GroupEntry *entries;
} Group;

static const char *MODEL_FIELDS[] = {
    "detectModel", "poseModel", "blurModel", "featureModel", "livenessModel", "ageGenderModel"
};

JNIEXPORT jboolean JNICALL Java_facesdk_face_FaceNative_init(JNIEnv *env, jclass cls, jobject models) {
    if (models == NULL) {
        return JNI_FALSE;
    }
    jclass modelsClass = (*env)->GetObjectClass(env, models);
    for (int i = 0; i < 6; i++) {
        jfieldID field = (*env)->GetFieldID(env, modelsClass, MODEL_FIELDS[i], "[B");
        jbyteArray model = (jbyteArray) (*env)->GetObjectField(env, models, field);
        if (model == NULL || (*env)->GetArrayLength(env, model) == 0) {
            return JNI_FALSE;
        }
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_facesdk_face_FaceNative_release(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

/* Splits a luma plane into faces and returns them as a Face[]. */
static jobjectArray detect(JNIEnv *env, const uint8_t *luma, int width, int height) {
    jclass faceClass = (*env)->FindClass(env, "facesdk/face/Face");
    jmethodID constructor = (*env)->GetMethodID(env, faceClass, "<init>", "(JIIII)V");
    if (width <= 0 || height <= 0) {
        return (*env)->NewObjectArray(env, 0, faceClass, NULL);
    }
    int background = luma[0];
    int *columnTop = malloc(sizeof(int) * width);
    int *columnBottom = malloc(sizeof(int) * width);
    for (int x = 0; x < width; x++) {
        columnTop[x] = -1;
        for (int y = 0; y < height; y++) {
            if (abs(luma[y * width + x] - background) > FOREGROUND_DIFFERENCE) {
                if (columnTop[x] < 0) {
                    columnTop[x] = y;
                }
                columnBottom[x] = y;
            }
        }
    }
    int count = 0;
    for (int x = 0; x < width; x++) {
        if (columnTop[x] >= 0 && (x == 0 || columnTop[x - 1] < 0)) {
            count++;
        }
    }
    jobjectArray faces = (*env)->NewObjectArray(env, count, faceClass, NULL);
    int index = 0;
    for (int left = 0; left < width; left++) {
        if (columnTop[left] < 0) {
            continue;
        }
        int right = left, top = columnTop[left], bottom = columnBottom[left];
        while (right + 1 < width && columnTop[right + 1] >= 0) {
            right++;
            if (columnTop[right] < top) top = columnTop[right];
            if (columnBottom[right] > bottom) bottom = columnBottom[right];
        }
        FaceRecord *record = calloc(1, sizeof(FaceRecord));
        int boxWidth = right - left + 1, boxHeight = bottom - top + 1;
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                int x0 = left + gx * boxWidth / GRID, x1 = left + ((gx + 1) * boxWidth + GRID - 1) / GRID;
                int y0 = top + gy * boxHeight / GRID, y1 = top + ((gy + 1) * boxHeight + GRID - 1) / GRID;
                long sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        sum += luma[y * width + x];
                    }
                }
                record->grid[gy * GRID + gx] = (float) sum / ((x1 - x0) * (y1 - y0));
            }
        }
        jobject face = (*env)->NewObject(env, faceClass, constructor, (jlong) (intptr_t) record,
                                         left, top, right + 1, bottom + 1);
        (*env)->SetObjectArrayElement(env, faces, index++, face);
        (*env)->DeleteLocalRef(env, face);
        left = right;
    }
    free(columnTop);
    free(columnBottom);
    return faces;
}

JNIEXPORT jobjectArray JNICALL Java_facesdk_face_FaceNative_detectFromNV21(JNIEnv *env, jclass cls, jbyteArray image,
                                                                          jint width, jint height, jint maxFaceSize) {
    jbyte *data = (*env)->GetByteArrayElements(env, image, NULL);
    jobjectArray faces = detect(env, (const uint8_t *) data, width, height);
    (*env)->ReleaseByteArrayElements(env, image, data, JNI_ABORT);
    return faces;
}

JNIEXPORT jobjectArray JNICALL Java_facesdk_face_FaceNative_detectFromBitmap(JNIEnv *env, jclass cls, jobject bitmap,
                                                                            jint maxFaceSize) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    int width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    int height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           pixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    uint8_t *luma = malloc(width * height);
    for (int i = 0; i < width * height; i++) {
        int r = (argb[i] >> 16) & 0xFF, g = (argb[i] >> 8) & 0xFF, b = argb[i] & 0xFF;
        luma[i] = (uint8_t) ((299 * r + 587 * g + 114 * b) / 1000);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    jobjectArray faces = detect(env, luma, width, height);
    free(luma);
    return faces;
}

static jfieldID faceField(JNIEnv *env, jobject face) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, face), "faceHandle", "J");
}

static FaceRecord *faceRecord(JNIEnv *env, jobject face) {
    return (FaceRecord *) (intptr_t) (*env)->GetLongField(env, face, faceField(env, face));
}

/* Mean luma over the grid cells from (gx0, gy0) up to but not including (gx1, gy1). */
static float meanOf(const FaceRecord *record, int gx0, int gy0, int gx1, int gy1) {
    float sum = 0;
    for (int gy = gy0; gy < gy1; gy++) {
        for (int gx = gx0; gx < gx1; gx++) {
            sum += record->grid[gy * GRID + gx];
        }
    }
    return sum / ((gx1 - gx0) * (gy1 - gy0));
}

/* Blur from 0 (sharp) to 1: how little neighbouring cells differ. */
JNIEXPORT jfloat JNICALL Java_facesdk_face_FaceNative_getBlurAttribute(JNIEnv *env, jclass cls, jobject face) {
    FaceRecord *record = faceRecord(env, face);
    if (record == NULL) {
        return 0;
    }
    float difference = 0;
    for (int i = 0; i < GRID; i++) {
        for (int j = 0; j + 1 < GRID; j++) {
            float across = record->grid[i * GRID + j + 1] - record->grid[i * GRID + j];
            float down = record->grid[(j + 1) * GRID + i] - record->grid[j * GRID + i];
            difference += (across < 0 ? -across : across) + (down < 0 ? -down : down);
        }
    }
    float sharpness = difference / (2 * GRID * (GRID - 1)) / 16.0f;
    return sharpness > 1 ? 0 : 1 - sharpness;
}

/* Yaw, pitch and roll in degrees from the balance of luma between the halves of the box. */
JNIEXPORT jobject JNICALL Java_facesdk_face_FaceNative_getPoseAttribute(JNIEnv *env, jclass cls, jobject face) {
    FaceRecord *record = faceRecord(env, face);
    if (record == NULL) {
        return NULL;
    }
    int half = GRID / 2;
    float yaw = (meanOf(record, half, 0, GRID, GRID) - meanOf(record, 0, 0, half, GRID)) * 90 / 255;
    float pitch = (meanOf(record, 0, half, GRID, GRID) - meanOf(record, 0, 0, GRID, half)) * 90 / 255;
    float roll = (meanOf(record, half, 0, GRID, half) + meanOf(record, 0, half, half, GRID)
                  - meanOf(record, 0, 0, half, half) - meanOf(record, half, half, GRID, GRID)) * 45 / 255;
    jclass poseClass = (*env)->FindClass(env, "facesdk/face/types/FacePose");
    return (*env)->NewObject(env, poseClass, (*env)->GetMethodID(env, poseClass, "<init>", "(FFF)V"), yaw, pitch, roll);
}

/* Age from 1 to 100 from the mean luma; gender 1 when the upper half is brighter, else 0. */
JNIEXPORT jobject JNICALL Java_facesdk_face_FaceNative_getAgeGenderAttribute(JNIEnv *env, jclass cls, jobject face) {
    FaceRecord *record = faceRecord(env, face);
    if (record == NULL) {
        return NULL;
    }
    int age = 1 + (int) (meanOf(record, 0, 0, GRID, GRID) * 99 / 255);
    int gender = meanOf(record, 0, 0, GRID, GRID / 2) > meanOf(record, 0, GRID / 2, GRID, GRID) ? 1 : 0;
    jclass ageGenderClass = (*env)->FindClass(env, "facesdk/face/types/FaceAgeGender");
    return (*env)->NewObject(env, ageGenderClass, (*env)->GetMethodID(env, ageGenderClass, "<init>", "(II)V"), age, gender);
}

/* Liveness from 0 to 100: the contrast between the darkest and the brightest cell. */
JNIEXPORT jfloat JNICALL Java_facesdk_face_FaceNative_getLiveness(JNIEnv *env, jclass cls, jobject face) {
    FaceRecord *record = faceRecord(env, face);
    if (record == NULL) {
        return 0;
    }
    float low = 255, high = 0;
    for (int i = 0; i < FEATURE_LENGTH; i++) {
        if (record->grid[i] < low) low = record->grid[i];
        if (record->grid[i] > high) high = record->grid[i];
    }
    return (high - low) * 100 / 255;
}

/* The feature is the grid's mean luma, one unsigned byte a cell. */
JNIEXPORT jbyteArray JNICALL Java_facesdk_face_FaceNative_extract(JNIEnv *env, jclass cls, jobject face) {
    FaceRecord *record = faceRecord(env, face);
    if (record == NULL) {
        return NULL;
    }
    jbyte feature[FEATURE_LENGTH];
    for (int i = 0; i < FEATURE_LENGTH; i++) {
        feature[i] = (jbyte) (uint8_t) (record->grid[i] + 0.5f);
    }
    jbyteArray result = (*env)->NewByteArray(env, FEATURE_LENGTH);
    (*env)->SetByteArrayRegion(env, result, 0, FEATURE_LENGTH, feature);
    return result;
}

/* 100 for identical features, less by the mean difference per cell as a share of 255. */
static float compareFeatures(const jbyte *first, const jbyte *second) {
    int difference = 0;
    for (int i = 0; i < FEATURE_LENGTH; i++) {
        difference += abs((uint8_t) first[i] - (uint8_t) second[i]);
    }
    return 100.0f - difference * 100.0f / (FEATURE_LENGTH * 255);
}

JNIEXPORT jfloat JNICALL Java_facesdk_face_FaceNative_compare(JNIEnv *env, jclass cls, jbyteArray first,
                                                             jbyteArray second) {
    if ((*env)->GetArrayLength(env, first) < FEATURE_LENGTH || (*env)->GetArrayLength(env, second) < FEATURE_LENGTH) {
        return 0;
    }
    jbyte a[FEATURE_LENGTH], b[FEATURE_LENGTH];
    (*env)->GetByteArrayRegion(env, first, 0, FEATURE_LENGTH, a);
    (*env)->GetByteArrayRegion(env, second, 0, FEATURE_LENGTH, b);
    return compareFeatures(a, b);
}

JNIEXPORT void JNICALL Java_facesdk_face_FaceNative_releaseFace(JNIEnv *env, jclass cls, jobject face) {
    free(faceRecord(env, face));
    (*env)->SetLongField(env, face, faceField(env, face), 0);
}

static jfieldID groupField(JNIEnv *env, jobject group) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, group), "faceGroupHandle", "J");
}

static Group *groupOf(JNIEnv *env, jobject group) {
    return (Group *) (intptr_t) (*env)->GetLongField(env, group, groupField(env, group));
}

JNIEXPORT jobject JNICALL Java_facesdk_face_FaceNative_createFaceGroup(JNIEnv *env, jclass cls) {
    jclass groupClass = (*env)->FindClass(env, "facesdk/face/FaceGroup");
    Group *group = calloc(1, sizeof(Group));
    return (*env)->NewObject(env, groupClass, (*env)->GetMethodID(env, groupClass, "<init>", "(J)V"),
                             (jlong) (intptr_t) group);
}

static int findEntry(const Group *group, jlong index) {
    for (int i = 0; i < group->count; i++) {
        if (group->entries[i].index == index) {
            return i;
        }
    }
    return -1;
}

/* Adds the feature under index, replacing the one that index held. */
JNIEXPORT jboolean JNICALL Java_facesdk_face_FaceNative_insertFaceGroup(JNIEnv *env, jclass cls, jbyteArray feature,
                                                                       jlong index, jobject faceGroup) {
    Group *group = groupOf(env, faceGroup);
    if (group == NULL || (*env)->GetArrayLength(env, feature) < FEATURE_LENGTH) {
        return JNI_FALSE;
    }
    int at = findEntry(group, index);
    if (at < 0) {
        if (group->count == group->capacity) {
            int capacity = group->capacity == 0 ? 16 : group->capacity * 2;
            GroupEntry *entries = realloc(group->entries, sizeof(GroupEntry) * capacity);
            if (entries == NULL) {
                return JNI_FALSE;
            }
            group->entries = entries;
            group->capacity = capacity;
        }
        at = group->count++;
    }
    group->entries[at].index = index;
    (*env)->GetByteArrayRegion(env, feature, 0, FEATURE_LENGTH, group->entries[at].feature);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_facesdk_face_FaceNative_removeFaceGroup(JNIEnv *env, jclass cls, jlong index,
                                                                       jobject faceGroup) {
    Group *group = groupOf(env, faceGroup);
    int at = group == NULL ? -1 : findEntry(group, index);
    if (at < 0) {
        return JNI_FALSE;
    }
    group->entries[at] = group->entries[--group->count];
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_facesdk_face_FaceNative_getFaceGroupCount(JNIEnv *env, jclass cls, jobject faceGroup) {
    Group *group = groupOf(env, faceGroup);
    return group == NULL ? 0 : group->count;
}

JNIEXPORT jboolean JNICALL Java_facesdk_face_FaceNative_resetFaceFaceGroup(JNIEnv *env, jclass cls, jobject faceGroup) {
    Group *group = groupOf(env, faceGroup);
    if (group == NULL) {
        return JNI_FALSE;
    }
    group->count = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_facesdk_face_FaceNative_releaseFaceGroup(JNIEnv *env, jclass cls, jobject faceGroup) {
    Group *group = groupOf(env, faceGroup);
    if (group == NULL) {
        return JNI_FALSE;
    }
    free(group->entries);
    free(group);
    (*env)->SetLongField(env, faceGroup, groupField(env, faceGroup), 0);
    return JNI_TRUE;
}

/* The best match in the group, its score from 0 to 1; null for an empty group. */
JNIEXPORT jobject JNICALL Java_facesdk_face_FaceNative_identifyFromFaceGroup(JNIEnv *env, jclass cls,
                                                                            jbyteArray target, jobject faceGroup) {
    Group *group = groupOf(env, faceGroup);
    if (group == NULL || group->count == 0) {
        return NULL;
    }
    int comparable = (*env)->GetArrayLength(env, target) >= FEATURE_LENGTH;
    jbyte probe[FEATURE_LENGTH];
    if (comparable) {
        (*env)->GetByteArrayRegion(env, target, 0, FEATURE_LENGTH, probe);
    }
    int best = 0;
    float bestScore = -1;
    for (int i = 0; i < group->count; i++) {
        float score = comparable ? compareFeatures(probe, group->entries[i].feature) : 0;
        if (score > bestScore) {
            bestScore = score;
            best = i;
        }
    }
    jclass resultClass = (*env)->FindClass(env, "facesdk/face/types/FaceCompareResult");
    return (*env)->NewObject(env, resultClass, (*env)->GetMethodID(env, resultClass, "<init>", "(JF)V"),
                             group->entries[best].index, bestScore / 100);
}
