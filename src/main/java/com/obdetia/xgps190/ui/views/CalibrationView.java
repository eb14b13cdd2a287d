/*
 * Plots integer x,y samples as small red dots on a square view with a white crosshair through its
 * center, shrinking the scale whenever a new sample would land outside the view. setCoordinate
 * updates the running bounds and scale, adds dot paths to the shared paths list, and redraws them
 * into an off-screen bitmap. It then invalidates, so onDraw paints the crosshair, that bitmap and
 * the newest path. clearPoints empties the samples, paths, bitmap and bounds so the next sample
 * starts a new plot.
 */
package com.obdetia.xgps190.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.utils.DLog;

import java.util.ArrayList;

public class CalibrationView extends View {

    private float preCalibrationScale = 1.0f;
    private float calibrationScale = 1.0f;

    private ArrayList<Point> mPointList = new ArrayList<Point>();

    private Paint mPointsPaint;
    private Context mContext;

    private int minX = Integer.MAX_VALUE;
    private int maxX = Integer.MIN_VALUE;
    private int minY = Integer.MAX_VALUE;
    private int maxY = Integer.MIN_VALUE;

    private Canvas mCanvas = null;
    private Bitmap mBitmap = null;

    public CalibrationView(Context context) {
        this(context, null);
        mContext = context;

    }

    /**
     * Each dot later gets its own copy of mPointsPaint, so this red 2px setup is the template for
     * every dot.
     */
    public CalibrationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        DLog.e("CalibrationView width : " + getWidth() + ", height : " + getHeight());

        mPointsPaint = new Paint();
        mPointsPaint.setAntiAlias(true);
        mPointsPaint.setColor(getResources().getColor(R.color.red));
        mPointsPaint.setStrokeWidth(2);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.white));
        paint.setStrokeWidth(2);

        float width = getWidth();

        // Forces a square side: for 1080x1920, 1720 > 1080 keeps 1080; for 1080x1000, 800 wins.
        // The parent must be a LinearLayout for the cast, and the relayout makes the next pass
        // square.
        if(getWidth() != getHeight()) {
            if ((getHeight() - 200) > getWidth()) {
                width = getWidth();
            } else {
                width = getHeight() - 200;
            }

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
            layoutParams.width = (int) width;
            layoutParams.height = (int) width;
            setLayoutParams(layoutParams);
        }


        canvas.drawLine(0, width / 2, width, width / 2, paint);
        canvas.drawLine(width / 2, 0, width / 2, width, paint);


        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, mPointsPaint);
        }

        // Earlier paths reach the screen through mBitmap, so only the newest one is drawn here.
        if (!paths.isEmpty()) {
            canvas.drawPath(paths.get(paths.size() - 1).first, paths.get(paths.size() - 1).second);
        }
    }

    public void setCoordinate(int x, int y) {

        if (minX > x) minX = x;
        if (maxX < x) maxX = x;

        if (minY > y) minY = y;
        if (maxY < y) maxY = y;

        int widthXSize = (maxX - minX);
        int widthYSize = (maxY - minY);

        preCalibrationScale = calibrationScale;

        int mapSize = Math.max(widthXSize, widthYSize);
        // The scale never drops below what the view width allows. For example, a mapSize of 300 on
        // an 800-wide view gives a halfSize of 400.
        int canvasSize = Math.max(mapSize, getWidth());
        float halfSize = canvasSize / 2;

        // shrink the scale so the point stays inside the view
        if (Math.abs(calibrationScale * x) > halfSize) {
            // With halfSize 400, scale 1 and x 500, 500 > 400, so the scale becomes 400/500*0.8 =
            // 0.64. That puts x 320 from center, at 80% of the half width.
            calibrationScale = halfSize / Math.abs(x) * 0.8f;
        }

        // This test uses the scale the x check may already have shrunk, so the result fits both
        // axes.
        if (Math.abs(calibrationScale * y) > halfSize) {
            calibrationScale = halfSize / Math.abs(y) * 0.8f;
        }

        // Recorded first, so a rescale redraws this sample with the earlier ones.
        mPointList.add(new Point(x, y));

        // On a rescale, dots are rebuilt at the new scale from every sample recorded so far.
        if (preCalibrationScale != calibrationScale) {
            paths.clear();

            for (Point point : mPointList) {
                Path p = new Path();
                // The origin sits at the view center; the dot has a radius of 2, shifted 1 pixel
                // up and left.
                p.addCircle(getWidth() / 2 + (point.x * calibrationScale) - 1,
                        getWidth() / 2 + (point.y * calibrationScale) - 1,
                        2, Path.Direction.CW);
                paths.add(new Pair<Path, Paint>(p, new Paint(mPointsPaint)));
            }
        } else {
            Path p = new Path();
            p.addCircle(getWidth() / 2 + (x * calibrationScale) - 1,
                    getWidth() / 2 + (y * calibrationScale) - 1,
                    2, Path.Direction.CW);
            paths.add(new Pair<Path, Paint>(p, new Paint(mPointsPaint)));
        }

        // The bitmap is rebuilt from all paths on each call from the second path on; a lone
        // first dot is drawn directly by onDraw.
        if (paths.size() >= 2) {
            // The bitmap is width by width to match the square that onDraw lays out.
            mBitmap = Bitmap.createBitmap(getWidth(), getWidth(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            for (Pair<Path, Paint> pair : paths) {
                mCanvas.drawPath(pair.first, pair.second);
            }
        }

        invalidate();
    }

    /**
     * Written by setCoordinate and clearPoints and read by onDraw; each entry pairs a dot with its
     * paint.
     */
    ArrayList<Pair<Path, Paint>> paths = new ArrayList<Pair<Path, Paint>>();

    public void clearPoints() {
        mBitmap = null;
        paths.clear();
        mPointList.clear();

        // Sentinel values, so the next sample becomes both the minimum and the maximum.
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        minY = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;

        invalidate();
    }
}
