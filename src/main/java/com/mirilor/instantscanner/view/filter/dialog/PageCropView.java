/*
 * Lets the user drag the four corners of a quadrilateral laid over a bitmap that is centred in the
 * view. The view draws a translucent fill, the edges, the corner handles and, while a corner is
 * held, a round magnifier of the bitmap around that corner. Corners are kept in view coordinates.
 * resetPoints adds the bitmap's centring offset and getPoints subtracts it again, so callers work
 * in bitmap pixels. On touch, DOWN selects a corner, and each MOVE rewrites that same Point
 * object, clamped to the boundary. UP or CANCEL clears the selection. setDisplayBitmap must come
 * before resetPoints, getPoints or any drag with the magnifier.
 */
package com.mirilor.instantscanner.view.filter.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mirilor.instantscanner.R;

import org.opencv.core.Point;

import java.util.ArrayList;

public class PageCropView extends View {

    /**
     * onCornerPressed fires only when DOWN lands near a corner, while onCornerReleased fires on
     * every UP or CANCEL.
     */
    public interface PageCropCallback {

        void onCornerPressed();

        void onCornerReleased();

    }

    /**
     * Rectangle in view coordinates whose edges count as inside.
     */
    private class Boundary {
        public int top;
        public int bottom;
        public int left;
        public int right;

        Boundary(int t, int b, int l, int r) {
            this.top = t;
            this.bottom = b;
            this.left = l;
            this.right = r;
        }

        boolean contains(Point point) {
            return point.y >= top && point.y <= bottom
                    && point.x >= left && point.x <= right;
        }
    }

    PageCropCallback callback;

    /**
     * Corners in view coordinates, in the order top-left, top-right, bottom-right, bottom-left.
     * The accessors need at least four entries.
     */
    ArrayList<Point> points;
    /**
     * Copies of the points given to setPoints, so later drags, which change the list's own Point
     * objects, leave these unchanged.
     */
    ArrayList<Point> originalPoints;
    ArrayList<Point> pointsBuffer;
    Bitmap displayBitmap;
    /**
     * Refers to an element of points, not a copy, so writing its x and y moves that corner
     * directly.
     */
    Point selectedPoint;

    /**
     * Null means the whole view is allowed (see getBoundary).
     */
    Boundary boundary;

    Paint defaultPaint;
    Paint strokePaint;
    Paint pointPaint;
    Paint fillPaint;

    /**
     * The magnifier bitmap is created on the first draw and then reused on every frame.
     */
    Bitmap magnifierBitmap;
    Canvas magnifierCanvas;
    Paint magnifierPaint;
    int magnifierRadius;
    /**
     * Stays 0 when the dp conversion fails, and onDraw then derives a size from the canvas.
     */
    float cornerRadius = 0f;

    public PageCropView(Context context) {
        super(context);
        initCornerRadius(context);
    }

    public PageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCornerRadius(context);
    }

    public PageCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCornerRadius(context);
    }

    Path selectionPath = new Path();

    private double distance (Point p1, Point p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x)
        + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * The paint is shared, so each call overwrites the alpha left by the previous call.
     */
    private Paint getPointPaint(int alpha) {
        if (pointPaint == null) {
            pointPaint = new Paint();
            pointPaint.setColor((ContextCompat.getColor(getContext(), R.color.cropview)));
            pointPaint.setStrokeWidth(3);
            pointPaint.setAntiAlias(true);
        }
        pointPaint.setAlpha(alpha);
        return pointPaint;
    }

    /**
     * Converts 8 dp to pixels. On a screen with density 2.0 this gives 16 px.
     */
    private void initCornerRadius(Context context) {
        try {
            cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    8, getResources().getDisplayMetrics());
        } catch (Exception e) {
            cornerRadius = 0;
        }
    }

    /**
     * Radius is one eighth of the canvas width, so a 1080-wide canvas gives 135 and a 270×270
     * bitmap. An opaque circle is drawn first. Switching the paint to SRC_IN means later draws
     * through magnifierPaint keep only pixels inside that circle, which gives the round lens.
     */
    private void initMagnifier(Canvas canvas) {
        magnifierRadius = canvas.getWidth() / 8;
        magnifierBitmap = Bitmap.createBitmap(
                magnifierRadius * 2,
                magnifierRadius * 2,
                Bitmap.Config.ARGB_8888);
        magnifierCanvas = new Canvas(magnifierBitmap);
        magnifierPaint = new Paint();
        magnifierPaint.setAntiAlias(true);
        magnifierCanvas.drawARGB(0, 0, 0, 0);
        magnifierPaint.setColor(0xff424242);
        magnifierCanvas.drawCircle(
                magnifierRadius, magnifierRadius, magnifierRadius, magnifierPaint);
        magnifierPaint.setXfermode(
                new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    private void drawMagnifier(Canvas canvas, float origin_x, float origin_y) {

        if (selectedPoint != null && displayBitmap != null) {
            // Subtracting the centring offset turns the selected corner from view coordinates into
            // bitmap coordinates, so srcRect is a 2r square of the bitmap centred on the corner.
            int d_x = (getWidth() - displayBitmap.getWidth()) / 2;
            int d_y = (getHeight() - displayBitmap.getHeight()) / 2;
            int x = (int) (selectedPoint.x - d_x);
            int y = (int) (selectedPoint.y - d_y);
            int src_left = x - magnifierRadius;
            int src_top = y - magnifierRadius;
            int src_right = x + magnifierRadius;
            int src_bottom = y + magnifierRadius;
            Rect srcRect = new Rect(src_left, src_top, src_right, src_bottom);
            Rect dstRect = new Rect(0, 0, magnifierRadius * 2, magnifierRadius * 2);
            // When the source square reaches past the bitmap's edge, the lens is cleared and the
            // circle mask redrawn, so pixels from the previous frame are not left where no bitmap
            // pixels are copied.
            if (src_left < 0 || src_top < 0 || src_right >= displayBitmap.getWidth()
                    || src_bottom >= displayBitmap.getHeight()) {
                magnifierCanvas.drawARGB(0, 0, 0, 0);
                magnifierCanvas.drawCircle(
                        magnifierRadius, magnifierRadius, magnifierRadius, magnifierPaint);
            }
            magnifierCanvas.drawBitmap(
                    displayBitmap, srcRect, dstRect, magnifierPaint);
            // Centre of the lens when it is drawn at the given origin, 4 px in from the corner.
            Point origin = new Point(magnifierRadius + origin_x + 4, magnifierRadius + origin_y + 4);
            // If the dragged corner is within 1.5 r of the lens centre, the lens moves to the
            // opposite side so it does not cover the corner. With r = 135 the centre is (139,
            // 139). A corner at (200, 200) is about 86 px away, which is less than 202, so the
            // lens is drawn on the right.
            if (isWithin(selectedPoint, origin, magnifierRadius * 3 / 2)) {
                canvas.drawBitmap(magnifierBitmap,
                        canvas.getWidth() - origin_x - magnifierRadius * 2 - 1 - 4,
                        origin_y + 4,
                        getDefautPaint());
                // Moves the crosshair centre to match the lens drawn on the right.
                origin.x = canvas.getWidth() - origin_x - magnifierRadius - 4;
            } else {
                canvas.drawBitmap(magnifierBitmap, origin_x + 4, origin_y + 4, getDefautPaint());
            }
            drawPoint(canvas, origin, magnifierRadius, false);
            // Integer division gives the crosshair arm length, so r = 135 gives arms of 45 px each
            // way.
            double delta = magnifierRadius / 3;
            canvas.drawLine((float) origin.x, (float) (origin.y - delta),
                    (float) origin.x, (float) (origin.y + delta), getStrokePaint());
            canvas.drawLine((float) (origin.x - delta), (float) origin.y,
                    (float) (origin.x + delta), (float) origin.y, getStrokePaint());
        }
    }

    private void drawAlphaCircle(Canvas canvas, Point point, float radius, int alpha) {
        canvas.drawCircle((float) point.x, (float) point.y, radius, getPointPaint(alpha));
    }

    private void drawPoint(Canvas canvas, Point point, float radius, boolean fill) {
        canvas.drawCircle((float) point.x, (float) point.y,
                radius, fill? getDefautPaint() : getStrokePaint());
    }

    private void drawEdge(Canvas canvas, Point from, Point to) {
        canvas.drawLine((float) from.x, (float) from.y,
                (float) to.x, (float) to.y, getStrokePaint());
    }

    private boolean isWithin(Point point, Point corner, float distance) {
        return distance(point, corner) <= distance;
    }

    /**
     * Closes the polygon in the order TL, TR, BR, BL. The path object is reset and reused on every
     * frame instead of being allocated.
     */
    private void drawFillArea(Canvas canvas) {
        Point topLeft = getTopLeft();
        Point topRight = getTopRight();
        Point bottomRight = getBotRight();
        Point bottomLeft = getBotLeft();
        selectionPath.reset();
        selectionPath.moveTo((float) topLeft.x, (float) topLeft.y);
        selectionPath.lineTo((float) topRight.x, (float) topRight.y);
        selectionPath.lineTo((float) bottomRight.x, (float) bottomRight.y);
        selectionPath.lineTo((float) bottomLeft.x, (float) bottomLeft.y);
        selectionPath.lineTo((float) topLeft.x, (float) topLeft.y);
        canvas.drawPath(selectionPath, getFillPaint());
    }

    private Point getTopLeft() {
        return points.get(0);
    }

    private Point getTopRight() {
        return points.get(1);
    }

    private Point getBotRight() {
        return points.get(2);
    }

    private Point getBotLeft() {
        return points.get(3);
    }

    private Paint getFillPaint() {
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.cropview));
            fillPaint.setAlpha(70);
            fillPaint.setStyle(Paint.Style.FILL);
        }
        return fillPaint;
    }

    private Paint getDefautPaint() {
        if (defaultPaint == null) {
            defaultPaint = new Paint();
            defaultPaint.setColor((ContextCompat.getColor(getContext(), R.color.cropview)));
            defaultPaint.setAntiAlias(true);
            defaultPaint.setStrokeWidth(3);
        }
        return defaultPaint;
    }

    private Paint getStrokePaint() {
        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setColor((ContextCompat.getColor(getContext(), R.color.cropview)));
            strokePaint.setStrokeWidth(3);
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
        }
        return strokePaint;
    }

    /**
     * When no boundary has been set, a rectangle covering the whole view is returned without being
     * stored, so it follows the current size.
     */
    private Boundary getBoundary() {
        if (boundary == null) {
            return new Boundary(0, getHeight(), 0, getWidth());
        }
        return boundary;
    }

    /**
     * Places the corners on the bitmap's corners, shifted into view coordinates. For a 1080×1920
     * view and a 1000×1500 bitmap the offset is (40, 210), giving TL (40, 210) and BR (1040,
     * 1710). The list is replaced without setPoints, so originalPoints is left as it was. The view
     * must already be laid out, or the offsets come from a width and height of 0.
     */
    public void resetPoints() {
        if (displayBitmap == null) return;
        int d_x = (getWidth() - displayBitmap.getWidth()) / 2;
        int d_y = (getHeight() - displayBitmap.getHeight()) / 2;
        points = new ArrayList<>();
        points.add(new Point(0, 0));
        points.add(new Point(displayBitmap.getWidth(), 0));
        points.add(new Point(displayBitmap.getWidth(), displayBitmap.getHeight()));
        points.add(new Point(0, displayBitmap.getHeight()));
        for (Point point : points) {
            point.x += d_x;
            point.y += d_y;
        }
        invalidate();
    }

    /**
     * Centres a w×h rectangle in the view and clips it to the view. For a 1080×1920 view with w =
     * 1200 and h = 1500: l = -60 becomes 0, r = 1200 becomes 1080, t = 210 and b = 1710.
     */
    public void setBoundary(int w, int h) {
        int t = (getHeight() - h) / 2;
        if (t < 0) t = 0;
        int b = t + h;
        if (b > getHeight()) b = getHeight();
        int l = (getWidth() - w) / 2;
        if (l < 0) l = 0;
        int r = l + w;
        if (r > getWidth()) r = getWidth();
        boundary = new Boundary(t, b, l, r);
    }

    /**
     * The list is kept by reference and read as view coordinates.
     */
    public void updatePoints(ArrayList<Point> points) {
        setPoints(points);
        invalidate();
    }

    /**
     * Reverses the offset added by resetPoints and returns new Point objects, so callers cannot
     * move the corners on screen through them. It needs displayBitmap and points to be set.
     */
    public ArrayList<Point> getPoints() {
        ArrayList<Point> retPoints = new ArrayList<>();
        int d_x = (getWidth() - displayBitmap.getWidth()) / 2;
        int d_y = (getHeight() - displayBitmap.getHeight()) / 2;
        for (Point point : points) {
            retPoints.add(new Point(point.x - d_x, point.y - d_y));
        }
        return retPoints;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The lens size is fixed from the first canvas's width.
        if (magnifierBitmap == null) {
            initMagnifier(canvas);
        }

        if (pointsBuffer == null) {
            pointsBuffer = new ArrayList<>();
        }

        // Nothing beyond the lens setup is drawn until corners exist.
        if (points == null || points.isEmpty()) {
            return;
        }

        drawFillArea(canvas);
        // Fallback handle radius of sqrt(w·h/1400), using integer division. A 1080×1920 canvas
        // gives 2073600/1400 = 1481, and its square root is about 38.5.
        if (cornerRadius <= 0) {
            cornerRadius = (float) (canvas.getWidth() * canvas.getHeight() / 1400);
            cornerRadius = (float) Math.sqrt(cornerRadius);
        }
        drawEdge(canvas, getTopLeft(), getTopRight());
        drawEdge(canvas, getTopLeft(), getBotLeft());
        drawEdge(canvas, getTopRight(), getBotRight());
        drawEdge(canvas, getBotLeft(), getBotRight());
        Point topLeft = getTopLeft();
        Point topRight = getTopRight();
        Point botLeft = getBotLeft();
        Point botRight = getBotRight();
        // A translucent disc under each corner, with an outline drawn on top of it next.
        drawAlphaCircle(canvas, topLeft, cornerRadius, 70);
        drawAlphaCircle(canvas, topRight, cornerRadius, 70);
        drawAlphaCircle(canvas, botLeft, cornerRadius, 70);
        drawAlphaCircle(canvas, botRight, cornerRadius, 70);
        drawPoint(canvas, topLeft, cornerRadius, false);
        drawPoint(canvas, topRight, cornerRadius, false);
        drawPoint(canvas, botLeft, cornerRadius, false);
        drawPoint(canvas, botRight, cornerRadius, false);
        // The lens is anchored at the top-left and appears only while a corner is selected.
        drawMagnifier(canvas, 0,0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true below keeps MOVE and UP events coming after DOWN.
        super.onTouchEvent(event);
        Point eventPoint = new Point((int)event.getX(), (int)event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (points == null || points.isEmpty()) break;
                boolean onPoint = false;
                // The touch target is five times the handle radius. Corners are checked in the
                // order TL, TR, BL, BR, so when two targets overlap the first one wins.
                if (isWithin(eventPoint, getTopLeft(), cornerRadius * 5)) {
                    selectedPoint = getTopLeft();
                    onPoint = true;
                } else if (isWithin(eventPoint, getTopRight(), cornerRadius * 5)) {
                    onPoint = true;
                    selectedPoint = getTopRight();
                } else if (isWithin(eventPoint, getBotLeft(), cornerRadius * 5)) {
                    onPoint = true;
                    selectedPoint = getBotLeft();
                } else if (isWithin(eventPoint, getBotRight(), cornerRadius * 5)) {
                    onPoint = true;
                    selectedPoint = getBotRight();
                }
                if (onPoint && callback != null) {
                    callback.onCornerPressed();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selectedPoint != null) {
                    Boundary domain = getBoundary();
                    // Outside the boundary, a touch past two edges pins the corner to that
                    // boundary corner, and a touch past one edge clamps only that axis. With l..r
                    // = 0..1080 and t..b = 210..1710, a touch at (-20, 100) gives (0, 210), and a
                    // touch at (-20, 500) gives (0, 500).
                    if (!domain.contains(eventPoint)) {
                        // clamp the dragged corner into the boundary
                        if (eventPoint.x < domain.left && eventPoint.y < domain.top) {
                            selectedPoint.x = domain.left;
                            selectedPoint.y = domain.top;
                        } else if (eventPoint.x > domain.right && eventPoint.y < domain.top) {
                            selectedPoint.x = domain.right;
                            selectedPoint.y = domain.top;
                        } else if (eventPoint.x > domain.right && eventPoint.y > domain.bottom) {
                            selectedPoint.x = domain.right;
                            selectedPoint.y = domain.bottom;
                        } else if (eventPoint.x < domain.left && eventPoint.y > domain.bottom) {
                            selectedPoint.x = domain.left;
                            selectedPoint.y = domain.bottom;
                        } else if (eventPoint.x < domain.left) {
                            selectedPoint.x = domain.left;
                            selectedPoint.y = eventPoint.y;
                        } else if (eventPoint.y < domain.top) {
                            selectedPoint.x = eventPoint.x;
                            selectedPoint.y = domain.top;
                        } else if (eventPoint.x > domain.right) {
                            selectedPoint.x = domain.right;
                            selectedPoint.y = eventPoint.y;
                        } else if (eventPoint.y > domain.bottom) {
                            selectedPoint.x = eventPoint.x;
                            selectedPoint.y = domain.bottom;
                        }
                    } else {
                        selectedPoint.x = eventPoint.x;
                        selectedPoint.y = eventPoint.y;
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Fires on every UP or CANCEL, even when DOWN hit no corner.
                if (callback != null) {
                    callback.onCornerReleased();
                }
                // Clearing the selection hides the magnifier on the redraw.
                selectedPoint = null;
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    public void setCallback(PageCropCallback callback) {
        this.callback = callback;
    }

    /**
     * Its size sets the centring offset used by resetPoints, getPoints and the magnifier. No
     * redraw is requested here.
     */
    public void setDisplayBitmap(Bitmap bitmap) {
        this.displayBitmap = bitmap;
    }

    /**
     * The list is kept by reference, while originalPoints gets copies of each point.
     */
    public void setPoints(ArrayList<Point> points) {
        this.points = points;
        originalPoints = new ArrayList<>();
        for (Point point : this.points) {
            originalPoints.add(new Point(point.x, point.y));
        }
    }

}
