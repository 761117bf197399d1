/*
 * Renders one effect on demand. render stores the bitmap, effect and callback and asks for a
 * frame; because the render mode is when-dirty, onDrawFrame runs only then, on the GL thread.
 * onSurfaceCreated builds the effect context, the two textures and the shader program that every
 * frame reuses. Each requested frame uploads the bitmap into the first texture, lets the framework
 * effect write into the second, draws the chosen texture over the surface, sets gl and calls the
 * callback.
 */
package com.sylevia.nocropdpmkrwhtsprofile.imageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLES 2 surface that is its own renderer and renders on request: it uploads the source bitmap
 * as a texture, applies the requested effect with the framework's android.media.effect, draws the
 * result over the whole surface, then calls the pending callback on the GL thread with the frame's
 * GL10 in gl, where the pixels can be read back.
 */
public class RenderSurface extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * Called on the GL thread right after the frame is drawn, while the result is still in the
     * framebuffer.
     */
    public interface RenderCallback {
        void onRenderFinished();
    }

    /**
     * Passes positions through unchanged and hands each texture coordinate on to the fragment
     * shader.
     */
    private static final String VERTEX_SHADER = "attribute vec4 a_position;\n"
            + "attribute vec2 a_texcoord;\n"
            + "varying vec2 v_texcoord;\n"
            + "void main() {\n"
            + "  gl_Position = a_position;\n"
            + "  v_texcoord = a_texcoord;\n"
            + "}\n";
    /**
     * Copies the texture bound to unit 0 to each fragment.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D tex_sampler;\n"
            + "varying vec2 v_texcoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n"
            + "}\n";
    /** x, y, s, t for a strip over the whole surface; the bitmap's first row is drawn at the top. */
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

    /** The last rendered frame's GL, valid on the GL thread during onRenderFinished. */
    public GL10 gl;

    Bitmap sourceBitmap;
    EffectType effectType;
    RenderCallback renderCallback;

    private EffectContext effectContext;
    /**
     * textures[0] holds the uploaded source and textures[1] the effect's output.
     */
    private final int[] textures = new int[2];
    private int program;
    /**
     * Direct, native-order storage, as GLES20 needs for client-side vertex arrays; 4 bytes per
     * float.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

    public RenderSurface(Context context) {
        super(context);
        // The effect framework and the shaders need GLES 2, and the version has to be set before
        // setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Frames are drawn only on requestRender or on surface changes, which is why onDrawFrame
        // checks for a pending callback.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /** Asks for one render of source with the effect; its end calls callback. */
    public void render(Bitmap source, EffectType type, RenderCallback callback) {
        sourceBitmap = source;
        effectType = type;
        renderCallback = callback;
        // A second call before the frame runs replaces the first request, and the first callback
        // is then never called.
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Needs the surface's GL context to be current, which holds only on the GL thread from
        // surface creation on.
        effectContext = EffectContext.createWithCurrentGlContext();
        // Only names are made here; storage is allocated when texImage2D uploads the bitmap and
        // when the effect writes its output.
        GLES20.glGenTextures(2, textures, 0);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Frames with no pending request, such as the ones that follow surface changes, draw
        // nothing.
        RenderCallback callback = renderCallback;
        if (callback == null) return;
        // Cleared before rendering, so each request renders once.
        renderCallback = null;

        // The effect works at the bitmap's pixel size, while draw stretches the result over the
        // whole viewport.
        int width = sourceBitmap.getWidth(), height = sourceBitmap.getHeight();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, sourceBitmap, 0);

        int texture = textures[0];
        if (effectType.effectName != null) {
            Effect effect = effectContext.getFactory().createEffect(effectType.effectName);
            // Parameters come in name and value pairs, so the loop steps by two.
            for (int i = 0; i < effectType.parameters.length; i += 2)
                effect.setParameter((String) effectType.parameters[i], effectType.parameters[i + 1]);
            effect.apply(textures[0], width, height, textures[1]);
            // The effect is created and released within the frame, so none of it outlives the
            // render.
            effect.release();
            texture = textures[1];
        }
        draw(texture);

        // Lets the callback read pixels through this frame's GL.
        this.gl = gl;
        callback.onRenderFinished();
    }

    /**
     * Linear filtering with clamp-to-edge: in GLES 2, textures whose sides are not powers of two
     * need clamping and no mipmaps, and the bitmaps here can be any size.
     */
    private static void setTextureParameters() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private void draw(int texture) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "a_position");
        int texcoord = GLES20.glGetAttribLocation(program, "a_texcoord");
        // Both attributes read the same interleaved buffer with a 16-byte stride: positions start
        // at float 0 and texture coordinates at float 2.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(texcoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texcoord);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        setTextureParameters();
        // Points the sampler at unit 0, where the texture was just bound.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex_sampler"), 0);
        // Four vertices drawn as a strip make the two triangles that cover the surface.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
