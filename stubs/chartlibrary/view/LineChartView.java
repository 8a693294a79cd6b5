/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import chartlibrary.gesture.ZoomType;
import chartlibrary.model.Line;
import chartlibrary.model.LineChartData;
import chartlibrary.model.PointValue;

/**
 * Draws each line as a polyline in its colour, across the span of its x values and inside the
 * fixed vertical range, with the vertical axis name on top.
 */
public class LineChartView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineChartData data;
    private int top;
    private int bottom;

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setStrokeWidth(2);
    }

    public void setZoomType(ZoomType zoomType) {
    }

    /** The fixed vertical range; the two options are not drawn. */
    public void setVerticalRange(boolean optionA, boolean optionB, int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
        invalidate();
    }

    public void setLineChartData(LineChartData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || top == bottom) return;
        paint.setStyle(Paint.Style.STROKE);
        for (Line line : data.lines) {
            if (line.points == null || line.points.isEmpty()) continue;
            float minX = line.points.get(0).getX();
            float spanX = Math.max(line.points.get(line.points.size() - 1).getX() - minX, 1);
            Path path = new Path();
            for (PointValue point : line.points) {
                float y = Math.max(bottom, Math.min(top, point.getY()));
                float px = (point.getX() - minX) / spanX * getWidth();
                float py = (top - y) / (top - bottom) * getHeight();
                if (path.isEmpty()) path.moveTo(px, py); else path.lineTo(px, py);
            }
            paint.setColor(line.colour);
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(data.axisY.colour);
        canvas.drawText(data.axisY.name, 4, paint.getTextSize() + 2, paint);
    }
}
