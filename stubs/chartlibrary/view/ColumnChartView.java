/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import chartlibrary.model.Column;
import chartlibrary.model.ColumnChartData;
import chartlibrary.model.SubcolumnValue;

/** Draws each column as a bar in its colour, inside the fixed vertical range, with its label. */
public class ColumnChartView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColumnChartData data;
    private int top;
    private int bottom;

    public ColumnChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** The fixed vertical range; the two options are not drawn. */
    public void setVerticalRange(boolean optionA, boolean optionB, int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
        invalidate();
    }

    public void setColumnChartData(ColumnChartData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.columns.isEmpty() || top == bottom) return;
        float width = (float) getWidth() / data.columns.size();
        for (int c = 0; c < data.columns.size(); c++) {
            Column column = data.columns.get(c);
            for (SubcolumnValue value : column.values) {
                float y = Math.max(bottom, Math.min(top, value.value));
                paint.setColor(value.colour);
                canvas.drawRect(c * width, (top - y) / (top - bottom) * getHeight(), (c + 1) * width, getHeight(), paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(value.label, (c + 0.5f) * width, getHeight() - 4, paint);
            }
        }
    }
}
