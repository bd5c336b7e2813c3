package com.zallavia.android.base.client.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zallavia.android.base.feed.cards.VitalLevelsCard;
import com.zallavia.android.base.helpers.VitalsTypeHandler;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * draw graph using vitals data
 */
public class VitalsGraphView extends View {

    /**
     * Two locks: INIT_UI_LOCK guards the layout rectangles, INIT_DATA_LOCK guards the data list
     * and the derived min, max and month values.
     */
    private Object INIT_UI_LOCK = new Object();
    private Object INIT_DATA_LOCK = new Object();
    /**
     * drawing dotted middle level line
     */
    private Paint dottedLinePaint;
    /**
     * drawing level line
     */
    private Paint solidLinePaint;
    /**
     * drawing point of data
     */
    private Paint pointPaint;

    /**
     * draw background
     */
    private Paint bgPaint;

    /**
     * drawing path between 2 points of data
     */
    private Paint pathPaint;
    /**
     * drawing text
     */
    private TextPaint textPaint;

    private TextPaint noDatatextPaint;

    /**
     * data to use to draw points
     */
    private List<VitalLevelsCard.VitalsGraphPoint> data;
    /**
     * edge that don't draw the graph, instead of values texts
     */
    private Rect valuesTextAreaRect;
    /**
     * edge that don't draw graph, instead of days text: month name, day
     */
    private Rect daysTextAreaRect;
    /**
     * graph drawing area
     */
    private Rect graphAreaRect;

    /**
     * margin of data point from left of graph area
     */
    private int dataPointLeftOffset;
    /**
     * horizontal dotted line through the middle of the graph area
     */
    private Path dottedLinePath;

    private int graphAreaMiddleY;

    /**
     * bottom padding of the day and month labels inside daysTextAreaRect
     */
    private int daysBottomPadding;
    /**
     * vertical margin between edge of valuesTextAreaRect and value label
     */
    private int valuesEdgeVertMargin;

    /**
     * horizontal margin between edge of valuesTextAreaRect and value label. adding to valuesTextAreaRect.left to get start x of text
     */
    private int valuesEdgeleftMargin;

    private int valuesLineHeight;

    private SimpleDateFormat dateFormat;

    private String monthName;


    /**
     * white dot in point middle
     */
    private float dataPointWhiteCircleRadius;

    /**
     * max y value of points
     */
    private float maxYvalue;

    /**
     * min y value of points
     */
    private float minYvalue;

    public String maxVal;
    public String minVal;
    public String middleValue;

    //number of pixels from left edge where day text start, adding to dataPoint.x value of start drawing.
    private int dayeLeftOffset;
    /**
     * margin from all edges of the view background
     */
    private int graphMargin;

    private int graphRightEdgeWidth;
    private int graphBottomEdgeHeight;

    private VitalsTypeHandler currentVitalTypeHandler;

    private int graphLineColorId = R.color.palette_bg;

    private boolean showNoData;

    private String noDataText;

    public VitalsGraphView(Context context) {
        super(context);

        init();
    }

    public VitalsGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public VitalsGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {

        Resources resources = getResources();
        // Gap between dots in dp; it is multiplied by density when the dash effect is built.
        float dotted_line_width = 7.5f;

        DisplayMetrics metrics = resources.getDisplayMetrics();
        float segment = 1 * metrics.density;
        // margin from view background borders (also for core data region drawing)
        graphMargin = (int) (9 * metrics.density);
        // width of part that display points values (min, max, avg)
        graphRightEdgeWidth = (int) (38 * metrics.density);
        // height of part that display dates
        graphBottomEdgeHeight = (int) (35 * metrics.density);
        valuesLineHeight = (int) (11 * metrics.density);
        valuesEdgeVertMargin = (int) (5 * metrics.density);
        valuesEdgeleftMargin = (int) (2 * metrics.density);
        dataPointLeftOffset = (int) (20 * metrics.density);
        dataPointWhiteCircleRadius = 1.75f * metrics.density;
        dayeLeftOffset = (int) (15 * metrics.density);
        daysBottomPadding = (int) (5 * metrics.density);

        // Formats a month as its short name, used for the label under the day numbers.
        dateFormat = new SimpleDateFormat("MMM");

        float pathThickness = 1 * metrics.density;
        noDataText = getResources().getString(R.string.label_nodata);

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(resources.getColor(R.color.sgColorPrimary));

        solidLinePaint = new Paint();
        solidLinePaint.setAntiAlias(true);
        solidLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        solidLinePaint.setStrokeWidth(pathThickness);
        solidLinePaint.setColor(Color.WHITE);

        dottedLinePaint = new Paint();
        dottedLinePaint.setAntiAlias(true);
        dottedLinePaint.setStyle(Paint.Style.STROKE);
        dottedLinePaint.setStrokeWidth(pathThickness);
        dottedLinePaint.setColor(Color.WHITE);
        // Dash pattern: a 1dp dash followed by a 7.5dp gap.
        dottedLinePaint.setPathEffect(new DashPathEffect(new float[] { segment, dotted_line_width * metrics.density }, 0));

        pointPaint = new Paint();
        pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointPaint.setAntiAlias(true);
        // A wide stroke with a round cap makes drawPoint render a filled dot about 7dp across.
        pointPaint.setStrokeWidth(7 * metrics.density);
        pointPaint.setStrokeCap(Paint.Cap.ROUND);
        pointPaint.setColor(resources.getColor(graphLineColorId));

        pathPaint = new Paint();
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setAntiAlias(true);
        pathPaint.setStrokeWidth(1.5f * metrics.density);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setColor(resources.getColor(graphLineColorId));

        // set text paint properties
        textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(11 * metrics.density);
        textPaint.setAntiAlias(true);


        noDatatextPaint = new TextPaint();
        noDatatextPaint.setColor(Color.WHITE);
        noDatatextPaint.setTextSize(18 * metrics.density);
        noDatatextPaint.setAntiAlias(true);

        data = new ArrayList<VitalLevelsCard.VitalsGraphPoint>();

        // Without real data the graph starts with seven placeholder days, so the day labels still
        // render.
        setZeroData();
    }

    /**
     * set data points of graph
     * @param graphPoint
     */
    public void setData(List<VitalLevelsCard.VitalsGraphPoint> graphPoint) {
        synchronized (INIT_DATA_LOCK) {
            // Null or empty input falls back to the seven placeholder days, never an empty list.
            if (graphPoint == null || graphPoint.isEmpty()) {
                setZeroData();
            } else {
                this.data.clear();
                this.data.addAll(graphPoint);
                // Points are sorted by date so that x positions and the connecting path run in
                // date order.
                Collections.sort(this.data, new VitalsDateComparator());
            }
        }

        // Once laid out, the points and labels are recalculated for the new data; before that,
        // the invalidate override calculates them while graphAreaRect is still null.
        if (graphAreaRect != null) {
            calculateDataPoints();
        }
        invalidate();
    }

    /**
     * generate default data points for draw by default
     */
    private void setZeroData() {
        synchronized (INIT_DATA_LOCK) {
            data.clear();
            int interval = 0;
            for (int i = 0; i < 7; i++) {
                VitalLevelsCard.VitalsGraphPoint currPoint = new VitalLevelsCard.VitalsGraphPoint();
                // Each point is inserted at the front while the offset goes 0, -1 ... -6, so the
                // list ends oldest first with today last.
                data.add(0, currPoint);
                // A value of -1 marks a day without a reading; draw code skips negative values,
                // and all negatives switch on the no-data text.
                currPoint.value = -1f;
                currPoint.date = Calendar.getInstance();
                currPoint.date.add(Calendar.DATE, interval);
                --interval;
            }
        }
    }

    /**
     * on view size change, recalculate edges borders
     *
     * @param w - the new width of the view.
     * @param h - the new height of the view.
     * @param oldw - the old width of the view.
     * @param oldh - the old height of the view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        synchronized (INIT_UI_LOCK) {
            // The graph area is the view minus the margin on every side, the right value column
            // and the bottom day row.
            graphAreaRect = new Rect(graphMargin, graphMargin, (w - graphMargin)
                    - graphRightEdgeWidth, (h - graphMargin) - graphBottomEdgeHeight);
            valuesTextAreaRect = new Rect(w - graphRightEdgeWidth, 0, w, h
                    - graphBottomEdgeHeight);
            daysTextAreaRect = new Rect(0, h - graphBottomEdgeHeight, w
                    - graphRightEdgeWidth, h);
            dottedLinePath = new Path();

            // draw median line
            graphAreaMiddleY = graphAreaRect.top + (graphAreaRect.height() / 2);

            dottedLinePath.moveTo(0, graphAreaMiddleY);
            dottedLinePath.lineTo(valuesTextAreaRect.left, graphAreaMiddleY);

            // recalculate data points x, y
            calculateDataPoints();
        }
    }

    /**
     * draw graph plane: graph area, with data points and path, days, value text
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // paint background with plain color
        canvas.drawColor(bgPaint.getColor());

        // draw upper line
        canvas.drawLine(0, 0, canvas.getWidth(), 0, solidLinePaint);
        // The dotted median line is hidden when there is no data to compare against.
        if ( !showNoData ) {
            // draw dotted line
            canvas.drawPath(dottedLinePath, dottedLinePaint);
        }
        // draw line of border between days and graph values
        canvas.drawLine(0, daysTextAreaRect.top, canvas.getWidth(), daysTextAreaRect.top, solidLinePaint);

        if ( !showNoData ) {
            // draw graph path
            drawGraphPath(canvas);
            // draw data point
            drawDataPoints(canvas);
            // draw values text
            drawValuesText(canvas, valuesTextAreaRect);
        } else {
            drawNoDataText(canvas, graphAreaRect);
        }


        // draw days text
        drawDaysText(canvas, daysTextAreaRect);
    }

    /**
     * draw text when no data points provided
     * @param canvas
     * @param valuesTextAreaRect
     */
    private void drawNoDataText(Canvas canvas, Rect valuesTextAreaRect) {
        // Places the no-data text a little left of centre and below the middle of the graph area;
        // the parameter name aside, graphAreaRect is passed in.
        int dx = (int) (valuesTextAreaRect.width() / 2 * 0.81f);
        int dy = (int) (valuesTextAreaRect.height() / 2 * 1.4f);
        canvas.drawText(noDataText, dx,dy, noDatatextPaint);
    }

    /**
     * draw values text (min, max, avg) in edge area
     * @param canvas
     * @param valuesTextAreaRect
     */
    private void drawValuesText(Canvas canvas, Rect valuesTextAreaRect) {
        canvas.drawText(maxVal, valuesTextAreaRect.left + valuesEdgeleftMargin, valuesTextAreaRect.top + valuesLineHeight + valuesEdgeVertMargin, textPaint);
        // The middle label baseline sits half a line below the column centre, so the text is
        // roughly centred vertically.
        int middleY = valuesTextAreaRect.top + (valuesTextAreaRect.height() / 2) + (valuesLineHeight / 2);
        canvas.drawText(middleValue, valuesTextAreaRect.left + valuesEdgeleftMargin, middleY, textPaint);
        canvas.drawText(minVal, valuesTextAreaRect.left + valuesEdgeleftMargin, valuesTextAreaRect.bottom - valuesEdgeVertMargin, textPaint);
    }

    private void drawOneValueText(Canvas canvas, Rect valuesTextAreaRect, String min, String max) {
        canvas.drawText(max, valuesTextAreaRect.left + valuesEdgeleftMargin, valuesTextAreaRect.top + valuesLineHeight + valuesEdgeVertMargin, textPaint);
        int middleY = valuesTextAreaRect.top + (valuesTextAreaRect.height() / 2) + (valuesLineHeight / 2);
        canvas.drawText(maxVal, valuesTextAreaRect.left + valuesEdgeleftMargin, middleY, textPaint);
        canvas.drawText(min, valuesTextAreaRect.left + valuesEdgeleftMargin, valuesTextAreaRect.bottom - valuesEdgeVertMargin, textPaint);
    }

    /**
     * draw days and month
     * @param canvas
     * @param daysTextAreaRect
     */
    private void drawDaysText(Canvas canvas, Rect daysTextAreaRect) {
        int i = daysTextAreaRect.height() / 2;

        for (VitalLevelsCard.VitalsGraphPoint currPoint : data) {
            canvas.drawText(String.valueOf(currPoint.date.get(Calendar.DATE)), currPoint.x
                    + dayeLeftOffset, daysTextAreaRect.bottom - i - (daysBottomPadding / 2),
                    textPaint);
        }
        // The month label sits at about 47.5 percent of the day-row width.
        canvas.drawText(monthName, daysTextAreaRect.width()/2 * 0.95f, daysTextAreaRect.bottom - daysBottomPadding, textPaint);
    }

    /**
     * draw line that connect data points
     * @param canvas
     */
    private void drawGraphPath(Canvas canvas) {
        boolean pointFound = false;
        Path path = new Path();

        boolean first = true;
        for (VitalLevelsCard.VitalsGraphPoint currPoint : data) {
            // Negative values mark missing days; they are left out, so the line joins the
            // neighbouring real readings.
            if (currPoint.value >= 0) {
                if (first) {
                    path.moveTo(currPoint.x + dataPointLeftOffset, currPoint.y);
                    first = false;
                } else {
                    path.lineTo(currPoint.x + dataPointLeftOffset, currPoint.y);
                }

                pointFound = true;
            }
        }

        if (pointFound) {
            canvas.drawPath(path, pathPaint);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // If drawing is requested before layout has run, the rectangles are built from the layout
        // params; wrap_content or match_parent give negative sizes here.
        if (graphAreaRect == null) {
            ViewGroup.LayoutParams lp = this.getLayoutParams();
            onSizeChanged(lp.width, lp.height, lp.width, lp.height);
        }
    }

    /**
     * draw value data points
     * @param canvas
     */
    private void drawDataPoints(Canvas canvas) {
        for (VitalLevelsCard.VitalsGraphPoint currPoint : data) {
            if (currPoint.value >= 0) {
                canvas.drawPoint(currPoint.x + dataPointLeftOffset, currPoint.y, pointPaint);
                canvas.drawCircle(currPoint.x + dataPointLeftOffset, currPoint.y, dataPointWhiteCircleRadius, bgPaint);
            }
        }
    }

    /**
     * calculate for each data point: x, y
     */
    public void calculateDataPoints() {
        boolean singleValue = false;
        float yDelta = 0;
        synchronized (INIT_DATA_LOCK) {
            // Float.MIN_VALUE is the smallest positive float, not the most negative one, so
            // missing-day values of -1 never become the maximum.
            maxYvalue = Float.MIN_VALUE;
            minYvalue = Float.MAX_VALUE;
            HashSet<Integer> monthSet = new HashSet<Integer>();
            showNoData = true;
            for (VitalLevelsCard.VitalsGraphPoint currPoint : data) {
                // Negative placeholders are excluded from the minimum, but only by this check; the
                // maximum needs no check because of its start value.
                if (currPoint.value < minYvalue && currPoint.value >= 0) {
                    minYvalue = currPoint.value;
                }
                if (currPoint.value > maxYvalue) {
                    maxYvalue = currPoint.value;
                }

                // Months are collected from all points, placeholders included, to build the month
                // label.
                monthSet.add(currPoint.date.get(Calendar.MONTH));

                if ( currPoint.value >= 0 ) {
                    showNoData = false;
                }
            }

            yDelta = maxYvalue - minYvalue;

            // With no real readings min stays at Float.MAX_VALUE, so the difference is negative
            // and is clamped to 0.
            if (yDelta <= 0) {
                yDelta = 0;
            }

            if (maxYvalue == minYvalue) {
                singleValue = true;
            }

            ArrayList<Integer> monthInt = new ArrayList<Integer>(monthSet);
            // One month gives e.g. "Mar"; two give "Mar - Apr"; three or more give no label.
            // HashSet order is not guaranteed, so two months may appear in either order.
            if (monthInt.size() == 1) {
                int month = monthInt.get(0);
                Calendar calendar = Calendar.getInstance();
                // Only the month field is changed on today's date; days past the end of a shorter
                // month can roll into the next month.
                calendar.set(Calendar.MONTH, month);
                monthName = dateFormat.format(calendar.getTime());
            } else if (monthInt.size() == 2) {
                int firstMonth = monthInt.get(0);
                int secondMonth = monthInt.get(1);
                Calendar calendar1 = Calendar.getInstance();
                calendar1.set(Calendar.MONTH, firstMonth);
                Calendar calendar2 = Calendar.getInstance();
                calendar2.set(Calendar.MONTH, secondMonth);
                StringBuilder sb = new StringBuilder();
                sb.append(dateFormat.format(calendar1.getTime())).append(" - ").append(dateFormat.format(calendar2.getTime()));
                monthName = sb.toString();
            } else {
                monthName = "";
            }

            // With yDelta 0 this is infinity; it is only used when singleValue is false.
            float yScale = (float) graphAreaRect.height() / yDelta;

            Log.d("graphAreaRect.height()", Integer.toString(graphAreaRect.height()));

            // Integer step; e.g. width 700 and 7 points gives 100 pixels per point, and any
            // remainder is left unused at the right.
            int xStep = graphAreaRect.width() / data.size();
            int currX = graphAreaRect.left;
            for (VitalLevelsCard.VitalsGraphPoint currPoint : data) {
                currPoint.x = currX;
                currX += xStep;
                if ( singleValue ) {
                    currPoint.y = graphAreaMiddleY;
                } else {
                    // The minimum maps to the bottom and the maximum to the top; e.g. height 200,
                    // values 10 to 30: scale 10, so 20 lands 100 pixels above the bottom.
                    int yPixels = (int) ((currPoint.value - minYvalue) * yScale);
                    currPoint.y = graphAreaRect.bottom - yPixels;
                }
            }
        }

        // setType must have been called before layout, or this line throws.
        middleValue = currentVitalTypeHandler.getVitalType().getGraphRounder().round((maxYvalue + minYvalue)/2);

        // With one distinct value the labels show double and half of it around the middle value,
        // matching points drawn on the median line.
        if ( singleValue  ) {
            maxVal = currentVitalTypeHandler.getVitalType().getGraphRounder().round(maxYvalue * 2);
            minVal = currentVitalTypeHandler.getVitalType().getGraphRounder().round(minYvalue / 2);
        } else {
            maxVal = currentVitalTypeHandler.getVitalType().getGraphRounder().round(maxYvalue);
            minVal = currentVitalTypeHandler.getVitalType().getGraphRounder().round(minYvalue);
        }
    }

    public void setType(VitalsTypeHandler currentType) {
        currentVitalTypeHandler = currentType;
    }

    public void setGraphLineColorId(int graphLineColorId) {
        this.graphLineColorId = graphLineColorId;
        pointPaint.setColor(this.getContext().getResources().getColor(graphLineColorId));
        pathPaint.setColor(this.getContext().getResources().getColor(graphLineColorId));
    }

    /**
     * sort by date, call on INIT_DATA_LOCK
     */
    public static class VitalsDateComparator implements Comparator<VitalLevelsCard.VitalsGraphPoint> {
        @Override
        public int compare(VitalLevelsCard.VitalsGraphPoint lhs, VitalLevelsCard.VitalsGraphPoint rhs) {
            // Null points sort first, then points with null dates, then dated points.
            if (lhs == null || rhs == null) {
                return lhs == rhs ? 0 : (lhs == null ? -1 : 1);
            }
            if (lhs.date == null || rhs.date == null) {
                return lhs.date == rhs.date ? 0 : (lhs.date == null ? -1 : 1);
            }

            // Calendar comparison is by instant, so earlier dates sort first.
            return lhs.date.compareTo(rhs.date);
        }
    }
}
