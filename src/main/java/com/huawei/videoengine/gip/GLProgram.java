/*
 * Builds a GLES2 program from two shader sources and offers what the filters need: use, uniform
 * and attribute lookup, and release. The constructor compiles each shader, attaches both, links,
 * flags the shaders for deletion and only then checks the link status. A failed link ends with
 * program id 0, which release then skips.
 */
package com.huawei.videoengine.gip;

import android.opengl.GLES20;

import com.huawei.videoengine.LogUtils;

/**
 * A GLES2 program linked from a vertex and a fragment shader source. It must be created, used
 * and released on a thread where a GL context is current.
 */
public class GLProgram {
    private static final String TAG = "hme_engine_java";

    /**
     * 0 when compiling or linking failed. Using program 0 draws nothing.
     */
    private int programId;

    /**
     * Compiles both shaders and links them. A failure is logged with the GL info log and leaves
     * the program id at 0.
     *
     * @param vertexShader vertex shader source
     * @param fragmentShader fragment shader source
     */
    public GLProgram(String vertexShader, String fragmentShader) {
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, vs);
        GLES20.glAttachShader(programId, fs);
        GLES20.glLinkProgram(programId);
        // The shaders are only flagged for deletion here. They are freed with the program.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);

        int[] status = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, status, 0);
        if (GLES20.GL_TRUE != status[0]) {
            LogUtils.e(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(programId));
            // The failed program is deleted at once. Setting programId to 0 makes release skip it
            // later.
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }

    /**
     * Returns the shader id, or returns 0 after logging the info log and deleting the shader when
     * compilation fails.
     */
    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (GLES20.GL_TRUE != status[0]) {
            LogUtils.e(TAG, "compile shader (type " + type + ") failed: "
                    + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Makes this program the one in use, so glUniform calls target it.
     */
    public void use() {
        GLES20.glUseProgram(programId);
    }

    /**
     * @return the location of the named uniform, -1 when the program has none by that name
     */
    public int getUniformLocation(String name) {
        // A location of -1 is ignored by glUniform calls, so a misspelled name sets nothing and
        // raises no GL error.
        return GLES20.glGetUniformLocation(programId, name);
    }

    /**
     * @return the location of the named attribute, -1 when the program has none by that name
     */
    public int getAttribLocation(String name) {
        return GLES20.glGetAttribLocation(programId, name);
    }

    /**
     * Deletes the program. It must not be used afterwards.
     */
    public void release() {
        // Because of the 0 guard, release can be called a second time, or after a failed link,
        // without deleting anything.
        if (0 != programId) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }
}
