/*
 * Geometry shared by the map. It converts between latitude/longitude and Web-Mercator metres, and
 * between zoom level and screen scale. It also provides map rects that can be empty and a
 * double-precision affine matrix with helpers to and from Android's Matrix. PrepareMatrix builds
 * the map-to-view matrix from a view size, centre, scale and turn, and MatrixInterpolator animates
 * from identity to a target Matrix. Several methods write into an out argument instead of
 * allocating.
 */
package com.torreza.pc_indoormapoverlaylib;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Map geometry. A MapPoint is a Web-Mercator point in metres, with y growing southward like a
 * view's y: x = R*lon, y = -R*ln(tan(pi/4 + lat/2)), lon and lat in radians.
 */
public final class Mathe
{
    /**
     * Earth's equatorial radius in metres, the sphere of Web-Mercator; 2*pi*s_R, about 40075017 m,
     * is the world width in map units.
     */
    private static final double s_R = 6378137;

    private Mathe()
    {
    }

    public static class MapPoint
    {
        public double x;
        public double y;

        public MapPoint(double v)
        {
            x = v;
            y = v;
        }

        public MapPoint(double x, double y)
        {
            this.x = x;
            this.y = y;
        }

        public MapPoint(PointF p)
        {
            x = p.x;
            y = p.y;
        }

        public void set(MapPoint p)
        {
            x = p.x;
            y = p.y;
        }

        public void set(double x, double y)
        {
            this.x = x;
            this.y = y;
        }
    }

    public static class IndoorLatLng
    {
        public final double latitude;
        public final double longitude;

        public IndoorLatLng(double latitude, double longitude)
        {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static IndoorLatLng LatLngFromMapPoint(MapPoint p)
    {
        double lon = p.x / s_R;
        // Inverse of MapPointFromLatLng: y 0 gives latitude 0, and x = s_R*pi/2 gives longitude
        // 90.
        double lat = 2 * Math.atan(Math.exp(-p.y / s_R)) - Math.PI / 2;
        return new IndoorLatLng(Math.toDegrees(lat), Math.toDegrees(lon));
    }

    public static void MapPointFromLatLng(IndoorLatLng ll, MapPoint out)
    {
        double lat = Math.toRadians(ll.latitude);
        // Latitude 0 gives tan(pi/4) = 1 and so y 0. Northern latitudes give a positive log and so
        // a negative y, which is up on screen. Towards the poles y grows without bound.
        out.set(s_R * Math.toRadians(ll.longitude), -s_R * Math.log(Math.tan(Math.PI / 4 + lat / 2)));
    }

    /**
     * Screen pixels per map metre: 256 dp tiles, a world 2^zoom tiles wide at the equator.
     */
    public static double Zoom2Scale_(double zoom, float density)
    {
        // Zoom 0 at density 1 gives 256 / 40075017, about 6.4e-6 pixels per metre. Each zoom step
        // doubles this, so zoom 20 gives about 6.7.
        return density * 256 * Math.pow(2, zoom) / (2 * Math.PI * s_R);
    }

    public static double Scale2Zoom_(double scale, float density)
    {
        // Inverse of Zoom2Scale_: the base-2 log of scale over the zoom-0 scale, so a scale of 6.7
        // at density 1 gives about 20.
        return Math.log(scale * 2 * Math.PI * s_R / (density * 256)) / Math.log(2);
    }

    /**
     * An axis-aligned rect; a negative size marks it empty.
     */
    public static class MapRect
    {
        public double x;
        public double y;
        /**
         * A new MapRect starts empty, so the first union or include simply copies the other rect
         * in.
         */
        public double w = -1;
        public double h = -1;

        public MapRect()
        {
        }

        public MapRect(double x, double y, double w, double h)
        {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        public void set(MapRect r)
        {
            x = r.x;
            y = r.y;
            w = r.w;
            h = r.h;
        }

        public boolean isEmpty()
        {
            return w < 0 || h < 0;
        }

        public void include(MapPoint p)
        {
            // A point is a rect of size 0, which does not count as empty, so including one point
            // into an empty rect gives that point with zero size.
            union(new MapRect(p.x, p.y, 0, 0));
        }

        public void union(MapRect r)
        {
            if (r.isEmpty())
                return;
            if (isEmpty())
            {
                set(r);
                return;
            }
            // The far edges are taken before x and y move, since they depend on the old values;
            // (0,0,2,2) with (1,1,3,3) gives (0,0,4,4).
            double x2 = Math.max(x + w, r.x + r.w);
            double y2 = Math.max(y + h, r.y + r.h);
            x = Math.min(x, r.x);
            y = Math.min(y, r.y);
            w = x2 - x;
            h = y2 - y;
        }

        public void getCenter(MapPoint out)
        {
            out.set(x + w * 0.5, y + h * 0.5);
        }

        public double getDiagonal()
        {
            return Math.sqrt(w * w + h * h);
        }
    }

    /**
     * A 2-D affine matrix: x' = a*x + b*y + tx, y' = c*x + d*y + ty.
     */
    public static class MyMatrix
    {
        double a, b, c, d, tx, ty;

        public MyMatrix(double v)
        {
            // MyMatrix(0) is all zeros, not identity; the Make methods start from it and set only
            // the entries they need.
            a = b = c = d = tx = ty = v;
        }

        public MyMatrix(Matrix m)
        {
            float[] v = new float[9];
            m.getValues(v);
            // Only the affine entries are read; the perspective row is dropped.
            a = v[Matrix.MSCALE_X];
            b = v[Matrix.MSKEW_X];
            tx = v[Matrix.MTRANS_X];
            c = v[Matrix.MSKEW_Y];
            d = v[Matrix.MSCALE_Y];
            ty = v[Matrix.MTRANS_Y];
        }

        public static MyMatrix MakeScale(double s)
        {
            MyMatrix m = new MyMatrix(0);
            m.a = s;
            m.d = s;
            return m;
        }

        /**
         * Positive radians turn clockwise on screen (y down), as Matrix.postRotate does.
         */
        public static MyMatrix MakeRotation(double r)
        {
            MyMatrix m = new MyMatrix(0);
            m.a = Math.cos(r);
            m.b = -Math.sin(r);
            m.c = Math.sin(r);
            m.d = m.a;
            return m;
        }

        /**
         * ret = this*rhs, rhs applied first; ret may be this or rhs.
         */
        public void multiply(MyMatrix rhs, MyMatrix ret)
        {
            // every argument is worked out before ret changes
            ret.set(a * rhs.a + b * rhs.c, a * rhs.b + b * rhs.d, c * rhs.a + d * rhs.c, c * rhs.b + d * rhs.d,
                    a * rhs.tx + b * rhs.ty + tx, c * rhs.tx + d * rhs.ty + ty);
        }

        private void set(double na, double nb, double nc, double nd, double ntx, double nty)
        {
            a = na;
            b = nb;
            c = nc;
            d = nd;
            tx = ntx;
            ty = nty;
        }

        public boolean invert(MyMatrix ret)
        {
            // A zero determinant means the matrix flattens the plane and has no inverse; ret is
            // then left as it was.
            double det = a * d - b * c;
            if (det == 0)
                return false;
            double na = d / det;
            double nb = -b / det;
            double nc = -c / det;
            double nd = a / det;
            // All inputs are read before ret.set, so ret may be this. The new translation is minus
            // the inverse linear part applied to the old one.
            ret.set(na, nb, nc, nd, -(na * tx + nb * ty), -(nc * tx + nd * ty));
            return true;
        }

        public MapPoint transform(MapPoint p)
        {
            return new MapPoint(a * p.x + b * p.y + tx, c * p.x + d * p.y + ty);
        }

        public void transformF(MapPoint p, PointF out)
        {
            out.set((float)(a * p.x + b * p.y + tx), (float)(c * p.x + d * p.y + ty));
        }

        public double getScale()
        {
            // Length of the mapped x axis, which equals the scale whenever there is no shear,
            // whatever the rotation.
            return Math.sqrt(a * a + c * c);
        }

        public double getRotation()
        {
            // Angle of the mapped x axis, in (-pi, pi]; for MakeRotation(r) it returns r when r
            // lies in that range.
            return Math.atan2(c, a);
        }
    }

    /**
     * Map to view pixels: screen = scale*rotation*(p - center) + (w/2, h/2).
     */
    public static MyMatrix PrepareMatrix(int w, int h, MapPoint center, double scale, double rotation)
    {
        MyMatrix m = new MyMatrix(0);
        MyMatrix.MakeScale(scale).multiply(MyMatrix.MakeRotation(rotation), m);
        // The translation puts centre at the view's middle. With w 800, h 600, centre (100, 50),
        // scale 2 and no turn, tx and ty are both 200, and the centre lands on (400, 300).
        m.tx = w * 0.5 - (m.a * center.x + m.b * center.y);
        m.ty = h * 0.5 - (m.c * center.x + m.d * center.y);
        return m;
    }

    /**
     * One shared instance: callers must not modify it, or every user sees the change.
     */
    public static final Matrix IdentityMatrix = new Matrix();

    public static void Split(Matrix m, Matrix linear, PointF translation)
    {
        float[] v = new float[9];
        m.getValues(v);
        translation.set(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
        // Zeroing the translation leaves only the turn and scale in linear.
        v[Matrix.MTRANS_X] = 0;
        v[Matrix.MTRANS_Y] = 0;
        linear.setValues(v);
    }

    public static void Transform(Matrix m, PointF in, PointF out)
    {
        float[] pts = {in.x, in.y};
        m.mapPoints(pts);
        out.set(pts[0], pts[1]);
    }

    public static void Sub(PointF a, PointF b, PointF out)
    {
        out.set(a.x - b.x, a.y - b.y);
    }

    public static void Set(MyMatrix m, Matrix out)
    {
        // Row-major order like Matrix.getValues, with the perspective row fixed at 0, 0, 1.
        out.setValues(new float[] {(float)m.a, (float)m.b, (float)m.tx, (float)m.c, (float)m.d, (float)m.ty, 0, 0, 1});
    }

    public static double Clamp(double v, double min, double max)
    {
        // If min exceeds max, the result is min.
        return Math.max(min, Math.min(max, v));
    }

    /**
     * angle + 2*pi*k, the one closest to origin.
     */
    public static double NearestAngle(double angle, double origin)
    {
        // For example, angle 3*pi/2 with origin 0: (angle - origin)/(2*pi) is 0.75, which rounds
        // to 1, giving -pi/2.
        return angle - 2 * Math.PI * Math.round((angle - origin) / (2 * Math.PI));
    }

    public static float Dist2(PointF p1, PointF p2)
    {
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
        return dx * dx + dy * dy;
    }

    /**
     * Goes from identity at 0 to exactly the target at 1, turning, scaling and moving evenly.
     */
    static class MatrixInterpolator
    {
        /**
         * The exact target, returned unchanged at the end.
         */
        private final Matrix m_target = new Matrix();
        private double m_scale;
        private double m_rotation;
        private final PointF m_translation = new PointF();

        void setMatrix(Matrix target)
        {
            // Only scale, turn and shift are kept for the in-between frames, so any shear in the
            // target is lost there; this is why get copies m_target whole once p reaches 1.
            m_target.set(target);
            Matrix linear = new Matrix();
            Split(target, linear, m_translation);
            MyMatrix m = new MyMatrix(linear);
            m_scale = m.getScale();
            m_rotation = m.getRotation();
        }

        void get(float p, Matrix out)
        {
            if (p >= 1)
            {
                out.set(m_target);
                return;
            }
            MyMatrix m = new MyMatrix(0);
            // Scale grows geometrically and the turn linearly: scale 4 and turn pi/2 at p 0.5 give
            // scale 2 and turn pi/4, and p 0 gives identity.
            MyMatrix.MakeScale(Math.pow(m_scale, p)).multiply(MyMatrix.MakeRotation(m_rotation * p), m);
            m.tx = m_translation.x * p;
            m.ty = m_translation.y * p;
            Set(m, out);
        }
    }
}
