/*
 * Renders an indoor map as an Android view: two overlay layers are drawn into bitmaps twice the
 * view size (capped at 2048), with marker views stacked between them and arrow views on top. The
 * committed camera (m_center, m_scale, m_rotation) decides what gets drawn. Touch gestures and
 * animations only change screen-space matrices, which updateAll applies to the existing bitmaps
 * and views; recalc later turns them back into a new committed camera through setMatrixParams,
 * which resets those matrices and schedules a redraw. Redraw requests are merged as bit flags into
 * one main-thread Runnable. Taps select markers and show a callout, and a user-tracking mode can
 * recenter and rotate the map on each location update.
 */
package com.torreza.pc_indoormapoverlaylib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import junit.framework.Assert;

public final class IndoorMap extends FrameLayout {
    /**
     * 0 leaves the camera alone, 1 recenters on the user location and 2 also rotates by the
     * bearing, as applyUserLocation switches on it.
     */
    private int m_userTrackingMode = 0;

    /**
     * Committed camera: the map point at the view centre, the scale and the rotation in radians
     * that the bitmaps and marker positions were last computed for.
     */
    private Mathe.MapPoint m_center = new Mathe.MapPoint(0);
    /**
     * Stays false until the first setMatrixParams; before that, drawing, recalc and
     * screen-to-world conversion all return early.
     */
    private boolean m_hasCenter = false;
    private double m_scale = 1.0;
    private double m_rotation = 0.0;

    /**
     * One drawing layer: its overlays are painted into a single bitmap shown by an ImageView,
     * whose image matrix carries the live gesture transform between redraws.
     */
    private static class OverlayLayer {
        OverlayLayer(Context context) {
            m_overlayView = new ImageView(context);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            m_overlayView.setLayoutParams(lp);
            // MATRIX scale type makes setImageMatrix the only thing positioning the bitmap, so
            // updateAll can pan, zoom and rotate it without redrawing.
            m_overlayView.setScaleType(ImageView.ScaleType.MATRIX);
        }

        List<MyOverlay> m_overlays = new ArrayList<>();
        ImageView m_overlayView;
        /**
         * Cleared when an overlay is added, so the list is sorted once, lazily, at the next redraw
         * of this layer.
         */
        boolean m_sorted = true;
    }

    /**
     * Index 0 is drawn below the markers and index 1 above them; addPolyline, removeOverlay and
     * the redraw flags only distinguish layer 0 from any other value.
     */
    private List<OverlayLayer> m_overlayLayers = new ArrayList<>(2);
    private boolean m_sortedAnnotations = true;
    private ArrayList<Marker> m_annotations = new ArrayList<>();
    private ArrayList<Arrows> m_arrows = new ArrayList<>();
    /**
     * Only markers whose bitmap rectangle touched the test area at the last redrawAnnotations have
     * a view here; getRect and taps treat a missing entry as off screen.
     */
    private HashMap<Marker, MyAnnotationView> m_viewsForAnnotations = new HashMap<>();
    /**
     * Per-arrow view lists, created on demand in redrawArrows and handed to Arrows.redraw to fill
     * and reuse.
     */
    private HashMap<Arrows, List<MyArrowView>> m_viewsForArrows = new HashMap<>();
    /**
     * Gesture state: the centroid drag offset accumulated since the last commit.
     */
    private PointF m_translation = new PointF();
    /**
     * Gesture state: the pinch scale and rotation about m_scaleOrigin, rebuilt on each move from
     * m_savedRotScale.
     */
    private Matrix m_rotScale = new Matrix();
    /**
     * Animation matrix that LimitUpdate interpolates; it is applied after the gesture matrices in
     * getResultingMatrix.
     */
    private Matrix m_limit = new Matrix();
    /**
     * Snapshot of m_rotScale taken when a second pointer goes down, so each move applies the pinch
     * relative to the start of that pinch.
     */
    private Matrix m_savedRotScale = new Matrix();
    private PointF m_scaleOrigin = new PointF();
    private float m_distOrigin;
    private double m_angleOrigin;
    private FrameLayout m_annotationsParent;
    private FrameLayout m_arrowsParent;
    /**
     * Views that updateAll re-transforms during gestures; entries are added when a marker view is
     * placed and removed when it is dropped.
     */
    private HashSet<MyAnnotationView> m_visibleAnnotations = new HashSet<>();
    private double m_lastAngle;
    private float m_lastScale = 1f;

    /**
     * Reused buffer returned by getResultingMatrix; every call overwrites it, and updateAll
     * post-translates it in place for the overlay images.
     */
    private Matrix m_resultingMatrix = new Matrix();

    private IMap.OnLongPressListener m_onLongPressListener;
    private IMap.OnShortClickListener m_onShortClickListener;
    private IMap.CalloutListener m_calloutListener;
    private IMap.OnCameraIdleListener m_onCameraIdleListener;
    private IMap.OnMarkersUpdatedListener m_onMarkersUpdatedListener;
    private IMap.OnChangedUserTrackingModeListener m_onChangedUserTrackingModeListener;

    /**
     * When empty, recalc applies no limits; otherwise it clamps scale and centre against this
     * rectangle after a drag.
     */
    private Mathe.MapRect m_mapBounds = new Mathe.MapRect();
    /**
     * Starts from zoom 21 at density 2; setMaxZoom recomputes it with the density given to the
     * constructor.
     */
    private double m_maxScale = Mathe.Zoom2Scale_(21, 2.f);
    private float m_density;

    /**
     * The selected marker and its callout view; both are null when nothing is selected.
     */
    private Marker m_calloutedAnnotation;
    private View m_calloutView;

    public final void setMaxZoom(double maxZoom) {
        m_maxScale = Mathe.Zoom2Scale_(maxZoom, m_density);
    }

    private Bitmap m_arrowBitmap;
    private int m_arrowWidth = 16;
    private int m_arrowHeight = 20;
    private int m_arrowColor = Color.GREEN;
    private float m_arrowStep0Delta = 16;
    private float m_arrowStep = 80;
    private float m_arrowStep0 = 0;
    /**
     * Moves the arrow pattern every 2 s: the phase drops by m_arrowStep0Delta and is wrapped back
     * into [0, m_arrowStep). With phase 0, delta 16 and step 80 it becomes -16, then 64.
     */
    final Runnable m_arrowsUpdater = new Runnable() {
        @Override
        public void run() {
            m_arrowStep0 -= m_arrowStep0Delta;
            // A loop rather than a single add so that a delta larger than the step still wraps
            // into range.
            while (m_arrowStep0 < 0) {
                m_arrowStep0 += m_arrowStep;
            }
            redrawArrows();
            m_handler.postDelayed(m_arrowsUpdater, 2_000);
        }};

    /**
     * Bits for wantUpdate; they are OR-ed into m_flag and handled together by one posted Runnable.
     */
    private static final int FLAG_WANT_REDRAW_OVERLAYS_0 = 1;
    private static final int FLAG_WANT_REDRAW_OVERLAYS_1 = 2;
    private static final int FLAG_WANT_REDRAW_ANNOTATIONS = 4;
    private static final int FLAG_WANT_REDRAW_ARROWS = 8;
    private static final int FLAG_WANT_UPDATE_ANNOTATIONS_VISIBILITY = 16;
    private int m_flag;
    private Handler m_handler;

    /**
     * Density feeds the zoom-to-scale conversions in setMaxZoom, getZoom and the camera methods.
     */
    IndoorMap(Context context, float density) {
        super(context);
        m_density = density;
        init();
    }

    /**
     * Child order sets drawing order: overlay layer 0, then the marker views, then overlay layer
     * 1, then the arrows on top.
     */
    private void init() {
        Assert.assertTrue(m_overlayLayers.isEmpty());
        // Exactly two layers; the redraw flags and the callers of m_overlayLayers.get(layer)
        // assume indices 0 and 1.
        for (int i = 0; i < 2; ++i) {
            m_overlayLayers.add(new OverlayLayer(getContext()));
        }
        // The main-looper handler runs the arrow timer, the merged redraws, long-press detection
        // and animation frames on the UI thread.
        m_handler = new Handler(Looper.getMainLooper());
        // Starts the self-reposting arrow timer; it stops while the view is detached.
        m_arrowsUpdater.run();
        setBackgroundColor(Color.WHITE);
        addView(m_overlayLayers.get(0).m_overlayView);
        m_annotationsParent = new FrameLayout(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        m_annotationsParent.setLayoutParams(lp);
        addView(m_annotationsParent);
        addView(m_overlayLayers.get(1).m_overlayView);
        m_arrowsParent = new FrameLayout(getContext());
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        m_arrowsParent.setLayoutParams(lp1);
        addView(m_arrowsParent);
    }

    /**
     * Re-posts the arrow timer after attaching; removing it first keeps only one timer chain
     * running if one was already pending.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        m_handler.removeCallbacks(m_arrowsUpdater);
        m_handler.postDelayed(m_arrowsUpdater, 2_000);
    }

    /**
     * Stops the self-reposting arrow timer, so a detached view does not keep redrawing arrows.
     */
    @Override
    protected void onDetachedFromWindow() {
        m_handler.removeCallbacks(m_arrowsUpdater);
        super.onDetachedFromWindow();
    }

    /**
     * Size of the overlay bitmap along one axis: double the view size, capped at 2048. For example
     * 600 becomes 1200 and 1080 becomes 2048.
     */
    private static int Ext_(int v) {
        return Math.min((int)(v*2.f), 2048);
    }

    /**
     * Projection from map points to pixels in a w by h area around the committed camera; the
     * overlays pass the bitmap size, markers and arrows pass the view size.
     */
    private Mathe.MyMatrix prepareMatrix(int w, int h) {
        return Mathe.PrepareMatrix(w, h, m_center, m_scale, m_rotation);
    }

    /**
     * Repaints one layer into a fresh oversized bitmap centred on the view, so pans and rotations
     * within the margin still show content until the next redraw.
     */
    private void redrawOverlays(int layer) {
        // A zero-sized view would give a zero-sized bitmap, so nothing is drawn until layout sets
        // a size.
        if (!m_hasCenter || 0 == getWidth() || 0 == getHeight()) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        int ww = Ext_(w);
        int hh = Ext_(h);
        Bitmap bm = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        // Built for the bitmap size, so the camera centre lands in the middle of the bitmap and
        // not in the middle of the view.
        Mathe.MyMatrix theMatrix = prepareMatrix(ww, hh);
        OverlayLayer ov = m_overlayLayers.get(layer);
        // Sorting uses MyOverlay's natural order, so later elements paint over earlier ones.
        if (!ov.m_sorted) {
            Collections.sort(ov.m_overlays);
            ov.m_sorted = true;
        }
        for (MyOverlay overlay : ov.m_overlays) {
            overlay.draw(canvas, paint, theMatrix);
        }
        ImageView oview = ov.m_overlayView;
        // The image view is resized to the bitmap and shifted by half the difference so both
        // centres match; with w = 600 and ww = 1200 it sits at x = -300.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)oview.getLayoutParams();
        lp.width = ww;
        lp.height = hh;
        oview.setLayoutParams(lp);
        oview.setX((w - ww)*0.5f);
        oview.setY((h - hh)*0.5f);
        oview.setImageBitmap(bm);
        // Resets any gesture transform left on the view, since the new bitmap already reflects the
        // committed camera.
        oview.setImageMatrix(Mathe.IdentityMatrix);
    }

    /**
     * Draws a filled, antialiased triangle with its tip at the top middle and its base along the
     * bottom edge.
     */
    private static Bitmap CreateArrowBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        Path path = new Path();
        path.moveTo(0.5f*width, 0);
        path.lineTo(0, height);
        path.lineTo(width, height);
        path.close();
        canvas.drawPath(path, paint);
        return bitmap;
    }

    /**
     * Lets each Arrows object place its arrow views along its path for the current phase
     * m_arrowStep0 and spacing m_arrowStep.
     */
    private void redrawArrows() {
        // The arrows parent is hidden while an animation runs (setAnimation), so no arrows are
        // laid out mid-animation.
        if (false==m_hasCenter || m_arrowsParent.getVisibility()!=VISIBLE) {
            return;
        }
        // Built lazily and rebuilt after setArrowParams clears it, so new size or colour takes
        // effect at the next redraw.
        if (null == m_arrowBitmap) {
            m_arrowBitmap = CreateArrowBitmap(m_arrowWidth, m_arrowHeight, m_arrowColor);
        }
        int w = getWidth();
        int h = getHeight();
        Mathe.MyMatrix matrix = prepareMatrix(w, h);
        Matrix resm = getResultingMatrix();
        for (final Arrows arrows : m_arrows) {
            List<MyArrowView> views = m_viewsForArrows.get(arrows);
            if (null == views) {
                views = new ArrayList<>();
                m_viewsForArrows.put(arrows, views);
            }
            arrows.redraw(matrix, resm, m_arrowsParent, views, m_arrowBitmap, m_arrowStep0, m_arrowStep);
        }
    }

    /**
     * Works out which markers need a view, creates or drops views, restacks them in sorted order
     * and moves each to its projected position, then fires the camera-idle listener.
     */
    void redrawAnnotations() {
        if (!m_hasCenter) {
            return;
        }
        // Sorting first means the remove-and-add below leaves the last marker in sort order on
        // top, matching the top-down hit test in onTouchEvent.
        ensureAnnotationsSorted();
        int w = getWidth();
        int h = getHeight();
        int ww = Ext_(w);
        int hh = Ext_(h);
        Mathe.MyMatrix matrix = prepareMatrix(w, h);
        // Test area for placing views: left and top take the same negative offsets as the overlay
        // bitmap, right and bottom take ww and hh, so markers slightly off screen already have
        // views when a drag brings them in before the next redraw.
        RectF rc1 = new RectF((w - ww)*0.5f, (h - hh)*0.5f, ww, hh);
        RectF rc2 = new RectF();
        Matrix resm = getResultingMatrix();
        PointF c = new PointF();
        for (Marker annotation : m_annotations) {
            MyAnnotationView imv = m_viewsForAnnotations.get(annotation);
            matrix.transformF(annotation.m_annotationObject.m_location.m_coord3D.m_coordinate, c);
            Manager.PinInfo pinInfo = annotation.m_pinInfo;
            Bitmap bm = pinInfo.m_bitmap;
            int bw = bm.getWidth();
            int bh = bm.getHeight();
            float bw2 = bw*0.5f;
            float bh2 = bh*0.5f;
            float xOffset = pinInfo.m_xOffset;
            float yOffset = pinInfo.m_yOffset;
            // The bitmap rectangle centred on the projected point and shifted by the pin offsets.
            // A 40x60 bitmap with offsets (0, -30) at c = (100, 200) spans (80, 140) to (120,
            // 200), so its bottom edge sits on the point.
            rc2.set(c.x-bw2+xOffset, c.y-bh2+yOffset, c.x+bw2+xOffset, c.y+bh2+yOffset);
            final boolean rectsIntersect = RectF.intersects(rc1, rc2);
            // True in two cases only: there is no view but the marker is in range, so one is
            // created, or there is a view but the marker is out of range, so it is dropped. In
            // every other case the existing state stands.
            if ((null == imv) == rectsIntersect) {
                if (rectsIntersect) {
                    // The two numbers place the marker's anchor inside the view, from the bitmap
                    // half-size minus the pin offset; the callout code later changes them when it
                    // pads the view.
                    imv = new MyAnnotationView(getContext(), bw2-xOffset, bh2-yOffset);
                    ImageView iv = new ImageView(getContext());
                    // RelativeLayout params on the image child are what makeCalloutedAnnotation
                    // and deselectAnnotation cast and edit margins on.
                    RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(bw, bh);
                    iv.setLayoutParams(llp);
                    iv.setImageBitmap(bm);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    imv.setLayoutParams(lp);
                    imv.addView(iv);
                    m_viewsForAnnotations.put(annotation, imv);
                }
                else {
                    m_viewsForAnnotations.remove(annotation);
                    m_annotationsParent.removeView(imv);
                    m_visibleAnnotations.remove(imv);
                    imv = null;
                }
            }
            if (imv != null) {
                // Removing and re-adding puts the view last among the parent's children, so
                // markers later in sort order draw above earlier ones.
                m_annotationsParent.removeView(imv);
                m_annotationsParent.addView(imv);
                imv.update(c, resm);
                m_visibleAnnotations.add(imv);
            }
        }
        // Runs after every pass, including those started by addMarker with immediately set and by
        // selection changes.
        if (m_onCameraIdleListener != null) {
            m_onCameraIdleListener.onCameraIdle();
        }
    }

    private void ensureAnnotationsSorted() {
        if (!m_sortedAnnotations) {
            Collections.sort(m_annotations);
            m_sortedAnnotations = true;
        }
    }

    /**
     * Screen rectangle of a marker's bitmap, worked out the same way as rc2 in redrawAnnotations,
     * but from the view's own current centre rather than a fresh projection.
     */
    private static void GetAnnotationRect(Marker mi, MyAnnotationView miv, RectF res) {
        PointF ci = miv.getCenter();
        Manager.PinInfo pinInfo = mi.m_pinInfo;
        Bitmap bmi = pinInfo.m_bitmap;
        float xOffset = pinInfo.m_xOffset;
        float yOffset = pinInfo.m_yOffset;
        float biw2 = bmi.getWidth()*0.5f;
        float bih2 = bmi.getHeight()*0.5f;
        res.set(ci.x-biw2+xOffset, ci.y-bih2+yOffset, ci.x+biw2+xOffset, ci.y+bih2+yOffset);
    }

    /**
     * Returns false and leaves rect unchanged when the marker has no view, i.e. it fell outside
     * the test area at the last redraw.
     */
    boolean getRect(Marker m, RectF rect) {
        MyAnnotationView miv = m_viewsForAnnotations.get(m);
        if (miv == null) {
            return false;
        }
        GetAnnotationRect(m, miv, rect);
        return true;
    }

    /**
     * INVISIBLE keeps the view laid out, but taps and selectAnnotation then skip it because they
     * require VISIBLE. Markers without a view are ignored.
     */
    void setMarkerVisible(Marker marker, boolean visible) {
        MyAnnotationView mv = m_viewsForAnnotations.get(marker);
        if (mv != null) {
            mv.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Zoom for the committed scale only; an ongoing gesture is not included until recalc commits
     * it.
     */
    float getZoom() {
        return (float)(Mathe.Scale2Zoom_(m_scale, m_density));
    }

    /**
     * Merges redraw requests: the flag bits accumulate and only the first request after m_flag was
     * zero posts a Runnable, so several calls in one frame cause a single pass.
     */
    private void wantUpdate(int flag) {
        final boolean needRun = 0 == m_flag;
        m_flag |= flag;
        if (needRun) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    // m_flag is read and cleared before any redraw runs, so requests made during
                    // these redraws post a fresh Runnable instead of being lost.
                    final int flag = m_flag;
                    m_flag = 0;
                    // Fixed order: overlays below, overlays above, markers, arrows, then the idle
                    // callback for visibility-only changes.
                    if ((flag & FLAG_WANT_REDRAW_OVERLAYS_0) != 0) {
                        redrawOverlays(0);
                    }
                    if ((flag & FLAG_WANT_REDRAW_OVERLAYS_1) != 0) {
                        redrawOverlays(1);
                    }
                    if ((flag & FLAG_WANT_REDRAW_ANNOTATIONS) != 0) {
                        redrawAnnotations();
                    }
                    if ((flag & FLAG_WANT_REDRAW_ARROWS) != 0) {
                        redrawArrows();
                    }
                    if ((flag & FLAG_WANT_UPDATE_ANNOTATIONS_VISIBILITY) != 0) {
                        if (m_onCameraIdleListener != null) {
                            m_onCameraIdleListener.onCameraIdle();
                        }
                    }
                }};
            m_handler.post(r);
        }
    }

    /**
     * The bitmap sizes, the projection and the marker test area all depend on the view size, so a
     * resize redraws everything.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Assert.assertEquals(w, getWidth());
        Assert.assertEquals(h, getHeight());
        wantUpdate(FLAG_WANT_REDRAW_OVERLAYS_0|FLAG_WANT_REDRAW_OVERLAYS_1|FLAG_WANT_REDRAW_ANNOTATIONS|FLAG_WANT_REDRAW_ARROWS);
    }

    /**
     * The polygon always goes into overlay layer 0; the layer argument is only passed on to the
     * Polygon constructor.
     */
    final Polygon addPolygon(IndoorPolygonOptions options, List<Utils.MyLineString> rings, int layer) {
        Polygon polygon = new Polygon(this, options, rings, layer);
        OverlayLayer ov = m_overlayLayers.get(0);
        ov.m_overlays.add(polygon);
        ov.m_sorted = false;
        wantUpdate(FLAG_WANT_REDRAW_OVERLAYS_0);
        return polygon;
    }

    /**
     * layer indexes m_overlayLayers directly, so it must be 0 or 1; any non-zero value triggers
     * the layer-1 redraw flag.
     */
    final Polyline addPolyline(IndoorPolylineOptions options, List<Mathe.MapPoint> points, int layer) {
        Polyline polyline = new Polyline(this, options, points, layer);
        OverlayLayer ov = m_overlayLayers.get(layer);
        ov.m_overlays.add(polyline);
        ov.m_sorted = false;
        wantUpdate(layer == 0 ? FLAG_WANT_REDRAW_OVERLAYS_0 : FLAG_WANT_REDRAW_OVERLAYS_1);
        return polyline;
    }

    final void setOnLongPressListener(IMap.OnLongPressListener listener) {
        m_onLongPressListener = listener;
    }

    final void setOnShortClickListener(IMap.OnShortClickListener listener) {
        m_onShortClickListener = listener;
    }

    final void setCalloutListener(IMap.CalloutListener listener) {
        m_calloutListener = listener;
    }

    final void setOnCameraIdleListener(IMap.OnCameraIdleListener listener) {
        m_onCameraIdleListener = listener;
    }

    final void setOnMarkersUpdatedListener(IMap.OnMarkersUpdatedListener listener) {
        m_onMarkersUpdatedListener = listener;
    }

    final void setOnChangedUserTrackingModeListener(IMap.OnChangedUserTrackingModeListener listener) {
        m_onChangedUserTrackingModeListener = listener;
    }

    /**
     * immediately runs redrawAnnotations at once, so getRect works right after this call;
     * otherwise the marker appears at the next merged redraw.
     */
    final Marker addMarker(int zOrder, Manager.Location location, Manager.PinInfo pi,
                           String title, String subtitle, boolean alwaysVisible,
                           float minZoomLevel, float maxZoomLevel, boolean immediately, int type) {
        Marker marker = new Marker(this, zOrder, location, pi, title, subtitle, alwaysVisible,
                minZoomLevel, maxZoomLevel, type);
        m_annotations.add(marker);
        dropSorted();
        // dropSorted has already marked the list unsorted and told the markers-updated listener;
        // the redraw below sorts it again.
        if (immediately) {
            redrawAnnotations();
        }
        else {
            wantUpdate(FLAG_WANT_REDRAW_ANNOTATIONS);
        }
        return marker;
    }

    /**
     * Removal keeps the remaining overlays in order, so the layer's sorted flag is left as it is.
     */
    final void removeOverlay(MyOverlay overlay, int layer) {
        OverlayLayer ov = m_overlayLayers.get(layer);
        ov.m_overlays.remove(overlay);
        wantUpdate(layer == 0 ? FLAG_WANT_REDRAW_OVERLAYS_0 : FLAG_WANT_REDRAW_OVERLAYS_1);
    }

    /**
     * If the marker is selected, the selection is cleared and the listener told before the
     * marker's view is dropped below.
     */
    final void removeAnnotation(Marker marker) {
        if (marker == m_calloutedAnnotation) {
            m_calloutedAnnotation = null;
            m_calloutView = null;
            if (m_calloutListener != null) {
                m_calloutListener.onDeselectedMarker(new MarkerMyMarker(marker));
            }
        }
        m_annotations.remove(marker);
        MyAnnotationView iv = m_viewsForAnnotations.get(marker);
        if (iv != null) {
            m_viewsForAnnotations.remove(marker);
            m_annotationsParent.removeView(iv);
            m_visibleAnnotations.remove(iv);
            // Only the idle callback is scheduled: no other marker's view changes, but listeners
            // may track what is shown.
            wantUpdate(FLAG_WANT_UPDATE_ANNOTATIONS_VISIBILITY);
        }
    }

    final Arrows addArrows(int zOrder, List<Mathe.MapPoint> coords) {
        Arrows arrows = new Arrows(this, zOrder, coords);
        m_arrows.add(arrows);
        wantUpdate(FLAG_WANT_REDRAW_ARROWS);
        return arrows;
    }

    /**
     * Removes the arrow views from the arrows parent at once; no redraw is needed for the others.
     */
    final void removeArrows(Arrows arrows) {
        m_arrows.remove(arrows);
        List<MyArrowView> lv = m_viewsForArrows.get(arrows);
        if (lv != null) {
            m_viewsForArrows.remove(arrows);
            for (MyArrowView v : lv) {
                m_arrowsParent.removeView(v);
            }
        }
    }

    /**
     * Commits a camera and clears all gesture and animation matrices, so getResultingMatrix
     * becomes identity again to match the full redraw scheduled here.
     */
    final void setMatrixParams(Mathe.MapPoint center, double scale, double rotation) {
        m_hasCenter = true;
        m_center.set(center);
        // The lower bound of 0.01 keeps the scale-rotation matrix invertible for screen2World and
        // setAnimation.
        m_scale = Math.max(scale, 0.01);
        m_rotation = rotation;
        m_limit.reset();
        m_translation.set(0, 0);
        m_rotScale.reset();
        m_savedRotScale.reset();
        m_lastAngle = 0;
        m_lastScale = 1;
        wantUpdate(FLAG_WANT_REDRAW_OVERLAYS_0|FLAG_WANT_REDRAW_OVERLAYS_1|FLAG_WANT_REDRAW_ANNOTATIONS|FLAG_WANT_REDRAW_ARROWS);
    }

    final void setMapBounds(Mathe.MapRect rect) {
        m_mapBounds.set(rect);
    }

    final IndoorCameraPosition getCameraPosition() {
        float zoom = (float)(Mathe.Scale2Zoom_(m_scale, m_density));
        return new IndoorCameraPosition(Mathe.LatLngFromMapPoint(m_center), zoom, 0f, (float)Math.toDegrees(m_rotation));
    }

    /**
     * Fits the rectangle so its longer side covers 85% of the shorter view side. A 300x200
     * rectangle in a 1000x600 view gives 600/300*0.85 = 1.7; rectangles at or below 0.001 keep the
     * current scale. Rotation is kept.
     */
    final void setVisibleMapRect(Mathe.MapRect rect, boolean animated) {
        Mathe.MapPoint center = new Mathe.MapPoint(0);
        rect.getCenter(center);
        final int vw = getWidth();
        final int vh = getHeight();
        final double s = Math.max(rect.w, rect.h);
        final double scale = s > 0.001? Math.min(vw, vh)/s*0.85 : m_scale;
        if (false == animated) {
            setMatrixParams(center, scale, m_rotation);
        }
        else {
            setAnimation(center.x, center.y, scale, m_rotation);
        }
    }

    /**
     * Bearing in degrees becomes the rotation in radians; tilt is not used.
     */
    final void setCameraPosition(IndoorCameraPosition cp, boolean animated) {
        Mathe.MapPoint center = new Mathe.MapPoint(0);
        Mathe.MapPointFromLatLng(cp.target, center);
        double scale = Mathe.Zoom2Scale_(cp.zoom, m_density);
        double r = Math.toRadians(cp.bearing);
        if (false == animated) {
            setMatrixParams(center, scale, r);
        }
        else {
            setAnimation(center.x, center.y, scale, r);
        }
    }

    /**
     * The first pointer's down position; m_havePressPos stays true only while the gesture can
     * still be a tap or a long press.
     */
    private PointF m_pressPos = new PointF();
    private boolean m_havePressPos = false;
    /**
     * Positions of pointer ids 0 and 1 only; null means that pointer is not tracked, which the
     * helpers below count on.
     */
    private PointF[] m_pointerPos = new PointF[2];

    /**
     * Base linear map of the committed camera: the scale matrix multiplied by the rotation.
     */
    private static void CalcM(double scale, double rotation, Mathe.MyMatrix ret) {
        Mathe.MyMatrix.MakeScale(scale).multiply(Mathe.MyMatrix.MakeRotation(rotation), ret);
    }

    /**
     * Maps a screen point to a map point by undoing the on-screen transform: subtract the gesture
     * translation, apply the inverse of its linear part, subtract the screen centre, apply the
     * inverse of the camera's scale-rotation and add m_center. Returns false before any camera is
     * set.
     */
    private boolean screen2World(PointF v, Mathe.MapPoint wp, Mathe.MyMatrix m1) {
        if (false == m_hasCenter) {
            return false;
        }
        Mathe.MyMatrix m = new Mathe.MyMatrix(0);
        CalcM(m_scale, m_rotation, m);
        Matrix r = getResultingMatrix();
        Matrix af = new Matrix();
        PointF tran = new PointF();
        // Splits the gesture matrix into a linear part and a translation so each can be undone
        // separately.
        Mathe.Split(r, af, tran);
        Mathe.MyMatrix afMatrix = new Mathe.MyMatrix(af);
        // The combined linear map of gesture and camera; recalc reads the new scale and rotation
        // from it.
        if (m1 != null) {
            afMatrix.multiply(m, m1);
        }

        Mathe.MyMatrix mInv = new Mathe.MyMatrix(0);
        boolean ret = m.invert(mInv);
        Assert.assertTrue(ret);
        Matrix aInv = new Matrix();
        ret = af.invert(aInv);
        Assert.assertTrue(ret);

        int w = getWidth();
        int h = getHeight();
        PointF cs = new PointF(w * 0.5f, h * 0.5f);
        PointF delta = new PointF(v.x - tran.x, v.y - tran.y);
        PointF aDelta = new PointF();
        Mathe.Transform(aInv, delta, aDelta);
        Mathe.Sub(aDelta, cs, delta);
        Mathe.MapPoint p = mInv.transform(new Mathe.MapPoint(delta));
        // The result is an offset from the committed centre, which is then added back to give an
        // absolute map point.
        wp.set(m_center.x + p.x, m_center.y + p.y);
        return true;
    }

    /**
     * Runs a 250 ms animation by interpolating m_limit on every main-loop turn and re-transforming
     * the views; the last frame commits the result through recalc.
     */
    private class LimitUpdate {
        private static final long s_duration = 250;
        /**
         * Runs the first frame at once; each later frame re-posts itself until the duration has
         * passed.
         */
        void start(Matrix m) {
            m_interpolator.setMatrix(m);
            m_startTime = System.currentTimeMillis();
            m_limiter.run();
        }
        private Mathe.MatrixInterpolator m_interpolator = new Mathe.MatrixInterpolator();
        private long m_startTime;
        private Runnable m_limiter = new Runnable() {
            @Override
            public void run() {
                long curTime = System.currentTimeMillis();
                long delta = curTime - m_startTime;
                // Elapsed time as a fraction of the duration: 125 ms gives p = 0.5.
                if (delta < s_duration) {
                    float p = delta/(float)s_duration;
                    m_interpolator.get(p, m_limit);
                    updateAll();
                    m_handler.post(m_limiter);
                }
                else {
                    // The last frame always uses p = 1, so the end matrix is reached even when
                    // frames are late.
                    m_interpolator.get(1, m_limit);
                    m_arrowsParent.setVisibility(VISIBLE);
                    updateAll();
                    // Commits without bounds limits, so the end of an animation cannot start
                    // another animation.
                    recalc(false);
                }
            }};
    }
    private LimitUpdate m_limitUpdate = new LimitUpdate();

    /**
     * Animates from the current on-screen state to the camera (nx, ny, nscale, nrotation) by
     * building a screen-space matrix for LimitUpdate instead of redrawing each frame.
     */
    private void setAnimation(double nx, double ny, double nscale, double nrotation) {
        int w = getWidth();
        int h = getHeight();
        Mathe.MyMatrix mm = new Mathe.MyMatrix(0);
        CalcM(m_scale, m_rotation, mm);
        Mathe.MyMatrix mm1 = new Mathe.MyMatrix(0);
        CalcM(nscale, nrotation, mm1);
        Mathe.MyMatrix mmInv = new Mathe.MyMatrix(0);
        boolean ret = mm.invert(mmInv);
        Assert.assertTrue(ret);

        // The current on-screen transform, split into its linear part A and translation b.
        Matrix rm = getResultingMatrix();
        Matrix A = new Matrix();
        PointF b = new PointF();
        Mathe.Split(rm, A, b);

        // Its linear part is built from the target and current scale-rotation matrices and the
        // inverse of A. Its translation is chosen from the current and target centres and the
        // screen centre so the target centre ends in the middle of the view.
        Matrix limit = new Matrix();
        Mathe.MyMatrix A1 = new Mathe.MyMatrix(0);
        Matrix A_inv = new Matrix();
        ret = A.invert(A_inv);
        Assert.assertTrue(ret);
        mm1.multiply(mmInv, A1);
        A1.multiply(new Mathe.MyMatrix(A_inv), A1);
        Mathe.Set(A1, limit);
        PointF t = new PointF();
        Mathe.Transform(A_inv, b, t);
        Mathe.MapPoint b1 = new Mathe.MapPoint(w*0.5 + t.x, h*0.5 + t.y);
        b1 = mmInv.transform(b1);
        b1.x = m_center.x - nx - b1.x;
        b1.y = m_center.y - ny - b1.y;
        b1 = mm1.transform(b1);
        b1.x += w*0.5;
        b1.y += h*0.5;
        limit.postTranslate((float)b1.x, (float)b1.y);
        // Arrows are hidden for the whole animation; the last LimitUpdate frame shows them again.
        m_arrowsParent.setVisibility(INVISIBLE);
        m_limitUpdate.start(limit);
    }

    /**
     * Turns the on-screen state into a committed camera. With withLimits and non-empty bounds it
     * may animate to a clamped camera instead, and that animation's end calls back with limits
     * off.
     */
    private void recalc(boolean withLimits) {
        if (false == m_hasCenter) {
            return;
        }
        Mathe.MapPoint newCenter = new Mathe.MapPoint(0);
        int w = getWidth();
        int h = getHeight();
        PointF cs = new PointF(w*0.5f, h*0.5f);
        Mathe.MyMatrix m1 = new Mathe.MyMatrix(0);
        // The map point now at the view centre becomes the new centre, and m1 gives the combined
        // scale and rotation.
        screen2World(cs, newCenter, m1);
        double newScale = m1.getScale();
        double newRotation = m1.getRotation();
        // Limits apply only after a user gesture, since onTouchEvent is the only caller that
        // passes true.
        if (false == m_mapBounds.isEmpty() && withLimits) {
            final int minSize = Math.min(w, h);
            final double d = m_mapBounds.getDiagonal();
            final double r = d*0.5;
            Mathe.MapPoint mapCenter = new Mathe.MapPoint(0);
            m_mapBounds.getCenter(mapCenter);
            // The smallest scale at which the bounds' diagonal still spans the view's shorter
            // side. A diagonal of 500 in a 1000x800 view gives 800/500 = 1.6.
            double minScale = minSize/d;
            double newNewScale;
            // If the minimum is above m_maxScale, the minimum wins; with a maximum of 1.0 and the
            // 1.6 above, the scale becomes 1.6.
            if (minScale <= m_maxScale) {
                newNewScale = Mathe.Clamp(newScale, minScale, m_maxScale);
            } else {
                newNewScale = minScale;
            }
            // The centre is clamped to a square reaching half the diagonal around the bounds'
            // centre; a diagonal of 500 allows ±250 on each axis.
            double newX = Mathe.Clamp(newCenter.x, mapCenter.x - r, mapCenter.x + r);
            double newY = Mathe.Clamp(newCenter.y, mapCenter.y - r, mapCenter.y + r);
            // Any clamp at all triggers an animated correction, which keeps the rotation from the
            // gesture.
            if (newX != newCenter.x || newY != newCenter.y || newNewScale != newScale) {
                setAnimation(newX, newY, newNewScale, newRotation);
                return;
            }
        }
        // Nothing was clamped, or limits are off: commit straight away.
        setMatrixParams(newCenter, newScale, newRotation);
    }

    /**
     * Distance between the two tracked pointers, or -1 when fewer than two are tracked; -1 is
     * below s_minDist, so callers keep their last scale.
     */
    private float calcDist() {
        if (m_pointerPos[0] != null && m_pointerPos[1] != null) {
            final float dx = m_pointerPos[1].x - m_pointerPos[0].x;
            final float dy = m_pointerPos[1].y - m_pointerPos[0].y;
            return (float)Math.sqrt(dx*dx + dy*dy);
        }
        return -1;
    }

    /**
     * Angle of the line from pointer 0 to pointer 1, or -10 when fewer than two are tracked. atan2
     * stays within ±π, so a check against -5 tells the sentinel apart.
     */
    private double calcAngle() {
        if (m_pointerPos[0] != null && m_pointerPos[1] != null) {
            float dx = m_pointerPos[1].x - m_pointerPos[0].x;
            float dy = m_pointerPos[1].y - m_pointerPos[0].y;
            return Math.atan2(dy, dx);
        }
        return -10;
    }

    /**
     * Centroid of the tracked pointers: one pointer gives its own position, two give their
     * midpoint, none returns false.
     */
    private boolean calcMoveCenter(PointF ret) {
        int n = 0;
        float x = 0;
        float y = 0;
        for (int i = 0; i < 2; ++i) {
            if (m_pointerPos[i] != null) {
                ++n;
                x += m_pointerPos[i].x;
                y += m_pointerPos[i].y;
            }
        }
        if (n == 0) {
            return false;
        }
        x /= n;
        y /= n;
        ret.set(x, y);
        return true;
    }

    /**
     * Combines pinch scale and rotation, then the drag translation, then the animation matrix, in
     * that order.
     */
    private Matrix getResultingMatrix() {
        m_resultingMatrix.set(m_rotScale);
        m_resultingMatrix.postTranslate(m_translation.x, m_translation.y);
        m_resultingMatrix.postConcat(m_limit);
        return m_resultingMatrix;
    }

    /**
     * Rotation since the pinch began, with the angle first moved by Mathe.NearestAngle to the
     * value nearest the origin, so turning past ±π does not jump a full turn.
     */
    static double DeltaAngle_(double angle, double origin) {
        double wrapped = Mathe.NearestAngle(angle, origin);
        return wrapped - origin;
    }

    /**
     * Pinch distances under 10 px don't update the scale, and the pinch start distance is raised
     * to this value so the ratio never divides by a tiny number.
     */
    private static final float s_minDist = 10;

    /**
     * Fires after the long-press timeout unless a move, a second pointer or a lift removed it
     * first.
     */
    private final Runnable m_longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (m_onLongPressListener != null) {
                // Also makes ACTION_UP skip tap handling once a long press was reported, since
                // m_havePressPos is cleared below.
                if (false == m_havePressPos) {
                    return;
                }
                // Cleared only when a listener exists; without one the press can still end as a
                // tap.
                m_havePressPos = false;
                Mathe.MapPoint wp = new Mathe.MapPoint(0);
                boolean ret = screen2World(m_pressPos, wp, null);
                if (false == ret) {
                    return;
                }
                m_onLongPressListener.onLongPress(wp);
            }
        }};

    /**
     * Applies the current screen-space transform to all marker and arrow views and the overlay
     * images, without redrawing anything.
     */
    private void updateAll() {
        int w = getWidth();
        int h = getHeight();
        int ww = Ext_(w);
        int hh = Ext_(h);
        Matrix resm = getResultingMatrix();
        for (MyAnnotationView iv : m_visibleAnnotations) {
            iv.update(resm);
        }
        for (List<MyArrowView> list : m_viewsForArrows.values()) {
            for (MyArrowView view : list) {
                view.update(resm);
            }
        }
        // Splitting here mainly gives the linear part A; b is overwritten by the transform just
        // below.
        Matrix A = new Matrix();
        PointF b = new PointF();
        Mathe.Split(resm, A, b);

        // The overlay images sit at offset -ksi inside this view, so the transform is re-expressed
        // in their coordinates by adding ksi - A·ksi. With A = 2I and ksi = (300, 200), that adds
        // (-300, -200).
        PointF ksi = new PointF((ww - w)*0.5f, (hh - h)*0.5f);
        Mathe.Transform(A, ksi, b);
        // This changes the shared m_resultingMatrix, which is why the marker and arrow views above
        // were updated first.
        resm.postTranslate(ksi.x - b.x, ksi.y - b.y);
        for (OverlayLayer ov : m_overlayLayers) {
            ov.m_overlayView.setImageMatrix(resm);
        }
    }

    /**
     * The step values set the arrow phase motion in m_arrowsUpdater. Clearing the bitmap makes the
     * next redrawArrows rebuild it with the new size and colour.
     */
    public void setArrowParams(int width, int height, int color, float stepDelta, float step) {
        m_arrowWidth = width;
        m_arrowHeight = height;
        m_arrowColor = color;
        m_arrowStep0Delta = stepDelta;
        m_arrowStep = step;
        m_arrowBitmap = null;
    }

    /**
     * A title size of 0 turns off the built-in text callout; a listener-supplied callout view
     * still works.
     */
    private float m_calloutTitleFontSize = 0;
    private float m_calloutSubtitleFontSize = 0;

    public void setCalloutFontSize(float titleSize, float subtitleSize) {
        m_calloutTitleFontSize = titleSize;
        m_calloutSubtitleFontSize = subtitleSize;
    }

    /**
     * Selection only works for markers that currently have a VISIBLE view, the same rule taps use.
     */
    public void selectAnnotation(Marker mi) {
        MyAnnotationView imv = m_viewsForAnnotations.get(mi);
        if (null != imv && imv.getVisibility() == View.VISIBLE) {
            makeCalloutedAnnotation(mi, imv);
        }
    }

    /**
     * Ignores any marker other than the selected one.
     */
    public void deselectAnnotation(Marker mi) {
        if (mi != null && mi == m_calloutedAnnotation) {
            deselectAnnotationFull();
        }
    }

    /**
     * Called on every change to the marker list or to a z-order, so the next redraw or tap sorts
     * again; it also notifies the markers-updated listener.
     */
    private void dropSorted() {
        m_sortedAnnotations = false;
        if (m_onMarkersUpdatedListener != null) {
            m_onMarkersUpdatedListener.onMarkersUpdated();
        }
    }

    /**
     * Added to a selected marker's z-index and taken off on deselection, so it sorts, and
     * therefore draws and hit-tests, above its neighbours.
     */
    private static final int s_deltaZIndex = 10_000;

    /**
     * Selects a marker: builds or fetches a callout, attaches it inside the marker's view above
     * the pin, raises the marker's z-order and redraws so the new stacking applies.
     */
    private void makeCalloutedAnnotation(Marker mi, MyAnnotationView imv) {
        if (mi == m_calloutedAnnotation) {
            return;
        }
        // Clears the previous selection, and m_calloutView with it, before a new callout is looked
        // for.
        deselectAnnotation();   // without redrawAnnotations()
        IMarker ima = new MarkerMyMarker(mi);
        if (m_calloutListener != null) {
            m_calloutView = m_calloutListener.createCalloutView(getContext(), ima);
        }
        // The built-in callout, a rendered bitmap of title and subtitle, is used only when the
        // listener gave no view, the title is non-empty and a title font size was set.
        if (m_calloutView == null && mi.m_title != null && false == mi.m_title.isEmpty() && m_calloutTitleFontSize > 0) {
            Bitmap bm = Utils.CreateBitmapForText(mi.m_title, m_calloutTitleFontSize, Color.BLACK, mi.m_subtitle,
                    m_calloutSubtitleFontSize, 0, 0, 0, null);
            m_calloutView = new CalloutView(getContext(), bm);
            m_calloutView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (m_calloutListener != null && m_calloutedAnnotation != null) {
                        m_calloutListener.onCalloutClick(new MarkerMyMarker(m_calloutedAnnotation));
                    }
                }});
        }
        if (m_calloutView != null) {
            // The callout must carry RelativeLayout params, which are read for its size here and
            // reused for its margins below.
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams)m_calloutView.getLayoutParams();
            int w = llp.width;
            int h = llp.height;
            // Negative sizes are MATCH_PARENT or WRAP_CONTENT, so the view is measured with no
            // limit to get real pixel sizes.
            if (w < 0 || h < 0) {
                int spec = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
                m_calloutView.measure(spec, spec);
                if (w < 0) {
                    w = m_calloutView.getMeasuredWidth();
                }
                if (h < 0) {
                    h = m_calloutView.getMeasuredHeight();
                }
            }
            m_calloutedAnnotation = mi;
            m_calloutedAnnotation.deltaZIndex(s_deltaZIndex);
            dropSorted();
            imv.addView(m_calloutView);
            // The callout is centred on (m_calloutX, m_calloutY) in pin-bitmap coordinates, with
            // its bottom edge on that point.
            final float cLeft = mi.m_pinInfo.m_calloutX - w * 0.5f;
            final float cTop = mi.m_pinInfo.m_calloutY - h;
            // If the callout would start left of or above the pin's origin, both callout and pin
            // are pushed right or down by that amount so every margin stays at or above zero.
            final float zeroX = Math.min(cLeft, 0);
            final float zeroY = Math.min(cTop, 0);
            llp.leftMargin = Math.round(cLeft - zeroX);
            llp.topMargin = Math.round(cTop - zeroY);
            m_calloutView.setLayoutParams(llp);
            View imageView = imv.getChildAt(0);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // Example: calloutX 20 and width 200 give cLeft = -80, so the callout's left margin is
            // 0 and the pin image moves 80 px right.
            lp.leftMargin = Math.round(-zeroX);
            lp.topMargin = Math.round(-zeroY);
            imageView.setLayoutParams(lp);
            // The anchor offset grows by the same amount, so the pin's projected point stays where
            // it was on screen.
            imv.m_width2 -= zeroX;
            imv.m_height2 -= zeroY;
            imv.update(getResultingMatrix());
            if (m_calloutListener != null) {
                m_calloutListener.onSelectedMarker(ima);
            }
        }
        // Runs even when no callout view was made, so the raised z-order of a previously selected
        // marker is reset in the stacking.
        redrawAnnotations();
    }

    /**
     * Undoes the selection without redrawing: lowers the z-order, removes the callout, restores
     * the pin's anchor and margins and tells the listener. Returns true only if a marker was
     * selected.
     */
    private boolean deselectAnnotation() {
        boolean ret = false;
        if (m_calloutedAnnotation != null) {
            IMarker ima = new MarkerMyMarker(m_calloutedAnnotation);
            m_calloutedAnnotation.deltaZIndex(-s_deltaZIndex);
            dropSorted();
            MyAnnotationView vo = m_viewsForAnnotations.get(m_calloutedAnnotation);
            if (vo != null) {
                vo.removeView(m_calloutView);
                final Manager.PinInfo pinInfo = m_calloutedAnnotation.m_pinInfo;
                final Bitmap bitmap = pinInfo.m_bitmap;
                final int bw = bitmap.getWidth();
                final int bh = bitmap.getHeight();
                final float bw2 = bw*0.5f;
                final float bh2 = bh*0.5f;
                final float xOffset = pinInfo.m_xOffset;
                final float yOffset = pinInfo.m_yOffset;
                // Same anchor formula as when the view was created in redrawAnnotations, undoing
                // the padding added for the callout.
                vo.m_width2 = bw2-xOffset;
                vo.m_height2 = bh2-yOffset;
                View imageView = vo.getChildAt(0);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                lp.topMargin = 0;
                lp.leftMargin = 0;
                imageView.setLayoutParams(lp);
                vo.update(getResultingMatrix());
            }
            m_calloutedAnnotation = null;
            ret = true;
            if (m_calloutListener != null) {
                m_calloutListener.onDeselectedMarker(ima);
            }
        }
        // Cleared even when nothing was selected, so a callout made without a usable selection is
        // not kept.
        m_calloutView = null;
        return ret;
    }


    /**
     * Redraws only when a selection was actually cleared, so its lowered z-order takes effect.
     */
    private void deselectAnnotationFull() {
        if (deselectAnnotation()) {
            redrawAnnotations();
        }
    }

    /**
     * Tracks up to two pointers (ids 0 and 1) for drag, pinch-zoom and rotate, telling taps and
     * long presses apart from moves; always consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        switch (action) {
            // A new gesture: pointer 0 is tracked and the press can still become a tap or, after
            // the system timeout, a long press.
            case MotionEvent.ACTION_DOWN: {
                float x = ev.getX();
                float y = ev.getY();
                m_pointerPos[0] = new PointF(x, y);
                m_pressPos.set(x, y);
                m_havePressPos = true;
                m_handler.postDelayed(m_longPressRunnable, ViewConfiguration.getLongPressTimeout());
                break;
            }
            // Cancelled gestures reach the commit path below instead of tap handling.
            case MotionEvent.ACTION_CANCEL:
                // no tap: the gesture so far is committed as a drag would be
                m_havePressPos = false;
                // falls through
            case MotionEvent.ACTION_UP: {
                // Lifting always stops a pending long press.
                m_handler.removeCallbacks(m_longPressRunnable);
                // Still a tap: hit-test markers, then report the world point to the short-click
                // listener.
                if (m_havePressPos) {
                    ensureAnnotationsSorted();
                    final float scale = getResources().getDisplayMetrics().density;
                    final float minSizeDp = 25;
                    final float minSize = minSizeDp*scale;
                    int i;
                    RectF ar = new RectF();
                    int n = m_annotations.size();
                    // Walks from the end of the sorted list, i.e. from the topmost drawn marker,
                    // so overlapping pins pick the one shown on top.
                    for (i = n-1; i >= 0; --i) {
                        Marker mi = m_annotations.get(i);
                        MyAnnotationView imv = m_viewsForAnnotations.get(mi);
                        if (null != imv && imv.getVisibility() == View.VISIBLE) {
                            GetAnnotationRect(mi, imv, ar);
                            // Negative insets grow small pin rectangles to at least 25 dp per
                            // side; a 40 px wide pin with a 50 px minimum is inset by -5 and
                            // becomes 50 px wide.
                            ar.inset(Math.min((ar.width() - minSize)*0.5f, 0), Math.min((ar.height() - minSize)*0.5f, 0));
                            if (ar.contains(m_pressPos.x, m_pressPos.y)) {
                                makeCalloutedAnnotation(mi, imv);
                                break;
                            }
                        }
                    }
                    // i only reaches -1 when no marker was hit, so a tap on empty map clears the
                    // selection.
                    if (i == -1) {
                        deselectAnnotationFull();
                    }
                    // The short click is reported whether or not a marker was hit.
                    if (m_onShortClickListener != null) {
                        Mathe.MapPoint wp = new Mathe.MapPoint(0);
                        boolean ret = screen2World(m_pressPos, wp, null);
                        if (ret) {
                            m_onShortClickListener.onShortClick(wp);
                        }
                    }
                }
                else {
                    // The drag or pinch ends here: the transform is committed and the map bounds
                    // applied.
                    recalc(true);
                }
                // Both pointers are dropped so the next gesture starts fresh.
                m_pointerPos[0] = null;
                m_pointerPos[1] = null;
                break;
            }
            // Updates the tracked pointers and rebuilds the gesture matrices, leaving the
            // committed camera untouched until the gesture ends.
            case MotionEvent.ACTION_MOVE: {
                // While still a possible tap, small moves of pointer 0 are ignored; once the
                // Mathe.Dist2 value to the press point exceeds 50, tap and long press are
                // cancelled and the move counts as a drag.
                if (m_havePressPos) {
                    Assert.assertEquals(ev.getPointerCount(), 1);
                    if (ev.getPointerId(0) != 0) {
                        break;
                    }
                    m_pointerPos[0].set(ev.getX(0), ev.getY(0));
                    final float d2 = Mathe.Dist2(m_pointerPos[0], m_pressPos);
                    // The threshold is applied to the Mathe.Dist2 value, not to a distance in
                    // pixels.
                    if (d2 > 50) {
                        m_handler.removeCallbacks(m_longPressRunnable);
                        m_havePressPos = false;
                    } else {
                        break;
                    }
                }
                final int numPointers = ev.getPointerCount();
                boolean needUpdate = false;
                PointF oldCenter = new PointF();
                final boolean haveOldCenter = calcMoveCenter(oldCenter);
                // Pointer ids, not indices, are the keys into m_pointerPos; ids of 2 and above and
                // untracked ids are skipped.
                for (int i = 0; i < numPointers; ++i) {
                    int index = ev.getPointerId(i);
                    if (index < 2 && m_pointerPos[index] != null) {
                        m_pointerPos[index].set(ev.getX(i), ev.getY(i));
                        needUpdate = true;
                    }
                }
                if (!needUpdate) {
                    break;
                }
                // Panning follows the centroid shift, so a two-finger gesture also drags the map
                // as the fingers move together.
                if (haveOldCenter) {
                    PointF center = new PointF();
                    calcMoveCenter(center);
                    float dx = center.x - oldCenter.x;
                    float dy = center.y - oldCenter.y;
                    m_translation.offset(dx, dy);
                }
                // With one pointer left, dist is -1 and the angle is the sentinel, so the last
                // scale and angle stay and the pinch result holds during the rest of the drag.
                float dist = calcDist();
                if (dist >= s_minDist) {
                    m_lastScale = dist/m_distOrigin;
                }
                final double angle = calcAngle();
                // Both the current angle and the angle at pinch start must be real values, not the
                // -10 sentinel.
                if (angle >= -5 && m_angleOrigin >= -5) {
                    m_lastAngle = DeltaAngle_(angle, m_angleOrigin);
                }
                // Rebuilt from the snapshot on each move, so scale and rotation are always
                // measured from the pinch start rather than piling up per event.
                m_rotScale.set(m_savedRotScale);
                m_rotScale.postScale(m_lastScale, m_lastScale, m_scaleOrigin.x, m_scaleOrigin.y);
                m_rotScale.postRotate((float)Math.toDegrees(m_lastAngle), m_scaleOrigin.x, m_scaleOrigin.y);
                updateAll();
                // Moving the map by hand ends user tracking; the listener hears of it only on the
                // first change.
                setUserTrackingMode(0);
                break;
            }
            // A second pointer cancels the tap and starts a pinch measured from this moment.
            case MotionEvent.ACTION_POINTER_DOWN: {
                m_handler.removeCallbacks(m_longPressRunnable);
                m_havePressPos = false;
                int actionIndex = ev.getActionIndex();
                // Only the first two pointers are tracked; more fingers are ignored.
                if (actionIndex >= 2) {
                    break;
                }
                m_pointerPos[actionIndex] = new PointF(ev.getX(actionIndex), ev.getY(actionIndex));
                // Saves the current pinch so the new pinch builds on it, with the pivot at the
                // pointers' centroid.
                m_savedRotScale.set(m_rotScale);
                calcMoveCenter(m_scaleOrigin);
                m_distOrigin = calcDist();
                m_angleOrigin = calcAngle();
                m_lastAngle = 0;
                m_lastScale = 1;
                // Raised to s_minDist so the scale ratio on the next moves cannot blow up when the
                // fingers start very close.
                m_distOrigin = Math.max(m_distOrigin, s_minDist);
                break;
            }
            // The remaining pointer keeps panning; the pinch values computed so far stay in
            // m_rotScale.
            case MotionEvent.ACTION_POINTER_UP: {
                int actionIndex = ev.getActionIndex();
                if (actionIndex >= 2) {
                    break;
                }
                m_pointerPos[actionIndex] = null;
                break;
            }
        }
        // Consuming every event keeps the whole gesture delivered to this view.
        return  true;
    }

    /**
     * Latest user heading in degrees and user position as a map point; the position stays null
     * until the first onUserLocation call.
     */
    private float m_bearing;
    private Mathe.MapPoint m_userLocation;
    /**
     * In tracking modes, animates the centre to the user position at the current scale; mode 2
     * also sets the rotation to the negated bearing, so bearing 90 gives -π/2. Mode 0 and an
     * unknown position do nothing.
     */
    private void applyUserLocation() {
        if (m_userLocation == null) {
            return;
        }
        double newRotation = m_rotation;
        switch (m_userTrackingMode) {
            // Mode 2 runs on into mode 1, so the rotation change also recenters.
            case 2:
                newRotation = -Math.toRadians(m_bearing);
                // falls through: follow with heading also recenters
            case 1:
                setAnimation(m_userLocation.x, m_userLocation.y, m_scale, newRotation);
                break;
        }
    }

    final int getUserTrackingMode() {
        return m_userTrackingMode;
    }

    /**
     * Equal modes do nothing and notify no one; a new mode is applied at once with the last known
     * user position.
     */
    final void setUserTrackingMode(int mode) {
        if (m_userTrackingMode == mode) {
            return;
        }
        m_userTrackingMode = mode;
        applyUserLocation();
        if (m_onChangedUserTrackingModeListener != null) {
            m_onChangedUserTrackingModeListener.onChangedUserTrackingMode(m_userTrackingMode);
        }
    }

    /**
     * Each location update stores the heading and re-applies tracking, starting a new animation in
     * modes 1 and 2.
     */
    final void onUserLocation(Manager.Location location, float bearing) {
        m_bearing = bearing;
        if (null == m_userLocation) {
            m_userLocation = new Mathe.MapPoint(0);
        }
        m_userLocation.set(location.m_coord3D.m_coordinate);
        applyUserLocation();
    }

    final void addEval() {
        Utils.AddEval_(this);
    }
}
