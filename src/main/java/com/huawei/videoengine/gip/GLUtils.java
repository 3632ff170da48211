/*
 * Holds static GL helpers for the filters plus a precomputed skin-weight table. The table is built
 * once, when the class loads, from the chroma box constants into a row-major int array.
 * createOESTexture makes the texture that a camera SurfaceTexture renders into. loadTexture
 * creates or refills a 2D texture from CPU bytes. Both share the same filtering and wrap settings.
 */
package com.huawei.videoengine.gip;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.huawei.videoengine.LogUtils;

import java.nio.Buffer;

/**
 * <p>Texture helpers and tables shared by the GL filters
 */
public class GLUtils {
    private static final String TAG = "hme_engine_java";

    /**
     * The chroma box covered by the skin ellipse. Rows run over V from 126 to 184 and columns over
     * U from 83 to 143, both inclusive.
     */
    private static final int ELLIPSE_V_MIN = 126;
    private static final int ELLIPSE_V_MAX = 184;
    private static final int ELLIPSE_U_MIN = 83;
    private static final int ELLIPSE_U_MAX = 143;

    /**
     * Skin-tone weight per chroma pair, 59 rows (V 126..184) by 61 columns (U 83..143), stored row
     * by row, each value 0..255. It is 255 at the centre of the box (U 113, V 155) and falls to 0
     * on the ellipse inscribed in the box; entries outside that ellipse are 0.
     */
    public static final int[] ellipseMap = createEllipseMap();

    private GLUtils() {
    }

    private static int[] createEllipseMap() {
        // Both bounds are inclusive, so the box has 184 - 126 + 1 = 59 rows and 143 - 83 + 1 = 61
        // columns, 3599 entries in all.
        int rows = ELLIPSE_V_MAX - ELLIPSE_V_MIN + 1;
        int cols = ELLIPSE_U_MAX - ELLIPSE_U_MIN + 1;
        // The centres are (126 + 184) / 2 = 155 for V and (83 + 143) / 2 = 113 for U, and the
        // radii are 29 and 30. The box edges therefore sit exactly on the ellipse: row 0 gives dv
        // = -29 / 29 = -1.
        float centreV = (ELLIPSE_V_MIN + ELLIPSE_V_MAX) / 2.0f;
        float centreU = (ELLIPSE_U_MIN + ELLIPSE_U_MAX) / 2.0f;
        float radiusV = (ELLIPSE_V_MAX - ELLIPSE_V_MIN) / 2.0f;
        float radiusU = (ELLIPSE_U_MAX - ELLIPSE_U_MIN) / 2.0f;
        int[] map = new int[rows * cols];
        for (int row = 0; row < rows; row++) {
            float dv = (ELLIPSE_V_MIN + row - centreV) / radiusV;
            for (int col = 0; col < cols; col++) {
                float du = (ELLIPSE_U_MIN + col - centreU) / radiusU;
                // 1 at the centre, 0 on the ellipse; the squared distance gives a soft falloff.
                float weight = 1.0f - (du * du + dv * dv);
                // Worked example: V 155 and U 128 give du = 15 / 30 = 0.5 and dv = 0, so the
                // weight is 0.75 and the entry is 191. A corner such as V 126, U 83 gives a weight
                // of -1 and is stored as 0.
                map[row * cols + col] = weight > 0.0f ? Math.round(255.0f * weight) : 0;
            }
        }
        return map;
    }

    /**
     * Creates an external OES texture, as a SurfaceTexture needs.
     * @return the texture id, or -1 on failure
     */
    public static int createOESTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        // glGetError returns an error flag that may have been set by any earlier GL call not yet
        // checked, so an error left from before also makes this return -1.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            LogUtils.e(TAG, "createOESTexture failed, glError 0x" + Integer.toHexString(error));
            GLES20.glDeleteTextures(1, textures, 0);
            return -1;
        }
        return textures[0];
    }

    /**
     * Linear filtering and clamped edges for the texture bound to target.
     */
    private static void setTextureParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Uploads pixels into a GL_TEXTURE_2D.
     * @param data pixels, read from the buffer's current position
     * @param width width in texels
     * @param height height in texels
     * @param format GL pixel format of the data, e.g. GL_LUMINANCE or GL_LUMINANCE_ALPHA
     * @param textureId the texture to fill, or a negative value to create a new one
     * @return the id of the texture that holds the data
     */
    public static int loadTexture(Buffer data, int width, int height, int format, int textureId) {
        int[] textures = new int[]{textureId};
        // Any negative id creates a new texture, while 0 or a positive id is only bound. An id
        // returned by an earlier call can therefore be passed back on every frame.
        if (textureId < 0) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            setTextureParameters(GLES20.GL_TEXTURE_2D);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        // Rows of one- and two-byte texels are tightly packed, so they need not start on 4 bytes.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // The whole image is specified again on every upload, so a texture whose size changed is
        // reallocated rather than overflowed.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0,
                format, GLES20.GL_UNSIGNED_BYTE, data);
        // GL_UNPACK_ALIGNMENT stays at 1 after this, so later uploads in the same context keep
        // that setting.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }
}
