package com.quanetia.android.biometric.liveface56;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * The type Zk live face service.
 */
public class ZKLiveFaceService {

    /* Error code */
    public static final int ERR_OK = 0;//!< 操作成功
    public static final int ERR_OVER_MEMORY = 1;//!< 内存溢出
    public static final int ERR_PARAM_GENERIC = 2;//!< 参数非法
    public static final int ERR_MALLOC_FAIL = 3;//!< 内存分配失败
    public static final int ERR_INVALID_HANDLE = 4;//!< 无效句柄
    public static final int ERR_INVALID_PARAMCODE = 5;//!< 无效参数的代码
    public static final int ERR_EYEDISTANCE = 6;//!< 眼距太小
    public static final int ERR_FACEINDEX = 7;//!< 无效的人脸索引值
    public static final int ERR_VERFY_SCORE_LOW = 8;//!< 认证分数低于阈值
    public static final int ERR_OVER_MAX_TEMPALATE_LEN = 9;//!< 模板长度超出最大长度
    public static final int ERR_UNSUPPORT = 10;//!< 不支持
    public static final int ERR_OTHER = 11;//!< 其他错误
    public static final int ERR_INVALID_FACEID = 12;//!< 无效的人脸Id
    public static final int ERR_IDENTIFY_FAIL = 13;//!< 1:N搜索操作出错
    public static final int ERR_INVALID_CROP = 18;//!< 裁剪图片长时间为0
    public static final int ERR_OVER_MAX_FACEID = 31;    /**< 人脸ID长度超过最大值设置 时 的错误 */

    //ZKFACE 库返回错误码
    public static final int ERR_PARAM_COLOR_SPACE_TYPE = 0x000F;    /**< 参数 颜色空间 错误 */
    public static final int ERR_OVER_MAX_THUMBNAIL_LEN = 0x0011;    /**< 参数 缩略图长度 设置错误 */
    public static final int ERR_OVER_FACEIDCAPACITY = 0x0010;         /**< EXT人脸存储数量超出最大值 */
    public static final int ERR_TEMPLATE_LEN = 0x001A;     /**< 特征长度错误 */
    public static final int ERR_DBBUFFER_FULL = 0x001B;     /**< 数据库容量超出最大值 */
    /**< 其他操作失败 */
    public static final int ERR_OTHER_GENERIC = 0x001C;
    public static final int ERR_INVALID_DBADDFACEID = 0x001D; /**< EXT添加到数据库中的人脸ID非法 */
    public static final int ERR_INVALID_MEMORY = 0x001E; /**< 内存错误 */

    /* parameter */    /**< 人脸比对阈值 */
    public static final int ZKLIVEFACE_PARAMETER_SET_THRESHOLD_IFCAE_VERIFY = 0x03F1;
    /**< 全局参数，最小人脸眼距 */
    public static final int ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST = 0x03ed;
    /**< 可检测人脸个数的上限 */
    public static final int ZKLIVEFACE_PARAMETER_SET_MAXFACES = 0x03f0;
    /***授权类参数***/
    /**< 授权文件路径 */
    public static final int ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_FILENAME = 0x03F3;
    /**< 授权文件内容 */
    public static final int ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA = 0x03F4;
    /**< 设置人脸框检测全局选项 */
    public static final int ZKLIVEFACE_PARAMETER_SET_DETECT_OPTION = 0x07D1;
    /**< 设置人脸框检测精度 */
    public static final int ZKLIVEFACE_PARAMETER_SET_DETECT_ACCURACY = 0x07D2;
    /**< 设置距离对于人脸框位置处理的算法类型 */
    public static final int ZKLIVEFACE_PARAMETER_SET_DETECT_DISTANCE_TYPE = 0x07D3;

    /**
     * Authorization codes are negative, keeping them apart from the non-negative engine codes
     * above. setLastError turns most of them into a message under key 0.
     */
    public static final int ERROR_AUTH_CREATEFILE_FAIL = -20;
    public static final int ERROR_AUTH_READFILE_FAIL = -19;
    public static final int ERROR_AUTH_MKDIR_FAIL = -18;
    public static final int ERR_AUTH_INVALID_PARAM = -17;
    public static final int ERR_AUTH_FILE_OPEN = -16;
    public static final int ERR_AUTH_INCOMPLETE = -15;
    public static final int ERR_AUTH_PARSE_LICENSE_FAIL = -14;
    public static final int ERR_AUTH_CHECK_LICENSE_FAIL = -13;
    public static final int ERR_AUTH_INVALID_LICENSE = -12;
    public static final int ERR_AUTH_CONNECT_FAIL = -11;
    public static final int ERR_AUTH_INIT_CURL_FAIL = -9;
    public static final int ERR_AUTH_WRONG_DEVICE = -8;
    public static final int ERR_AUTH_NOT_LICENSE = -7;
    public static final int ERR_AUTH_WRITE_LICENSE_FAIL = -6;
    public static final int ERR_AUTH_GET_CONTEXT_FAIL = -5;
    public static final int ERR_AUTH_INIT_FAIL = -4;
    public static final int ERR_AUTH_MEMORY_NOT_ENOUGH = -3;
    public static final int ERR_AUTH_READ_HWID_FAIL = -2;
    public static final int ERR_AUTH_FAIL = -10;
    public static final int ERR_OPERATE_FAIL = -1;
    /**
     * The constant ZKFACE_ICAO_FEATURE_ID_AGE.
     */
    public static final int ZKFACE_ICAO_FEATURE_ID_AGE = 0;
    /**
     * The constant ZKFACE_ICAO_FEATURE_ID_GENDER.
     */
    public static final int ZKFACE_ICAO_FEATURE_ID_GENDER = 1;
    /**
     * The constant ZKFACE_ICAO_FEATURE_QUALITY.
     */
    public static final int ZKFACE_ICAO_FEATURE_QUALITY = 2;
    /**
     * The constant ZKFACE_ICAO_FEATURE_ANGLE.
     */
    public static final int ZKFACE_ICAO_FEATURE_ANGLE = 3;
    /**
     * The constant ZKFACE_ICAO_FEATURE_GLASSES.
     */
    public static final int ZKFACE_ICAO_FEATURE_GLASSES = 4;

    /**
     * The error reason of functions
     */
    private static HashMap<Long, String> sLastErrorMsg = new HashMap<Long, String>();
    /**
     * One engine for the whole process. It is created lazily by init and nulled by terminate, and
     * every engine-backed method returns ERR_INVALID_HANDLE while it is null.
     */
    private static LiveFaceApi sLiveFace = null;

    private static boolean applyLicense() {
        String licenseDestPath = LicensePaths.LICENSE_FILE;

        File licenseDir = new File(LicensePaths.LICENSE_DIR);
        if (!licenseDir.exists()) {
            licenseDir.mkdirs();
        }

        String licensePath = System.getProperty("ZKLiveFace.0.1011");
        if (licenseDestPath.equalsIgnoreCase(licensePath)) {
            return true;
        }

        byte[] licenseBuffer = null;

        if (licensePath != null) {
            licenseBuffer = LicenseHelper.readLicenseData(licensePath);
        } else {
            // try to read the lisence from system properties
            String licenseData = System.getProperty("ZKLiveFace.0.1012");
            if (TextUtils.isEmpty(licenseData)) {
                return true;
            }

            licenseBuffer = Base64.decode(licenseData, Base64.DEFAULT);
        }

        if (licenseBuffer == null) {
            return false;
        }
        LicenseHelper.saveLicense(licenseDestPath, licenseBuffer);

        return true;
    }

    private static int authorize() {
        int ret = ERR_AUTH_INVALID_PARAM;
        // The path property takes precedence over the data property. Both keys are what
        // setParameter writes for the license codes with context 0: "ZKLiveFace." + 0 + "." +
        // 0x03F3 gives "ZKLiveFace.0.1011", and 0x03F4 gives "ZKLiveFace.0.1012". So license
        // settings only reach authorization when they are set with context 0 before init.
        String licensePath = System.getProperty("ZKLiveFace.0.1011");
        if (TextUtils.isEmpty(licensePath)) {
            String licenseData = System.getProperty("ZKLiveFace.0.1012");
            if (!TextUtils.isEmpty(licenseData)) {
                ret = LicenseHelper.authorizeWith(null, Base64.decode(licenseData, Base64.DEFAULT));
            } else {
                // Neither property is set, so the result is ERR_AUTH_NOT_LICENSE, which
                // setLastError reports as "No license existed".
                ret = ERR_AUTH_NOT_LICENSE;
            }
        } else {
            ret = LicenseHelper.authorizeWith(licensePath, null);
        }

        return ret;
    }

    /**
     * auth返回接口，true为认证通过，false为认证失败
     *
     * @return true if authorized
     */
    public static boolean isAuthorized() {
        try {
            if (!getChipAuthStatus()) {
                // Chip authorization short-circuits the license file check. An
                // IllegalArgumentException from either check is reported as ERR_OPERATE_FAIL under
                // key 0 and treated as unauthorized.
                return LicenseHelper.isLicenseValid();
            } else {
                return true;
            }
        } catch (IllegalArgumentException ex) {
            setLastError(ERR_OPERATE_FAIL);
            return false;
        }
    }

    /**
     * Get the status of chip authorization
     *
     * @return true: using chip authorization   false: none using chip
     */
    public static boolean getChipAuthStatus() {
        try {
            return LicenseHelper.isChipAuthorized();
        } catch (IllegalArgumentException ex) {
            // On IllegalArgumentException, chip authorization is treated as absent and
            // ERR_OPERATE_FAIL is recorded under key 0.
            setLastError(ERR_OPERATE_FAIL);
            return false;
        }
    }

    /**
     * Get last function call error message
     *
     * @param handle
     * @param buffer
     * @param size
     * @return
     */
    public static int getLastError(long handle, byte[] buffer, int[] size) {
        // Messages are keyed by handle. Nearly all failures, including those from init before any
        // handle exists, are recorded under key 0, so getLastError(0, ...) is the usual way to
        // read them.
        if (sLastErrorMsg.get(handle) == null)
            return ERR_OPERATE_FAIL;

        byte[] errorBytes = LicenseHelper.toBytes(sLastErrorMsg.get(handle));
        int errorSize = errorBytes.length;
        if (!LicenseHelper.checkCapacity(buffer, errorSize))
            return ERR_OVER_MEMORY;
        if (!LicenseHelper.checkCapacity(size, 1))
            return ERR_OVER_MEMORY;
        System.arraycopy(errorBytes, 0, buffer, 0, errorSize);
        size[0] = errorSize;

        // One-shot: the message is removed only after a successful copy. A too-small buffer leaves
        // it in place for a retry.
        sLastErrorMsg.remove(handle);
        return ERR_OK;
    }

    /**
     * Get hardware id (a sting) for application
     * to generate license
     *
     * @param buffer
     * @param size
     * @return
     */
    public static int getHardwareId(byte[] buffer, int[] size) {
        String hardwareId = LicenseHelper.readHardwareId();
        // An empty or null hardware id is reported under key 0 as ERR_OTHER.
        if (TextUtils.isEmpty(hardwareId)) {
            sLastErrorMsg.put(0L, "Failed to get the hardware id");
            return ERR_OTHER;
        }

        byte[] hardwareIdBuffer = LicenseHelper.toBytes(hardwareId);
        int hardwareIdSize = hardwareIdBuffer.length;
        // The capacity of both outputs is checked before either is written, so a failure leaves
        // the caller's arrays unchanged.
        if (!LicenseHelper.checkCapacity(buffer, hardwareIdSize))
            return ERR_OVER_MEMORY;
        if (!LicenseHelper.checkCapacity(size, 1))
            return ERR_OVER_MEMORY;
        System.arraycopy(hardwareIdBuffer, 0, buffer, 0, hardwareIdSize);
        size[0] = hardwareIdSize;

        return ERR_OK;
    }

    /**
     * Get the device fingerprint
     *
     * @param buffer
     * @param size
     * @return
     */
    public static int getDeviceFingerprint(byte[] buffer, int[] size) {
        String deviceFingerprint = LicenseHelper.readDeviceFingerprint();
        // An empty or null fingerprint is reported under key 0 as ERR_OTHER.
        if (TextUtils.isEmpty(deviceFingerprint)) {
            sLastErrorMsg.put(0L, "Failed to get the device fingerprint");
            return ERR_OTHER;
        }

        byte[] fingerprintBuffer = LicenseHelper.toBytes(deviceFingerprint);
        int fingerprintSize = fingerprintBuffer.length;
        if (!LicenseHelper.checkCapacity(buffer, fingerprintSize))
            return ERR_OVER_MEMORY;
        if (!LicenseHelper.checkCapacity(size, 1))
            return ERR_OVER_MEMORY;
        System.arraycopy(fingerprintBuffer, 0, buffer, 0, fingerprintSize);
        size[0] = fingerprintSize;

        return ERR_OK;
    }

    /**
     * Get version of MFACE library
     *
     * @param buffer
     * @param size
     * @return
     */
    public static int version(byte[] buffer, int[] size) {
        String VERSION = "ZKLiveFace v5.6_004";
        byte[] versionBuffer = LicenseHelper.toBytes(VERSION);
        int versionSize = versionBuffer.length;
        // Same contract as getHardwareId: buffer capacity first, then the length slot, and size[0]
        // is written only after the copy.
        if (!LicenseHelper.checkCapacity(buffer, versionSize))
            return ERR_OVER_MEMORY;
        if (!LicenseHelper.checkCapacity(size, 1))
            return ERR_OVER_MEMORY;
        System.arraycopy(versionBuffer, 0, buffer, 0, versionSize);
        size[0] = versionSize;

        return ERR_OK;
    }

    private static int loadImageFromMemoryExt(byte[] filebuffer, int filelen, byte[] rgb24, int[] width,
                                              int[] height, int[] rgblen) {
        return ERR_UNSUPPORT;
    }

    private static int setRecognitionConfidence(long handle, int parameter) {
        return ERR_UNSUPPORT;
    }

    /**
     * Reset the parameters of camera mode(color space of the image input to algorithm) and
     * scale of detect(assign the range of detect)
     *
     * @param mode
     * @param scale
     * @return
     */
    private static int setCameraModeAndScale(int mode, int scale) {
        return ERR_UNSUPPORT;
    }


    /**
     * Load image from file
     *
     * @param imageFilePath     : the path of image file
     * @param imageBuffer       : the buffer to get image data
     * @param imageBufferWidth  : the output image width
     * @param imageBufferHeight : the output image height
     * @param imageBufferSize   : the length of image data. If the buffer is null, it will
     *                          return the lenth of buffer to be used.
     * @return
     */
    public static int loadImage(String imageFilePath, byte[] imageBuffer, int[] imageBufferWidth,
                                int[] imageBufferHeight, int[] imageBufferSize) {
        File file = new File(imageFilePath);
        if (!file.exists()) {
            sLastErrorMsg.put(0L, "No image file found");
            return ERR_OTHER;
        }

        Bitmap image = BitmapFactory.decodeFile(imageFilePath);
        if (image != null) {
            try {
                int length = image.getByteCount();

                // Two-call protocol: with a null buffer only the required size is reported, and
                // width and height are not written. getByteCount is row bytes times height, for
                // example 640 x 480 at 4 bytes per pixel is 1,228,800.
                if (imageBuffer == null) {
                    if (!LicenseHelper.checkCapacity(imageBufferSize, 1))
                        return ERR_OVER_MEMORY;

                    imageBufferSize[0] = length;
                } else {
                    if (!LicenseHelper.checkCapacity(imageBuffer, length))
                        return ERR_OVER_MEMORY;
                    if (!LicenseHelper.checkCapacity(imageBufferWidth, 1))
                        return ERR_OVER_MEMORY;
                    if (!LicenseHelper.checkCapacity(imageBufferHeight, 1))
                        return ERR_OVER_MEMORY;

                    // copyPixelsToBuffer needs a Buffer. Allocating exactly getByteCount bytes
                    // lets every pixel fit, and the backing array is then copied out.
                    ByteBuffer buffer = ByteBuffer.allocate(length);
                    image.copyPixelsToBuffer(buffer);
                    System.arraycopy(buffer.array(), 0, imageBuffer, 0, length);
                    imageBufferWidth[0] = image.getWidth();
                    imageBufferHeight[0] = image.getHeight();
                    imageBufferSize[0] = length;
                }
            } finally {
                // The bitmap is recycled on every exit after decoding, including the capacity
                // failures above.
                image.recycle();
            }
        } else {
            sLastErrorMsg.put(0L, "The image couldn't be decoded");
            return ERR_OTHER;
        }

        return ERR_OK;
    }

    private static int bayerToBGR24(byte[] buffer, int width, int height, byte[] buffres) {
        return ERR_UNSUPPORT;
    }

    /**
     * Init the context of algorithm, this function must
     * be called at first before using other ones
     * it will check the license
     *
     * @param context : the output context
     * @return
     */
    public static int init(long[] context) {
        return init(null, context);
    }

    /**
     * init
     *
     * @param appContext are the applicatin context
     * @param context    the output context
     * @return the int init error code
     */
    public static int init(Context appContext, long[] context) {
        if (!LicenseHelper.checkCapacity(context, 1))
            return ERR_OVER_MEMORY;

        // only chip auth success, then dont do sofeware auth
        if (!getChipAuthStatus()) {
            // Check the license
            if (!isAuthorized()) {
                // Reached only when neither chip authorization nor an existing valid license
                // applies. Validity is checked again afterwards because a successful authorize
                // result alone is not taken as proof.
                int ret = authorize();
                if (ret != ERR_OK) {
                    setLastError(ret);
                    return ret;
                }

                if (!isAuthorized()) {
                    sLastErrorMsg.put(0L, "Failed to initialize the algorithm");
                    return ERR_OTHER;
                }
            }
        }

        if (appContext == null)
            appContext = LicenseHelper.getAppContext();
        if (appContext == null) {
            sLastErrorMsg.put(0L, "Failed to get application context");
            return ERR_OTHER;
        }

        if (sLiveFace == null) {
            sLiveFace = new LiveFaceEngine();
        }

        int ret = sLiveFace.init(appContext);
        if (ret != ERR_OK) {
            // Releases the shared engine and sets sLiveFace to null, so the next init constructs a
            // new LiveFaceEngine. The Long.MIN_VALUE context only chooses which property keys and
            // error entry terminate clears.
            terminate(Long.MIN_VALUE);
            sLastErrorMsg.put(0L, "Failed to initialize the algorithm(" + ret + ")");
            return ERR_OTHER;
        }

        // The handle is only allocated after the engine initialized, so context[0] is left
        // untouched on every failure path.
        context[0] = LicenseHelper.allocateHandle();

        return ERR_OK;
    }

    /**
     * @param code
     */
    private static void setLastError(int code) {
        // Codes without a case here, such as ERROR_AUTH_CREATEFILE_FAIL, write nothing, leaving
        // any earlier message under key 0 as it was.
        switch (code) {
            case ERR_AUTH_INIT_FAIL:
                sLastErrorMsg.put(0L, "Initialize the algorithm failed");
                break;

            case ERR_AUTH_WRONG_DEVICE:
                sLastErrorMsg.put(0L, "Wrong device");
                break;
            case ERR_AUTH_MEMORY_NOT_ENOUGH:
                sLastErrorMsg.put(0L, "Memory  not enough");
                break;
            case ERR_AUTH_CONNECT_FAIL:
                sLastErrorMsg.put(0L, "Connect failed");
                break;
            case ERR_AUTH_NOT_LICENSE:
                sLastErrorMsg.put(0L, "No license existed");
                break;
            case ERR_AUTH_GET_CONTEXT_FAIL:
                sLastErrorMsg.put(0L, "No context");
                break;
            case ERR_AUTH_INVALID_PARAM:
                sLastErrorMsg.put(0L, "Invalid parameters");
                break;
            case ERR_AUTH_INIT_CURL_FAIL:
                sLastErrorMsg.put(0L, "Initialize the cur failed");
                break;
            case ERR_OPERATE_FAIL:
                sLastErrorMsg.put(0L, "Operate failed");
                break;
            case ERR_AUTH_READ_HWID_FAIL:
                sLastErrorMsg.put(0L, "Read hardware id failed");
                break;
            case ERR_AUTH_FILE_OPEN:
                sLastErrorMsg.put(0L, "Open license file failed");
                break;
            case ERR_AUTH_WRITE_LICENSE_FAIL:
                sLastErrorMsg.put(0L, "Write license failed");
                break;
            case ERR_AUTH_FAIL:
                sLastErrorMsg.put(0L, "Authorize failed");
                break;
            case ERR_AUTH_INVALID_LICENSE:
                sLastErrorMsg.put(0L, "Invalid  license");
                break;
            case ERR_AUTH_INCOMPLETE:
                sLastErrorMsg.put(0L, "Incomplete license");
                break;
            case ERR_AUTH_CHECK_LICENSE_FAIL:
                sLastErrorMsg.put(0L, "Check license failed");
                break;
            case ERR_AUTH_PARSE_LICENSE_FAIL:
                sLastErrorMsg.put(0L, "Parse license file failed");
                break;
        }
    }

    /**
     * Config parameter of algorithm
     *
     * @param context        : the context created by init function
     * @param code           : the parameter code
     * @param parambuffer    : the value of param
     * @param parambufferlen : the size of parambuffer in byte
     * @return
     */
    public static int setParameter(long context, int code, byte[] parambuffer, int parambufferlen) {
        // The buffer must pass checkCapacity for one byte and the stated length must be positive,
        // otherwise ERR_PARAM_GENERIC.
        if (!LicenseHelper.checkCapacity(parambuffer, 1) || parambufferlen <= 0)
            return ERR_PARAM_GENERIC;
        String valuestr = null;
        // Every parameter is a process-wide system property keyed by context and decimal code. For
        // context 5 and ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST (0x03ED = 1005) the key is
        // "ZKLiveFace.5.1005". Values outlive the handle until terminate clears that context's
        // keys.
        String keystr = "ZKLiveFace." + context + "." + code;
        switch (code) {
            // for global parameter
            case ZKLIVEFACE_PARAMETER_SET_MAXFACES:
            case ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_FILENAME:
            case ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST:
            case ZKLIVEFACE_PARAMETER_SET_DETECT_OPTION:
            case ZKLIVEFACE_PARAMETER_SET_DETECT_ACCURACY:
            case ZKLIVEFACE_PARAMETER_SET_DETECT_DISTANCE_TYPE:
                // Stored as text and later read back with Integer.parseInt, so numeric parameters
                // must arrive as decimal characters such as "30", not as a binary int.
                valuestr = new String(parambuffer, 0, parambufferlen);
                break;
            // for license string
            case ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA:
                try {
                    // The license bytes are stored Base64-encoded, the same form authorize decodes
                    // from "ZKLiveFace.0.1012".
                    valuestr = Base64.encodeToString(parambuffer, Base64.DEFAULT);
                } catch (OutOfMemoryError ex) {
                    // valuestr stays null, reported as an invalid parameter below
                }
                break;
            case ZKLIVEFACE_PARAMETER_SET_THRESHOLD_IFCAE_VERIFY:
                // The threshold goes straight to setRecognitionConfidence and, unlike the codes
                // above, is never written as a system property. Text that is no decimal number
                // gives ERR_PARAM_GENERIC.
                try {
                    return setRecognitionConfidence(context, Integer.valueOf(new String(parambuffer, 0, parambufferlen)));
                } catch (NumberFormatException e) {
                    return ERR_PARAM_GENERIC;
                }
            default:
                break;
        }

        // An unknown code leaves valuestr null and yields ERR_INVALID_PARAMCODE. An encoding that
        // ran out of memory yields the same code.
        if (!TextUtils.isEmpty(valuestr)) {
            System.setProperty(keystr, valuestr);
        } else {
            return ERR_INVALID_PARAMCODE;
        }
        return ERR_OK;
    }

    /**
     * Get param from algorithm
     *
     * @param paramHandle    : the context created by init function
     * @param paramCode      : the parameter code
     * @param paramBuffer    : the buffer to save param
     * @param paramBufferlen : the output length of param(in byte)
     * @return
     */
    public static int getParameter(long paramHandle, int paramCode, byte[] paramBuffer, int[] paramBufferlen) {
        byte[] nValueBuffer = null;
        String keyStr = "ZKLiveFace." + paramHandle + "." + paramCode;
        switch (paramCode) {
            case ZKLIVEFACE_PARAMETER_SET_MAXFACES:
            case ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_FILENAME:
            case ZKLIVEFACE_PARAMETER_SET_THRESHOLD_IFCAE_VERIFY:
            case ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST:
            case ZKLIVEFACE_PARAMETER_SET_DETECT_OPTION:
            case ZKLIVEFACE_PARAMETER_SET_DETECT_ACCURACY:
            case ZKLIVEFACE_PARAMETER_SET_DETECT_DISTANCE_TYPE:
                // Returns the text exactly as setParameter stored it, so the eye distance read
                // back here is the undoubled value.
                nValueBuffer = LicenseHelper.toBytes(System.getProperty(keyStr));
                break;
            // for license string
            case ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA:
                // The licence bytes that setParameter stored Base64-encoded under this handle's key.
                String licenseData = System.getProperty(keyStr);
                nValueBuffer = licenseData == null ? null : Base64.decode(licenseData, Base64.DEFAULT);
                break;
            default:
                return ERR_INVALID_PARAMCODE;
        }

        if (nValueBuffer == null)
            return ERR_PARAM_GENERIC;
        if (!LicenseHelper.checkCapacity(paramBuffer, nValueBuffer.length))
            return ERR_PARAM_GENERIC;
        if (!LicenseHelper.checkCapacity(paramBufferlen, 1))
            return ERR_PARAM_GENERIC;
        System.arraycopy(nValueBuffer, 0, paramBuffer, 0, nValueBuffer.length);
        paramBufferlen[0] = nValueBuffer.length;
        return ERR_OK;
    }

    private static int setThumbnailParameter(long context, int nType, int nValue, float nWidth, float nHeight) {
        return ERR_UNSUPPORT;
    }

    private static int getFaceFeature(long context, int paramCode, int[] size, int[] fetureType, int[] resulte) {
        return ERR_UNSUPPORT;
    }

    /**
     * Detect faces in image data
     *
     * @param context
     * @param data       : image source
     * @param cbImage
     * @param width
     * @param faceCount  : the number of face
     * @return ret : ERR_OK func complete successfully,other func failed
     */
    public static int detectFaces(long context, byte[] data, int cbImage, int width, int[] faceCount) {
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;

        if (!LicenseHelper.checkCapacity(faceCount, 1))
            return ERR_PARAM_GENERIC;


        int sEye_MinDistance = 60;

        String keyStr = "ZKLiveFace." + context + "." + ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST;
        String outValue = System.getProperty(keyStr);
        if (!TextUtils.isEmpty(outValue)) {
            try {
                // The stored eye distance is doubled before detection: "30" becomes 60, which
                // equals the default used when nothing is set. A non-numeric value returns
                // ERR_EYEDISTANCE before faceCount is written.
                sEye_MinDistance = Integer.parseInt(outValue) * 2;
            } catch (NumberFormatException e) {
                return ERR_EYEDISTANCE;
            }
        }

        faceCount[0] = sLiveFace.detectFacesFromBytes(data, cbImage, width, sEye_MinDistance);

        return ERR_OK;
    }

    /**
     * detectFacesExt (LiveFaceService)
     */
    private static int detectFacesExt(long context, byte[] data, int cbImage, int width, int[] faceCount, int inforbuffersize) {
        return ERR_UNSUPPORT;
    }

    /**
     * detectFacesFromNV21(long context, byte[] data, int cbImage, int width, int[] faceCount)
     *
     * @param context
     * @param data
     * @param cbImage
     * @param width
     * @param faceCount
     * @return
     */
    public static int detectFacesFromNV21(long context, byte[] data, int cbImage, int width, int[] faceCount) {
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;

        if (!LicenseHelper.checkCapacity(faceCount, 1))
            return ERR_PARAM_GENERIC;

        int sEye_MinDistance = 60;

        String keyStr = "ZKLiveFace." + context + "." + ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST;
        String outValue = System.getProperty(keyStr);
        if (!TextUtils.isEmpty(outValue)) {
            try {
                // Same doubling rule as detectFaces: "30" becomes 60, and a non-numeric value
                // returns ERR_EYEDISTANCE with faceCount untouched.
                sEye_MinDistance = Integer.parseInt(outValue) * 2;
            } catch (NumberFormatException e) {
                return ERR_EYEDISTANCE;
            }
        }

        faceCount[0] = sLiveFace.detectFacesFromNV21(data, cbImage, width, sEye_MinDistance);

        return ERR_OK;
    }

    /**
     * detectFacesFromBitmap(long context, Bitmap inputMap, int[] faceCount)
     *
     * @param context
     * @param inputMap
     * @param faceCount
     * @return
     */
    public static int detectFacesFromBitmap(long context, Bitmap inputMap, int[] faceCount) {
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;

        if (!LicenseHelper.checkCapacity(faceCount, 1))
            return ERR_PARAM_GENERIC;
        if (inputMap == null)
            return ERR_PARAM_GENERIC;

        // grow the minimal eye distance by an eighth of the width until a face is found
        int found;
        int minEye;
        int maxEye = inputMap.getWidth();
        // For a 640-pixel-wide bitmap the step is 80, so passes run with minEye 80, 160, up to 560
        // and stop once minEye reaches 640. The first pass that finds any face wins. A bitmap
        // narrower than 8 pixels steps by 1.
        int deviation = Math.max(maxEye >> 3, 1);
        minEye = deviation;
        // A frame where no pass finds a face reports 0 faces.
        faceCount[0] = 0;
        do {
            found = sLiveFace.detectFacesFromBitmap(inputMap, minEye);
            if (found > 0) {
                faceCount[0] = found;
                break;
            } else {
                minEye += deviation;
            }
        }
        while (minEye < maxEye);

        return ERR_OK;
    }

    /**
     * Get the context of face by numeric index
     *
     * @param context      : the context created by init function
     * @param index        : the index of face
     * @param faceContext  : the output context created by this function
     * @return
     */
    public static int getFaceContext(long context, int index, long[] faceContext) {
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;

        if (!LicenseHelper.checkCapacity(faceContext, 1))
            return ERR_PARAM_GENERIC;

        try {
            // An out-of-range index surfaces from the engine as IllegalArgumentException and maps
            // to ERR_FACEINDEX, leaving faceContext[0] unchanged.
            faceContext[0] = sLiveFace.getFaceId(index);
            return ERR_OK;
        } catch (IllegalArgumentException ex) {
            return ERR_FACEINDEX;
        }
    }

    /**
     * Get cropped image data of a face
     *
     * @param context         : the face context
     * @param image_width     : the cropped image width
     * @param image_height    : the cropped image height
     * @param image_bufsize   : the output data length
     * @param image_data      : the cropped image data
     * @return error code
     */
    public static int getCropImageData(long context, int[] image_width, int[] image_height,
                                       int[] image_bufsize, byte[] image_data) {
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;

        if (!LicenseHelper.checkCapacity(image_bufsize, 1) || !LicenseHelper.checkCapacity(image_width, 1)
                || !LicenseHelper.checkCapacity(image_height, 1))
            return ERR_OVER_MEMORY;
        byte[] faceArray;

        try {
            faceArray = sLiveFace.getFaceImage(context);
            if (faceArray == null)
                return ERR_OTHER;

            // The crop bytes are decoded only to learn width and height. image_data receives the
            // bytes from getFaceImage as they are, and image_bufsize their length. An image_data too
            // small for them gives ERR_OVER_MEMORY with the sizes already written.
            Bitmap bitmap = ImageDecoder.decodeImage(faceArray);
            if (bitmap == null)
                return ERR_OTHER;
            image_width[0] = bitmap.getWidth();
            image_height[0] = bitmap.getHeight();
            image_bufsize[0] = faceArray.length;
            if (!LicenseHelper.checkCapacity(image_data, faceArray.length))
                return ERR_OVER_MEMORY;
            System.arraycopy(faceArray, 0, image_data, 0, faceArray.length);
        } catch (IllegalArgumentException ex) {
            return ERR_INVALID_CROP;
        }

        return ERR_OK;
    }

    /**
     * Get icao feature from algorithm
     *
     * @param context : the face context
     * @param featureCode    : what icao feature do you need
     * @param result   : the result to save icao feature
     *
     * @return error code
     */
    public static int getFaceICaoFeature(long context, int featureCode, int[] result) {
        if (sLiveFace == null) {
            return ERR_INVALID_HANDLE;
        }

        if (!LicenseHelper.checkCapacity(result, 1))
            return ERR_OVER_MEMORY;

        try {
            result[0] = sLiveFace.getFaceAttribute(context, featureCode);
            return ERR_OK;
        } catch (IllegalArgumentException ex) {
            return ERR_INVALID_FACEID;
        }
    }

    /**
     * Get the live status of input frame by the algorithm
     *
     * @param context    : the face context
     * @param nLiveState : the live result reconized by the algorithm
     * @return error code
     */
    public static int getLiveness(long context, int[] nLiveState) {
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;

        if (!LicenseHelper.checkCapacity(nLiveState, 1))
            return ERR_OVER_MEMORY;

        try {
            nLiveState[0] = sLiveFace.getLiveness(context);
            return ERR_OK;
        } catch (IllegalArgumentException ex) {
            return ERR_INVALID_FACEID;
        }
    }

    /**
     * Get the face pose by the algorithm
     *
     * @param context    : the face context
     * @param rotateTby  : the first pose angle
     * @param rotateLby  : the second pose angle
     * @param rotateRby  : the third pose angle
     * @return error code
     */
    public static int getFacePose(long context, float[] rotateTby, float[] rotateLby, float[] rotateRby) {
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;

        if (!LicenseHelper.checkCapacity(rotateTby, 1))
            return ERR_OVER_MEMORY;
        if (!LicenseHelper.checkCapacity(rotateLby, 1))
            return ERR_OVER_MEMORY;
        if (!LicenseHelper.checkCapacity(rotateRby, 1))
            return ERR_OVER_MEMORY;

        try {
            float[] rotate = sLiveFace.getPose(context);
            // Exactly three angles are required. Any other result leaves all three outputs
            // untouched and returns ERR_OTHER with a message under key 0.
            if (null != rotate && rotate.length == 3) {
                rotateTby[0] = rotate[0];
                rotateLby[0] = rotate[1];
                rotateRby[0] = rotate[2];

                return ERR_OK;
            }
            sLastErrorMsg.put(0L, "Failed to get the face pose");
            return ERR_OTHER;
        } catch (IllegalArgumentException ex) {
            return ERR_INVALID_FACEID;
        }
    }

    private static String getDefaultLicensePath() {
        return LicensePaths.LICENSE_FILE;
    }

    /**
     * Extract template of face by the algorithm
     *
     * @param context    : the face context
     * @param template   : the buffer to get template data
     * @param templength : the length of template(in byte)
     * @param faceC      : there is no need to use it
     * @return error code
     */
    public static int extractTemplate(long context, byte[] template, int[] templength, int[] faceC) {
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;
        if (!LicenseHelper.checkCapacity(templength, 1))
            return ERR_OVER_MEMORY;

        try {
            byte[] templateBuffer = sLiveFace.extractFeature(context);

            if (null != templateBuffer) {
                // A template buffer that is too small returns ERR_OVER_MAX_TEMPALATE_LEN without
                // writing templength.
                if (!LicenseHelper.checkCapacity(template, templateBuffer.length))
                    return ERR_OVER_MAX_TEMPALATE_LEN;

                System.arraycopy(templateBuffer, 0, template, 0, templateBuffer.length);
                templength[0] = templateBuffer.length;

                return ERR_OK;
            }
            return ERR_OTHER;
        } catch (IllegalArgumentException ex) {
            return ERR_INVALID_FACEID;
        }
    }

    /**
     * Get the four corners of the face rectangle
     *
     * @param context : the face context
     * @param rect    : the output corners as x,y pairs: left-top, right-top, right-bottom, left-bottom
     * @param size
     * @return error code
     */
    public static int getFaceRect(long context, int[] rect, int size) {
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;
        if (!LicenseHelper.checkCapacity(rect, 8))
            return ERR_OVER_MEMORY;

        try {
            Rect faceRect = sLiveFace.getFaceRect(context);
            if (faceRect == null)
                return ERR_OTHER;

            // Corners clockwise from left-top as x,y pairs: Rect(10, 20, 110, 140) gives {10, 20,
            // 110, 20, 110, 140, 10, 140}.
            rect[0] = faceRect.left;
            rect[1] = faceRect.top;
            rect[2] = faceRect.right;
            rect[3] = faceRect.top;
            rect[4] = faceRect.right;
            rect[5] = faceRect.bottom;
            rect[6] = faceRect.left;
            rect[7] = faceRect.bottom;
            return ERR_OK;
        } catch (IllegalArgumentException ex) {
            return ERR_INVALID_FACEID;
        }
    }

    /**
     * Release context by hand to release memory resource
     *
     * @param context: the face context created by getFaceContext
     * @return error code
     */
    public static int closeFaceContext(long context) {
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;

        try {
            // Face contexts from getFaceContext are freed only here. An unknown one maps to
            // ERR_INVALID_FACEID.
            sLiveFace.releaseFace(context);
            return ERR_OK;
        } catch (IllegalArgumentException ex) {
            return ERR_INVALID_FACEID;
        }
    }

    /**
     * Compare the templates of face
     *
     * @param context   : the context created by init function
     * @param template1 : the first template
     * @param template2 : the second template
     * @param score     : the return score
     * @return error code
     */

    public static int verify(long context, byte[] template1, byte[] template2, int[] score) {
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;
        if (!LicenseHelper.checkCapacity(score, 1))
            return ERR_OVER_MEMORY;

        score[0] = sLiveFace.compareFeatures(template1, template2);
        return ERR_OK;
    }

    private static int dbVerifyByID(long context, String faceID, byte[] tempalte, int[] score) {
        return ERR_UNSUPPORT;
    }

    private static int dbInitExt(long context, long[] ctx) {
        return ERR_UNSUPPORT;
    }

    private static int dbAddExt(long context, String faceIDStr, byte[] tempalte) {
        return ERR_UNSUPPORT;
    }

    private static int dbDelExt(long context, String faceIDStr) {
        return ERR_UNSUPPORT;
    }

    private static int dbVerifyByIDExt(long context, String faceIDStr, byte[] tempalte, int[] score) {
        return ERR_UNSUPPORT;
    }

    private static int dbFreeExt(long context) {
        return ERR_UNSUPPORT;
    }

    public static int terminate(long context) {
        // With no engine, nothing is cleared, including this context's properties and error
        // message.
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;
        // Only the six per-context detection and threshold keys are cleared. License filename and
        // license data properties survive terminate.
        System.clearProperty("ZKLiveFace." + context + "." + ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST);
        System.clearProperty("ZKLiveFace." + context + "." + ZKLIVEFACE_PARAMETER_SET_MAXFACES);
        System.clearProperty("ZKLiveFace." + context + "." + ZKLIVEFACE_PARAMETER_SET_THRESHOLD_IFCAE_VERIFY);
        System.clearProperty("ZKLiveFace." + context + "." + ZKLIVEFACE_PARAMETER_SET_DETECT_OPTION);
        System.clearProperty("ZKLiveFace." + context + "." + ZKLIVEFACE_PARAMETER_SET_DETECT_ACCURACY);
        System.clearProperty("ZKLiveFace." + context + "." + ZKLIVEFACE_PARAMETER_SET_DETECT_DISTANCE_TYPE);

        sLastErrorMsg.remove(context);

        // The single engine serves every handle from init, so terminating any one handle releases
        // detection and the DB for all of them.
        if (sLiveFace != null) {
            sLiveFace.release();
            sLiveFace = null;
        }

        return ERR_OK;
    }

    /**
     * Remove the feature by face ID in DB
     *
     * @param context : the context created by init function
     * @param faceID  : the face ID
     * @return error code
     */
    public static int dbDel(long context, String faceID) {
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;
        // A null face ID is refused before reaching the engine. An engine refusal is reported as
        // ERR_OTHER with "Db del failed" under key 0.
        if (faceID == null)
            return ERR_INVALID_FACEID;

        if (!sLiveFace.removeFeature(faceID)) {
            sLastErrorMsg.put(0L, "Db del failed");
            return ERR_OTHER;
        }

        return ERR_OK;
    }

    private static int dbCountExt(long context, int[] counts) {
        return ERR_UNSUPPORT;
    }

    private static int dbIdentifyExt(long context, byte[] facesIDsData, byte[] resultData,
                                     int[] resultSize, int[] resultNum, int threshold, int cbflag) {
        return ERR_UNSUPPORT;
    }

    /**
     * Add the template to DB
     *
     * @param context   : the context created by init function
     * @param faceID    : face ID
     * @param template  : the template of face
     * @return error code
     */
    public static int dbAdd(long context, String faceID, byte[] template) {
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;

        if (faceID == null)
            return ERR_INVALID_FACEID;
        // An empty template is refused with ERR_TEMPLATE_LEN before the engine is called. A null
        // face ID gets ERR_INVALID_FACEID.
        if (template == null || template.length <= 0)
            return ERR_TEMPLATE_LEN;

        if (!sLiveFace.enrollFeature(faceID, template)) {
            sLastErrorMsg.put(0L, "Db add failed");
            return ERR_OTHER;
        }

        return ERR_OK;
    }

    /**
     * Clear all the data in DB
     *
     * @param context  : the context created by init function
     * @return error code
     */

    public static int dbClear(long context) {
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;

        if (!sLiveFace.clearFeatures()) {
            sLastErrorMsg.put(0L, "Db clear failed");
            return ERR_OTHER;
        }

        return ERR_OK;
    }


    /**
     * Get the count of faces in current DB
     *
     * @param context     : the context created by init function
     * @param counts: the num of template in database
     * @return : operate result
     */

    public static int dbCount(long context, int[] counts) {

        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;

        if (!LicenseHelper.checkCapacity(counts, 1))
            return ERR_OVER_MEMORY;

        counts[0] = sLiveFace.getFeatureCount();

        return ERR_OK;
    }

    /**
     * Find the faces matching a template
     *
     * @param context
     * @param inputTemplate : the template to search
     * @param idsString     : the output face ids, separated by tabs
     * @param scores        : the output scores
     * @param resultCount   : the input is the maximal number of results, the output is the number of results
     * @param threshold
     * @param cbflag
     * @return {@link #ERR_OK} if everyting is fine, others an error code
     */
    public static int dbIdentify(long context, byte[] inputTemplate, byte[] idsString, int[] scores,
                                 int[] resultCount, int threshold, int cbflag) {
        if (sLiveFace == null)
            return ERR_INVALID_HANDLE;
        // The search template is rejected unless checkCapacity accepts it for 8192.
        if (!LicenseHelper.checkCapacity(inputTemplate, 8192)) {
            return ERR_OVER_MEMORY;
        }
        if (!LicenseHelper.checkCapacity(idsString, 1)) {
            return ERR_OVER_MEMORY;
        }
        if (!LicenseHelper.checkCapacity(resultCount, 1)) {
            return ERR_OVER_MEMORY;
        }

        // The score array must hold at least as many ints as the maximum result count passed in
        // resultCount[0].
        if (!LicenseHelper.checkCapacity(scores, resultCount[0])) {
            System.out.println("3");
            sLastErrorMsg.put(0L, "Illegal score length");
            return ERR_OVER_MAX_FACEID;
        }

        FaceMatchResult[] results = sLiveFace.identify(inputTemplate, threshold, cbflag);
        if (results == null || results.length < 0) {
            sLastErrorMsg.put(0L, "Identify failed");
            return ERR_IDENTIFY_FAIL;
        }

        // Results beyond the caller's maximum are dropped: 5 matches with a maximum of 3 report
        // the first 3, and 3 is written back as the count.
        int count = results.length;
        if (count > resultCount[0])
            count = resultCount[0];

        resultCount[0] = count;

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // The tab goes only between ids, so three results give "a\tb\tc" with no trailing
            // separator. Each score lands at the same index as its id.
            if (builder.length() > 0)
                builder.append('\t');

            FaceMatchResult result = results[i];
            builder.append(result.getFaceId());
            scores[i] = result.getScore();
        }
        // Encoded with the platform default charset. The size check runs after the scores and
        // count are already written, so on ERR_OVER_FACEIDCAPACITY those outputs hold the new
        // values while idsString is unchanged.
        byte[] builderBytes = builder.toString().getBytes();
        if (builderBytes.length > idsString.length) {
            sLastErrorMsg.put(0L, "The face ids is overflow");
            return ERR_OVER_FACEIDCAPACITY;
        }
        System.arraycopy(builderBytes, 0, idsString, 0, builderBytes.length);
        return ERR_OK;

    }
}
