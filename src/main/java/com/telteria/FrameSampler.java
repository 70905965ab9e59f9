/*
 * Sets up an offscreen OpenGL ES 3 pipeline in the constructor and makes it current. The pipeline
 * is an EGL display, a context, a pbuffer, one external texture, two pixel-pack buffers, a shader
 * program and a quad. A SurfaceTexture wraps the texture, and producers draw into getSurface().
 * Each new frame makes onFrameAvailable raise a flag under frameLock. sampleFrame waits on that
 * flag, latches the image, builds the draw matrix and renders the quad into the pbuffer. stop()
 * ends the waiting, and release() must run last, on the creating thread, to free GL objects before
 * tearing down EGL.
 */
package com.telteria;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Receives frames from the camera preview or a video decoder on an external OES texture and draws
 * each one into a width x height pbuffer, where the engine reads it through two pixel-pack
 * buffers. All GL work happens on the thread that creates the sampler; only stop() may be called
 * from another thread.
 */
public class FrameSampler implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Positions pass through unchanged, and each (u, v, 0, 1) texture coordinate is multiplied by
     * uTexMatrix, keeping only x and y.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * The extension line must come first because samplerExternalOES is not core GLSL ES; an
     * external texture can't be read through sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    /** A full-screen quad as a triangle strip: x, y, then u, v for each corner. */
    private static final float[] QUAD = {
            -1, -1, 0, 0,
             1, -1, 1, 0,
            -1,  1, 0, 1,
             1,  1, 1, 1};

    /**
     * Width and height size the pbuffer, the viewport and each pixel-pack buffer.
     */
    private final int width;
    private final int height;

    private final EGLDisplay eglDisplay;
    private final EGLContext eglContext;
    private final EGLSurface eglSurface;

    private final int[] texture = new int[1];
    /**
     * Each buffer holds one RGBA frame of width * height * 4 bytes; for 1280 x 720 that is
     * 3,686,400 bytes.
     */
    private final int[] pbo = new int[2];
    private final int program;
    private final FloatBuffer quad;
    /**
     * Scratch arrays reused by every sampleFrame: texMatrix comes from the SurfaceTexture,
     * extraMatrix from the caller's Matrix, and drawMatrix holds the product sent to the shader.
     */
    private final float[] matrixValues = new float[9];
    private final float[] texMatrix = new float[16];
    private final float[] extraMatrix = new float[16];
    private final float[] drawMatrix = new float[16];

    private final SurfaceTexture surfaceTexture;
    private final Surface surface;

    /**
     * Guards both flags. onFrameAvailable and stop write them and sampleFrame reads them.
     * frameAvailable is a single boolean, so several frames that arrive before one sample collapse
     * into one wake-up.
     */
    private final Object frameLock = new Object();
    private boolean frameAvailable = false;
    private boolean stopped = false;

    public FrameSampler(int width, int height) {
        this.width = width;
        this.height = height;

        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The version array receives the EGL major version at index 0 and the minor at index 1.
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        // RGBA 8888, renderable by ES 3 (needed for the GLES30 pixel-pack buffers) and usable as a
        // pbuffer.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, configCount, 0);
        // Client version 3 matches the ES 3 bit asked of the config.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        // Every later GL call in this object, including the SurfaceTexture's, needs this context
        // current on the calling thread.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // External textures allow only clamp-to-edge wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES30.glGenBuffers(2, pbo, 0);
        for (int id : pbo) {
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, id);
            // A null data pointer reserves storage without filling it; GL_STREAM_READ hints that
            // the contents are read back once per write.
            GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, width * height * 4, null, GLES30.GL_STREAM_READ);
        }
        // Left unbound, so a glReadPixels elsewhere writes to client memory unless it binds one of
        // these buffers itself.
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);

        // glVertexAttribPointer needs a direct buffer in native byte order: 16 floats take 64
        // bytes.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);

        // Made while the context is current, so the SurfaceTexture attaches to texture[0]. The
        // listener is set before the Surface exists, so no frame reaches the texture unannounced.
        surfaceTexture = new SurfaceTexture(texture[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    /**
     * Creates, sources and compiles one shader and returns its id for attaching to the program.
     */
    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** The ids of the two pixel-pack buffers the engine reads frames from. */
    public int[] getPbo() {
        // The field itself is returned, so these are the same ids release() deletes.
        return pbo;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * SurfaceTexture may call this on any thread, so it only sets the flag and wakes the waiter
     * and never touches GL.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Waits for the texture's next frame and draws it into the pbuffer through the texture's
     * transform and matrix (null: none). Returns false once stop() was called.
     */
    public boolean sampleFrame(Matrix matrix) {
        synchronized (frameLock) {
            // The loop absorbs spurious wake-ups. Because stopped is tested again afterwards, a
            // stop wins over a frame that is already pending. An interrupt is handled like a stop.
            while (!frameAvailable && !stopped) {
                try {
                    frameLock.wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }
            if (stopped) {
                return false;
            }
            // Cleared under the lock before updateTexImage, so a frame that arrives during drawing
            // raises the flag again and the next call doesn't wait for it.
            frameAvailable = false;
        }

        // Latches the newest queued frame into texture[0]; this needs the context current on this
        // thread.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        if (matrix != null) {
            // The 3x3 matrix works on texture coordinates: it is applied before the texture's own
            // transform.
            float[] v = matrixValues;
            matrix.getValues(v);
            android.opengl.Matrix.setIdentityM(extraMatrix, 0);
            // Copies the 3x3 Matrix into a column-major 4x4. Scale x and skew y form the first
            // column, skew x and scale y the second, and the translation goes in elements 12 and
            // 13. For example, setScale(-1, 1) followed by postTranslate(1, 0) maps u to 1 - u and
            // mirrors the picture horizontally.
            extraMatrix[0] = v[Matrix.MSCALE_X];
            extraMatrix[4] = v[Matrix.MSKEW_X];
            extraMatrix[12] = v[Matrix.MTRANS_X];
            extraMatrix[1] = v[Matrix.MSKEW_Y];
            extraMatrix[5] = v[Matrix.MSCALE_Y];
            extraMatrix[13] = v[Matrix.MTRANS_Y];
            android.opengl.Matrix.multiplyMM(drawMatrix, 0, texMatrix, 0, extraMatrix, 0);
        } else {
            // Keeps drawMatrix as the one array the uniform is loaded from in both cases.
            System.arraycopy(texMatrix, 0, drawMatrix, 0, 16);
        }

        // The viewport spans the whole pbuffer, so the quad's -1..1 corners fill it.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        // Transpose must be false in GLES, and both source matrices are column-major already.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, drawMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // Both attributes share the 16-byte stride of four floats per vertex; the buffer position
        // picks float 0 for x, y and float 2 for u, v.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Blocks until drawing has finished, so the pbuffer holds the complete frame when this
        // returns true and the engine reads it through the pixel-pack buffers.
        GLES20.glFinish();
        return true;
    }

    /** Wakes a waiting sampleFrame; every later one returns false. Safe from any thread. */
    public void stop() {
        synchronized (frameLock) {
            stopped = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Must run on the creating thread with the context still current, since the GL deletions come
     * before the context is unbound. EGL then goes down in order: surface, context, thread state,
     * display.
     */
    public void release() {
        surface.release();
        surfaceTexture.release();
        GLES30.glDeleteBuffers(2, pbo, 0);
        GLES20.glDeleteTextures(1, texture, 0);
        GLES20.glDeleteProgram(program);
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(eglDisplay);
    }
}
