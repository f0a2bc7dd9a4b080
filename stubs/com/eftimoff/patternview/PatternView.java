/*
 * Stand-in for the PatternView of the com.eftimoff.patternview library, which no package registry
 * serves. Written from this app's calls only: a 3x3 grid of dots that the finger joins, each dot once;
 * when the finger lifts, the listener is told that a pattern was drawn.
 */
package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternView extends View {

    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    private static final int GRID = 3;

    private final List<Integer> pattern = new ArrayList<>();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener listener;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.BLACK);
        pathPaint.setColor(Color.BLACK);
        pathPaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        this.listener = listener;
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setPathColor(int color) {
        pathPaint.setColor(color);
        invalidate();
    }

    /** The chosen dots in the order they were joined, each as its index 0-8, row by row. */
    public List<Integer> getPattern() {
        return new ArrayList<>(pattern);
    }

    /** The chosen dots in order, such as "0-4-8". */
    public String getPatternString() {
        StringBuilder builder = new StringBuilder();
        for (Integer dot : pattern) {
            if (builder.length() > 0) {
                builder.append('-');
            }
            builder.append(dot);
        }
        return builder.toString();
    }

    public void clearPattern() {
        pattern.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                addDotAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                addDotAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                addDotAt(event.getX(), event.getY());
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void addDotAt(float x, float y) {
        float cellWidth = getWidth() / (float) GRID;
        float cellHeight = getHeight() / (float) GRID;
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (column < 0 || column >= GRID || row < 0 || row >= GRID) {
            return;
        }
        // a dot is hit near its centre only, so that the finger can pass between dots
        float radius = Math.min(cellWidth, cellHeight) / 3;
        if (Math.hypot(x - centreX(column), y - centreY(row)) > radius) {
            return;
        }
        int dot = row * GRID + column;
        if (!pattern.contains(dot)) {
            pattern.add(dot);
            invalidate();
        }
    }

    private float centreX(int column) {
        return (column + 0.5f) * getWidth() / GRID;
    }

    private float centreY(int row) {
        return (row + 0.5f) * getHeight() / GRID;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / (GRID * 8f);
        for (int dot = 0; dot < GRID * GRID; dot++) {
            float scale = pattern.contains(dot) ? 2 : 1;
            canvas.drawCircle(centreX(dot % GRID), centreY(dot / GRID), radius * scale, circlePaint);
        }
        for (int i = 1; i < pattern.size(); i++) {
            int from = pattern.get(i - 1);
            int to = pattern.get(i);
            canvas.drawLine(centreX(from % GRID), centreY(from / GRID), centreX(to % GRID), centreY(to / GRID), pathPaint);
        }
    }
}
