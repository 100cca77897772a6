package com.example.vibranium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import java.util.function.LongSupplier;

/**
 * Animated splash screen: gradient background, logo slices springing into
 * place, a spinning orbit, pulsing rings and a tagline. dock() moves and
 * scales the logo onto a target while everything else fades out.
 */
final class SplashLogoView extends View {
    private static final double SPRING_DAMPING = 0.78;
    private static final double SPRING_RESPONSE = 1.65;

    private final String tagline;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap logo;
    private final RectF box = new RectF();
    private final RectF wedgeBox = new RectF();
    private final Path slicePath = new Path();
    /**
     * Time after which the logo spring is treated as settled. See popP in onDraw.
     */
    private final double springSeconds = SplashMath.springSettleTime(SPRING_RESPONSE, SPRING_DAMPING, 0.0005);

    private LongSupplier clock = SystemClock::elapsedRealtime;
    /**
     * -1 means the clock has not started. onDraw sets it on the first frame, and setClock resets
     * it.
     */
    private long started = -1;
    private boolean docking;
    private long dockStarted;
    private long dockMs = 850;
    /** Offset from the view's center to the dock target, and the target's
     *  size relative to the logo's. See dock(). */
    private float dockDx;
    private float dockDy;
    private float dockScale = 1f;
    private float pulseAtDock = 1f;
    private Runnable onDocked;
    private Runnable onFirstFrame;
    private int orbitGradientFor;
    private SweepGradient orbitGradient;

    SplashLogoView(Context context, String tagline) {
        super(context);
        this.tagline = tagline;
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.atom_logo_circle);
        textPaint.setColor(MainActivity.INK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        try {
            Typeface tf = ResourcesCompat.getFont(context, R.font.el_messiri);
            if (tf != null) textPaint.setTypeface(tf);
            if (Build.VERSION.SDK_INT >= 26) {
                textPaint.setFontVariationSettings("'wght' 600");
            } else {
                textPaint.setFakeBoldText(true);
            }
        } catch (Exception e) {
            textPaint.setFakeBoldText(true);
        }
    }

    /** Replaces the animation time source and restarts the animation. */
    void setClock(LongSupplier clock) {
        this.clock = clock;
        started = -1;
    }

    private long now() {
        return clock.getAsLong();
    }

    /** Fires once, on the first onDraw call, when the animation clock starts. */
    void setOnFirstFrame(Runnable onFirstFrame) {
        this.onFirstFrame = onFirstFrame;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Logo size in pixels for the view's current size. */
    float logoSizePx() {
        float density = getResources().getDisplayMetrics().density;
        // SplashMath works in dp, so the view size is divided by density and the result is
        // multiplied back. For example, 1080 px at density 3 is 360 dp.
        return (float) SplashMath.logoSize(getWidth() / density, getHeight() / density) * density;
    }

    float centerX() {
        return getWidth() / 2f;
    }

    float centerY() {
        return getHeight() / 2f;
    }

    /**
     * Moves the logo onto (targetX, targetY) and scales it to targetSize over
     * durationMs while the background, rings and tagline fade out, then posts
     * onDockedCallback. Ignored while already docking.
     */
    void dock(float targetX, float targetY, float targetSize, long durationMs, Runnable onDockedCallback) {
        if (docking) return;
        docking = true;
        dockMs = durationMs;
        dockStarted = now();
        dockDx = targetX - centerX();
        dockDy = targetY - centerY();
        // Ratio of target size to current logo size. A 48 px target for a 192 px logo gives 0.25,
        // and onDraw interpolates the scale from 1 to this.
        dockScale = targetSize / logoSizePx();
        onDocked = onDockedCallback;
        // Freeze pulse at its current phase and ease it to 1 from here, so
        // nothing looks like it's still "resetting" to full size first.
        float t = Math.max(0, (now() - started) / 1000f);
        pulseAtDock = pulse(t);
        invalidate();
    }

    boolean isDocking() {
        return docking;
    }

    /** Logo scale at age t (seconds): 0.96 until 1.95s, then easing back and
     *  forth between 0.96 and 1.04 every 1.18s. */
    private static float pulse(float t) {
        // Example: at t = 2.54 s the phase is 0.5, still in cycle 0 (rising). At t = 3.13 s cycle
        // 1 begins and the wave runs downward.
        float phase = Math.max(0f, t - 1.95f) / 1.18f;
        int cycle = (int) Math.floor(phase);
        double wave = SplashMath.easeInOut(phase - cycle);
        if (cycle % 2 != 0) wave = 1 - wave;
        return t < 1.95f
                ? 0.96f
                : (float) (wave * 0.08 + 0.96);
    }

    private static double part(float t, double start, double duration) {
        return SplashMath.clamp01((t - start) / duration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (started < 0) {
            // The animation clock starts with the first drawn frame.
            started = now();
            if (onFirstFrame != null) onFirstFrame.run();
        }
        float t = (now() - started) / 1000f;
        float dockP = 0f;
        // No fixed end: the animation keeps running until dock() finishes.
        if (docking) {
            // Time-based, so the dock lasts dockMs whatever the frame rate.
            double p = SplashMath.clamp01((float) (now() - dockStarted) / Math.max(1, dockMs));
            // p is clamped to 0..1. dockMs is floored at 1 ms, so a zero duration finishes on the
            // next frame instead of dividing by zero.
            dockP = (float) SplashMath.easeInOut(p);
        }
        float w = getWidth(), h = getHeight();
        float fadeOut = 1f - dockP;

        // Background: 5-stop vertical gradient, faded out while docking.
        int[] colors = {0xFFD6802C, 0xFFE8913A, 0xFFF3AD6A, 0xFFE8913A, 0xFFD6802C};
        float[] positions = {0f, 0.2f, 0.47f, 0.75f, 1f};
        paint.setShader(new LinearGradient(0, 0, 0, h, colors, positions, Shader.TileMode.CLAMP));
        // paint is shared across layers, so alpha, shader, style and color are set before each
        // draw. For example, dockP 0.5 gives alpha 128.
        paint.setAlpha(Math.round(255 * fadeOut));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);

        float logoW = logoSizePx();
        // At dockP 0 the logo sits at the view center. At 1 it is exactly on the dock target.
        float cx = w / 2f + dockDx * dockP;
        float cy = h / 2f + dockDy * dockP;
        float scale = 1f + (dockScale - 1f) * dockP;

        // Per-layer timings, in seconds since the first frame.
        double popTime = t - 0.18;
        double popP = SplashMath.spring(Math.max(0, popTime), SPRING_RESPONSE, SPRING_DAMPING);
        // Past springSeconds the value is forced to exactly 1, so the pieces end at rest.
        if (popTime > springSeconds) popP = 1;

        float spinAngle = (float) lerp(-24, 360,
                SplashMath.easeInOut(part(t, 0.18, 1.45)));
        float orbitAngle = (float) lerp(-30, 360,
                part(t, 0.18, 1.65));

        float splitP = (float) SplashMath.easeOut(part(t, 1.72, 0.52));

        float pulseNow = docking
                ? pulseAtDock + (1f - pulseAtDock) * dockP
                : pulse(t);
        // Maps the pulse range 0.96–1.04 onto 0–1, e.g. 1.00 gives 0.5.
        float pulseLevel = (pulseNow - 0.96f) / 0.08f;
        // The rings stay collapsed until the pulse starts at 1.95 s.
        float ringPulse = t < 1.95f ? 0f : pulseLevel;

        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(scale, scale);

        // Soft halo discs behind the logo, breathing with the pulse.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);

        paint.setAlpha(Math.round(31f * fadeOut));
        float discScale = 0.82f + (1.08f - 0.82f) * ringPulse;
        float discD = logoW + dp(88f);
        canvas.drawCircle(0, 0, discD / 2f * discScale, paint);

        paint.setAlpha(Math.round(20f * fadeOut));
        float outerDiscScale = 0.72f + (1.02f - 0.72f) * ringPulse;
        float outerDiscD = logoW + dp(140f);
        canvas.drawCircle(0, 0, outerDiscD / 2f * outerDiscScale, paint);

        // splitP reaches 1 at 1.72 + 0.52 = 2.24 s. After that, the ring, orbit and slices are no
        // longer drawn and only the full bitmap remains.
        if (splitP < 1f) {
            // Ring, orbit and logo slices, fading out as the whole logo appears.
            float ringScale = 0.76f + 0.36f * ringPulse;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2.5f));
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha(Math.round(71f * (1 - splitP) * fadeOut));
            float ringD = logoW + dp(56.5f);
            canvas.drawCircle(0, 0, ringD / 2f * ringScale, paint);

            drawOrbit(canvas, logoW, orbitAngle, 1 - splitP);
            drawPieces(canvas, logoW, (float) popP, spinAngle, 1 - splitP);
        }

        canvas.save();
        canvas.scale(pulseNow, pulseNow);
        box.set(-logoW / 2, -logoW / 2, logoW / 2, logoW / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        // The whole bitmap cross-fades in as the slices fade out, both driven by splitP.
        paint.setAlpha(Math.round(255 * splitP));
        canvas.drawBitmap(logo, null, box, paint);
        canvas.restore();

        canvas.restore();

        if (dockP < 1f) {
            drawTagline(canvas, w, h, t, fadeOut);
        }

        // The callback is cleared before posting, so it runs once and outside onDraw. No further
        // frame is requested after that, so the last frame stays on screen.
        if (docking && dockP >= 1f) {
            Runnable cb = onDocked;
            onDocked = null;
            if (cb != null) post(cb);
        } else if (isShown()) {
            // Frames are requested only while the view is shown. The loop pauses while it is
            // hidden and resumes with the next invalidate.
            postInvalidateOnAnimation();
        }
    }

    private void drawOrbit(Canvas canvas, float logoW, float angle, float alpha) {
        float d = logoW + dp(78f);
        float r = d / 2f;
        int rKey = Math.round(r);
        // Gradient coordinates are relative to the canvas origin at the logo center. Rotation
        // comes from canvas.rotate, so the shader needs no change per frame.
        if (orbitGradient == null || orbitGradientFor != rKey) {
            // Rebuilt only when the orbit radius changes.
            orbitGradient = new SweepGradient(0, 0,
                    new int[]{0x00FFFFFF, 0xBFFFFFFF, 0x00FFFFFF},
                    new float[]{0f, 0.5f, 1f});
            orbitGradientFor = rKey;
        }
        canvas.save();
        canvas.rotate(angle);
        paint.setShader(orbitGradient);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(4f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAlpha(Math.round(255 * alpha));
        box.set(-r, -r, r, r);
        // The arc spans 252° starting at 43.2°, leaving a 108° gap.
        canvas.drawArc(box, 43.2f, 252f, false, paint);
        paint.setShader(null);
        // Resets the cap so later strokes on the shared paint are butt-ended.
        paint.setStrokeCap(Paint.Cap.BUTT);
        canvas.restore();
    }

    private void drawPieces(Canvas canvas, float logoW, float popP, float spinAngle, float alpha) {
        // The two scales multiply. At popP 0 the slices draw at 0.68 × 0.72 ≈ 0.49 of full size,
        // and at popP 1 at full size.
        float popScale = 0.68f + 0.32f * popP;
        float pPiece = (float) SplashMath.clamp01(popP);
        canvas.save();
        canvas.rotate(spinAngle);
        canvas.scale(popScale, popScale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(Math.round(255 * pPiece * alpha));

        box.set(-logoW / 2, -logoW / 2, logoW / 2, logoW / 2);
        // Wedge radius logoW exceeds the logo's half-diagonal (about 0.71 logoW), so each wedge
        // clips the bitmap without cutting its corners.
        wedgeBox.set(-logoW, -logoW, logoW, logoW);
        for (int k = 0; k < 8; k++) {
            double[] slice = SplashMath.slice(k, dp(150f));
            canvas.save();
            float sBase = 0.72f + 0.28f * popP;
            canvas.scale(sBase, sBase);
            // slice[0] is the wedge's start angle. slice[1], slice[2] and slice[3] are its starting
            // offset and rotation, and all three shrink to 0 as popP reaches 1.
            canvas.rotate((float) (slice[3] * (1 - popP)));
            canvas.translate((float) (slice[1] * (1 - popP)), (float) (slice[2] * (1 - popP)));
            slicePath.reset();
            slicePath.moveTo(0, 0);
            slicePath.arcTo(wedgeBox, (float) slice[0], 46.5f);
            slicePath.close();
            canvas.clipPath(slicePath);
            canvas.drawBitmap(logo, null, box, paint);
            canvas.restore();
        }
        canvas.restore();
    }

    private void drawTagline(Canvas canvas, float w, float h, float t, float fadeOut) {
        double textP = SplashMath.easeOut(part(t, 0.63, 1.2));
        // Nothing is drawn before 0.63 s.
        if (textP <= 0) return;
        float minSideDp = Math.min(w, h) / getResources().getDisplayMetrics().density;
        // 40 dp when the shorter side is at least 768 dp, otherwise 26 dp.
        float fontDp = minSideDp >= 768f ? 40f : 26f;
        textPaint.setTextSize(dp(fontDp));
        // The baseline is placed so descenders end 40 dp above the bottom.
        float baseline = h - dp(40f) - textPaint.descent();

        // A soft edge sweeps across the text from right to left as it appears.
        float textW = textPaint.measureText(tagline);
        float band = textW * 0.2f;
        // Left of startX − band is transparent and right of startX is opaque. startX starts one
        // band right of the text and ends on its left edge, so the text is revealed from right to
        // left. Example: textW 200 px gives band 40, and startX travels 240 px.
        float edge = w / 2 + textW / 2 + band;
        float startX = (float) (edge - (textW + band) * textP);
        textPaint.setShader(new LinearGradient(startX - band, 0, startX, 0,
                0x001B1A17, 0xFF1B1A17, Shader.TileMode.CLAMP));
        textPaint.setAlpha((int) Math.round(255 * textP * fadeOut));
        canvas.save();
        // Slides up into place while fading in.
        canvas.translate(0, (float) (dp(8f) * (1 - textP)));
        canvas.drawText(tagline, w / 2, baseline, textPaint);
        canvas.restore();
        textPaint.setShader(null);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
