/*
 * Keeps each finger stroke in two forms: a Path that onDraw and getBitmap paint, and a flat points
 * list that saveState and restoreState move through a Bundle under the key signaturePoints.
 * onTouchEvent appends to both. rebuildPath turns the points back into an equivalent Path after a
 * restore. The listener hears only the empty-to-drawn change on the first ACTION_DOWN and the
 * drawn-to-empty change in clear.
 */
package com.telbelia.mpos.payment.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Canvas the customer signs on with a finger. The strokes are kept as points, so they survive a
 * recreation through saveState / restoreState, and getBitmap draws them on a white background.
 */
public class SignatureView extends View {

    /**
     * Told whenever the canvas goes from empty to drawn on, or back.
     */
    public interface SignatureStateListener {
        void onSignatureStateChanged(boolean hasSignature);
    }

    private static final float STROKE_WIDTH = 5f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Strokes as x,y pairs; NaN,NaN starts a new stroke.
     */
    private final ArrayList<Float> points = new ArrayList<>();
    /**
     * Optional; while null, state changes are simply not reported.
     */
    private SignatureStateListener listener;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH);
    }

    public void setListener(SignatureStateListener listener) {
        this.listener = listener;
    }

    public boolean hasSignature() {
        // A single touch-down already adds points, so a tap counts as a signature.
        return !points.isEmpty();
    }

    public void clear() {
        boolean had = hasSignature();
        points.clear();
        path.reset();
        invalidate();
        // Reported only when strokes were actually erased; clearing an empty view stays silent.
        if (had && listener != null) {
            listener.onSignatureStateChanged(false);
        }
    }

    public void saveState(Bundle outState) {
        // Unboxed into a float array because a Bundle stores float[]; the NaN stroke markers are
        // kept as they are.
        float[] array = new float[points.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = points.get(i);
        }
        outState.putFloatArray("signaturePoints", array);
    }

    public void restoreState(Bundle savedState) {
        // A bundle without the key leaves the current strokes as they are.
        if (savedState == null || savedState.getFloatArray("signaturePoints") == null) {
            return;
        }
        points.clear();
        for (float value : savedState.getFloatArray("signaturePoints")) {
            points.add(value);
        }
        rebuildPath();
        invalidate();
    }

    /**
     * The signature at the view's size, black strokes on white.
     */
    public Bitmap getBitmap() {
        // Clamped to at least 1x1 because createBitmap rejects a zero size, which a view that has
        // not been laid out yet reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean wasEmpty = !hasSignature();
                // The NaN pair marks a stroke start in points, so rebuildPath moves to this point
                // instead of joining it to the previous stroke.
                points.add(Float.NaN);
                points.add(Float.NaN);
                addPoint(x, y);
                path.moveTo(x, y);
                // A zero-length line makes a plain tap draw a dot with the round cap.
                path.lineTo(x, y);
                if (wasEmpty && listener != null) {
                    listener.onSignatureStateChanged(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Samples batched into this event are added in order before the current one, so
                // fast movement keeps its intermediate points.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addPoint(x, y);
                path.lineTo(x, y);
                break;
            default:
                // Other actions, such as ACTION_CANCEL, are left unhandled and not consumed.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    private void addPoint(float x, float y) {
        points.add(x);
        points.add(y);
    }

    private void rebuildPath() {
        path.reset();
        boolean newStroke = true;
        // The i + 1 < size test ignores a trailing odd value, so a malformed array cannot read
        // past the end.
        for (int i = 0; i + 1 < points.size(); i += 2) {
            float x = points.get(i);
            float y = points.get(i + 1);
            if (Float.isNaN(x)) {
                newStroke = true;
            } else if (newStroke) {
                path.moveTo(x, y);
                // Mirrors ACTION_DOWN, so a restored tap draws the same dot as the original.
                path.lineTo(x, y);
                newStroke = false;
            } else {
                path.lineTo(x, y);
            }
        }
    }
}
