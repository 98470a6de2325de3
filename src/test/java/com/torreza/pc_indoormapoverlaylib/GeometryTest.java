/*
 * Checks the library's geometry against hand-worked values under Robolectric native graphics. It
 * covers MyMatrix products done in place and against android.graphics.Matrix, inversion and the
 * camera matrix. It also covers the lat/lng projection with zoom-scale round trips and angle
 * wrapping, MapRect growth and emptiness, Utils.OptString, and the sizes and backgrounds of text
 * bitmaps. Each test builds its own inputs.
 */
package com.torreza.pc_indoormapoverlaylib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules under the camera, the gestures and the labels: matrices, projection, rects, text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeometryTest
{
    /**
     * Compares two matrices only by where they send one point, (3, -4), within 1e-5, so matrices
     * stored differently but mapping the same way pass.
     */
    private static void assertSameMapping(Mathe.MyMatrix expected, Mathe.MyMatrix actual)
    {
        Mathe.MapPoint p = new Mathe.MapPoint(3, -4);
        assertEquals(expected.transform(p).x, actual.transform(p).x, 1e-5);
        assertEquals(expected.transform(p).y, actual.transform(p).y, 1e-5);
    }

    @Test
    public void matricesMultiplyInPlaceAndTurnLikeAndroid()
    {
        Mathe.MyMatrix rotation = Mathe.MyMatrix.MakeRotation(0.5);
        Mathe.MyMatrix product = new Mathe.MyMatrix(0);
        // The same product is formed three ways: into a fresh matrix, into the left operand and
        // into the right one. So multiply must read both inputs fully before writing its result.
        Mathe.MyMatrix.MakeScale(2).multiply(rotation, product);
        Mathe.MyMatrix left = Mathe.MyMatrix.MakeScale(2);
        left.multiply(rotation, left);
        assertSameMapping(product, left);
        Mathe.MyMatrix right = Mathe.MyMatrix.MakeRotation(0.5);
        Mathe.MyMatrix.MakeScale(2).multiply(right, right);
        assertSameMapping(product, right);

        // Android's postRotate followed by postScale must map points exactly as
        // MakeScale(2).multiply(rotation) does.
        Matrix android = new Matrix();
        android.postRotate((float)Math.toDegrees(0.5));
        android.postScale(2, 2);
        assertSameMapping(product, new Mathe.MyMatrix(android));
        // The scale of 2 and the rotation of 0.5 radians must come back out of the product
        // unchanged.
        assertEquals(2, product.getScale(), 1e-12);
        assertEquals(0.5, product.getRotation(), 1e-12);

        Mathe.MyMatrix inverse = new Mathe.MyMatrix(0);
        assertTrue(product.invert(inverse));
        // Multiplying the inverse by the product must map like the identity, MakeScale(1).
        inverse.multiply(product, inverse);
        assertSameMapping(Mathe.MyMatrix.MakeScale(1), inverse);
        // invert reports failure through its return value, not by throwing.
        assertFalse(new Mathe.MyMatrix(1).invert(inverse));

        // the view point that a map point takes, with the camera's centre in the view's middle
        PointF s = new PointF();
        // (11, 20) lies one unit east of the centre. Scale 2 makes that offset (2, 0), the quarter
        // turn makes it (0, 2), and adding the view's middle (100, 50) gives (100, 52).
        Mathe.PrepareMatrix(200, 100, new Mathe.MapPoint(10, 20), 2, Math.PI / 2).transformF(new Mathe.MapPoint(11, 20), s);
        assertEquals(100, s.x, 1e-4);
        assertEquals(52, s.y, 1e-4);
    }

    @Test
    public void projectionZoomAndAnglesInvert()
    {
        Mathe.MapPoint p = new Mathe.MapPoint(0);
        Mathe.MapPointFromLatLng(new Mathe.IndoorLatLng(48.85, 2.35), p);
        assertTrue(p.y < 0); // north is up
        Mathe.IndoorLatLng back = Mathe.LatLngFromMapPoint(p);
        assertEquals(48.85, back.latitude, 1e-9);
        assertEquals(2.35, back.longitude, 1e-9);
        // At zoom 0 with factor 1, the scale times the equator's length (2π times 6378137 m,
        // Earth's equatorial radius) comes to 256.
        assertEquals(256, Mathe.Zoom2Scale_(0, 1) * 2 * Math.PI * 6378137, 1e-9);
        // Scale2Zoom_ undoes Zoom2Scale_ when given the same second argument, here zoom 20 with 2.
        assertEquals(20, Mathe.Scale2Zoom_(Mathe.Zoom2Scale_(20, 2), 2), 1e-9);
        // 350° comes back as -10°, the same direction but within a half turn of 10°.
        assertEquals(Math.toRadians(-10), Mathe.NearestAngle(Math.toRadians(350), Math.toRadians(10)), 1e-9);
        // -10° minus 370° is -380°, which wraps by a full turn to -20°.
        assertEquals(Math.toRadians(-20), IndoorMap.DeltaAngle_(Math.toRadians(-10), Math.toRadians(370)), 1e-9);
    }

    @Test
    public void rectsGrowAndIgnoreEmpty()
    {
        Mathe.MapRect r = new Mathe.MapRect();
        // A union with an empty rect changes nothing, both before any point is added and after.
        r.union(new Mathe.MapRect());
        assertTrue(r.isEmpty());
        r.include(new Mathe.MapPoint(1, 2));
        assertFalse(r.isEmpty());
        // The point (1, 2) joined with the 1 by 1 rect at (3, -1) spans x from 1 to 4 and y from
        // -1 to 2, which gives 1, -1, 3, 3.
        r.union(new Mathe.MapRect(3, -1, 1, 1));
        r.union(new Mathe.MapRect());
        assertEquals("1.0 -1.0 3.0 3.0", r.x + " " + r.y + " " + r.w + " " + r.h);
        Mathe.MapPoint c = new Mathe.MapPoint(0);
        // The centre's x is 1 + 3/2 = 2.5, and the diagonal of a 3 by 3 rect is √18.
        r.getCenter(c);
        assertEquals(2.5, c.x, 0);
        assertEquals(Math.sqrt(18), r.getDiagonal(), 1e-12);
    }

    @Test
    public void optStringTreatsNullAsEmpty() throws Exception
    {
        JSONObject obj = new JSONObject("{\"NAME\":null,\"SUITE\":\"E1\"}");
        assertEquals("", Utils.OptString(obj, "NAME"));
        assertEquals("", Utils.OptString(obj, "CATEGORY"));
        assertEquals("E1", Utils.OptString(obj, "SUITE"));
    }

    @Test
    public void textBitmapsFitTheirLinesAndPaddings()
    {
        Bitmap title = Utils.CreateBitmapForText("Cafe", 20, Color.BLACK, null, 10, 0, 0, 0, null);
        // A null subtitle and an empty one both give the title-only height.
        assertEquals(title.getHeight(), Utils.CreateBitmapForText("Cafe", 20, Color.BLACK, "", 10, 0, 0, 0, null).getHeight());
        Bitmap both = Utils.CreateBitmapForText("Cafe", 20, Color.BLACK, "restaurant bar", 10, 0, 0, 0, null);
        // The size-10 subtitle adds more than 5 to the height, and because it is wider than the
        // title it widens the bitmap too.
        assertTrue(both.getHeight() > title.getHeight() + 5);
        assertTrue(both.getWidth() > title.getWidth());
        // A background of 0 leaves the corner pixel transparent.
        assertEquals(0, Color.alpha(title.getPixel(0, 0)));
        Bitmap padded = Utils.CreateBitmapForText("Cafe", 20, Color.BLACK, null, 10, Color.WHITE, 5, 3, null);
        // Paddings apply on both sides: 2 × 5 extra width and 2 × 3 extra height.
        assertEquals(title.getWidth() + 10, padded.getWidth());
        assertEquals(title.getHeight() + 6, padded.getHeight());
        assertEquals(Color.WHITE, padded.getPixel(0, 0));
    }
}
