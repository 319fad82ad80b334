import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class lib3D {
    public PVector ptWorldOrigin = new PVector(0.0f, 0.0f, 0.0f);

    private PGraphics pCanvas = null;          // must be set to the PGraphics object that you're drawing into
    private float fModelTolerance = 0.001f;    // used to allow points or angles to be equal if they are within a few units

    // a plane in the form Ax + By + Cz + D = 0
    public class Plane3D {
        /**
         * The defaults are the plane z = 0. iAxis starts at 0, which drawOutline treats like z.
         */
        public float A = 0.0f;
        public float B = 0.0f;
        public float C = +1.0f;
        public float D = 0.0f;
        public int iAxis = 0;       // dominant normal component: 2 = x, 3 = y, 1 = z
        public Plane3D() {}
        /**
         * The coefficients are kept as given, not normalised; only the axis is derived.
         */
        public Plane3D(float _A, float _B, float _C, float _D) { 
            set(_A, _B, _C, _D, 0); 
            deriveAxis(); 
        }
        public void set(Plane3D copy) { 
            A = copy.A; 
            B = copy.B; 
            C = copy.C; 
            D = copy.D; 
            iAxis = copy.iAxis; 
        }
        /**
         * iAxis is taken as given and not checked against A, B, C.
         */
        public void set(float _A, float _B, float _C, float _D, int axis) { 
            A = _A; 
            B = _B; 
            C = _C; 
            D = _D; 
            iAxis = axis;    
        }

        // used by other functions to ensure the Plane3D is correctly normalised
        private void normalise() {
            // Only A, B, C are scaled, so D must be recomputed afterwards. A zero-length normal is
            // left as it is.
            float len = (A * A) + (B * B) + (C * C);
            if (len > 0.0f) {
                len = (float) PApplet.sqrt(len);
                A /= len;
                B /= len;
                C /= len;
            }
        }

        // which axis is the plane normal closest to?
        private void deriveAxis() {
            float fParallelity = PApplet.abs(A);
            // Strict comparisons mean ties keep the earlier axis: x over y, y over z. All-zero
            // coefficients give x.
            iAxis = 2;

            if (PApplet.abs(B) > fParallelity) {
                fParallelity = PApplet.abs(B);
                iAxis = 3;
            }
            if (PApplet.abs(C) > fParallelity) {
                iAxis = 1;
            }
        }

        // the plane equation of 3 points
        public boolean equation(PVector p1, PVector p2, PVector p3) {
            if ((p1 == null) || (p2 == null) || (p3 == null)) {
                return (false);
            }
            // work out the quality of the triangle
            float d1 = p1.dist(p2);
            float d2 = p3.dist(p2);
            float d3 = p1.dist(p3);

            // d4 is the dot product of p1->p2 and p1->p3, so v is the cosine of the angle at p1.
            float d4 = ((p2.x - p1.x) * (p3.x - p1.x)) +
                    ((p2.y - p1.y) * (p3.y - p1.y)) +
                    ((p2.z - p1.z) * (p3.z - p1.z));

            // When d1 * d3 is 0.0001 or less, the cosine falls back to 0, a right angle.
            float v = safeDivide(d4, (d1 * d3));

            float angle = PApplet.PI;
            if (v >= +1.0f)
                angle = 0.0f;
            else if (v <= -1.0f) {
                angle = PApplet.PI;
            } else
                angle = (float) PApplet.acos(v);

            float dist = 0.0f;
            if (angle > (PApplet.PI / 2.0f))
                dist = d1;
            else {
                if (d1 > d3)
                    dist = d2;
                else // distance to hypotenuse
                    dist = (float) (d1 * PApplet.sin(angle));
            }

            // A triangle whose measured height is under fModelTolerance, or whose p1-p2 and p2-p3
            // sides are both under 1e-4, is treated as flat.
            if ((dist < fModelTolerance) || ((d1 < 1e-4f) && (d2 < 1e-4f))) // the points are co-linear
            {
                // flattended triangles cannot reliably generate equations
                B = 0.0f;
                A = B;
                C = 1.0f;
                // The fallback leaves A = B = 0, C = 1, D = p2.z and the z axis. The false result
                // is what tells callers no real plane was found.
                D = p2.z;
                iAxis = 1;
                return (false);
            }

            // General Equation is Ax + By + Cz + D = 0;
            A = (p1.y * (p2.z - p3.z)) + (p2.y * (p3.z - p1.z)) + (p3.y * (p1.z - p2.z));
            // With the A line above, this is (p2 - p1) x (p3 - p1). For p1 (0,0,0), p2 (1,0,0), p3
            // (0,1,0) it gives A 0, B 0, C 1, and then D 0.
            B = (p1.z * (p2.x - p3.x)) + (p2.z * (p3.x - p1.x)) + (p3.z * (p1.x - p2.x));
            C = (p1.x * (p2.y - p3.y)) + (p2.x * (p3.y - p1.y)) + (p3.x * (p1.y - p2.y));

            // Normalise runs before D is computed so that D matches the unit normal. Swapping the
            // order would leave D scaled by the raw cross-product length.
            normalise(); 
            //need to calculate the new D now
            D = -(A * p1.x + B * p1.y + C * p1.z);

            deriveAxis();
            return (true);
        }

        // gets a plane :) from a start point and an end point
        // e.g. from cursor position to origin will give a plane
        // at origin, perpendicular to the projection line
        public boolean equationFromNormal(PVector origin, PVector pNormalEnd) {
            if ((origin == null) || (pNormalEnd == null)) {
                return (false);
            }
            A = pNormalEnd.x - origin.x;
            B = pNormalEnd.y - origin.y;
            C = pNormalEnd.z - origin.z;
            normalise();
            // If origin and pNormalEnd coincide, all four coefficients end up 0, deriveAxis picks
            // x, and true is still returned.
            D = -(A * origin.x + B * origin.y + C * origin.z);
            deriveAxis();
            return (true);
        }

        // similar to the last function, except the normal is given as a vector
        // and is used as it is
        public boolean equationFromNormalVector(PVector vert, PVector normal) {
            if ((normal == null) || (vert == null)) {
                return (false);
            }
            // The normal is stored unscaled, so isSameSide and isCoPlanar measure against
            // fModelTolerance in units multiplied by its length. getDistanceTo divides that length
            // back out.
            A = normal.x;
            B = normal.y;
            C = normal.z;
            D = -(A * vert.x + B * vert.y + C * vert.z);
            deriveAxis();
            return (true);
        }

        // returns the plane's normal (A, B, C), reusing result when given
        public PVector getAsNormal(PVector result) {
            if (result == null) result = new PVector(A, B, C);
            else result.set(A, B, C);
            return (result);
        }

        // used to test if either of the points are on the plane or on the same
        // side of it.
        public boolean isSameSide(PVector ptTest1, PVector ptTest2) {
            float t1 = (A * ptTest1.x) + (B * ptTest1.y) + (C * ptTest1.z) + D;
            float t2 = (A * ptTest2.x) + (B * ptTest2.y) + (C * ptTest2.z) + D;
            // The tolerance applies to the product of two signed values, so points on or just off
            // the plane count as same side. For example, t1 0.02 and t2 -0.02 give -0.0004, which
            // is accepted.
            return (t1 * t2 > -fModelTolerance);
        }

        // is a point on the plane, within the model tolerance?
        public boolean isCoPlanar(PVector ptCoPlanar) {
            float fPrecision = (A * ptCoPlanar.x) + (B * ptCoPlanar.y) + (C * ptCoPlanar.z) + D;
            // The signed value is a true distance only when (A, B, C) has unit length.
            return veryClose(fPrecision, 0.0f, fModelTolerance);
        }

        // figure out the perpendicular distance between our plane and a point
        public float getDistanceTo(PVector ptOverPlane) {
            float val = (A * ptOverPlane.x) + (B * ptOverPlane.y) + (C * ptOverPlane.z) + D;
            float div = (float) PApplet.sqrt((A * A) + (B * B) + (C * C));
            // A normal shorter than 0.0001 makes the distance 0.
            val = safeDivide(val, div);
            return ((float) PApplet.abs(val));
        }

        // work out where the line through Start and End passes through the plane
        public void intersect(PVector Start, PVector End, PVector Point) {
            float numerator = -(A * Start.x) - (B * Start.y) - (C * Start.z) - D;
            float denominator = (A * End.x) - (A * Start.x) + ((B * End.y) - (B * Start.y)) + ((C * End.z) - (C * Start.z));
            // fRatio is 0 at Start and 1 at End and is not clamped, so the point may lie outside
            // the segment. A line parallel to the plane yields ratio 0, which returns Start.
            // Example: plane z = 0, Start z 2, End z -2 gives -2 / -4 = 0.5, the midpoint.
            float fRatio = safeDivide(numerator, denominator);
            Point.x = fRatio * (End.x - Start.x) + Start.x;
            Point.y = fRatio * (End.y - Start.y) + Start.y;
            Point.z = fRatio * (End.z - Start.z) + Start.z;
        }

        // mirrors a point through the plane
        public boolean reflect(PVector IncidentRay, PVector ReflectedRay) {
            float numerator = -(A * IncidentRay.x) - (B * IncidentRay.y) - (C * IncidentRay.z) - D;
            float denominator = (A * A) + (B * B) + (C * C);
            // Adding twice the normal times fRatio lands on the mirror image. Example: plane z = 0
            // and point (0,0,3) give ratio -3, so reflected z = 2 * -3 + 3 = -3. A zero normal
            // gives back the incident point.
            float fRatio = safeDivide(numerator, denominator);
            ReflectedRay.x = ((2.0f * A) * fRatio) + IncidentRay.x;
            ReflectedRay.y = ((2.0f * B) * fRatio) + IncidentRay.y;
            ReflectedRay.z = ((2.0f * C) * fRatio) + IncidentRay.z;
            return (true);
        }

        // is the winding of the three points clockwise relative to the plane normal?
        public boolean clockwiseWinding(PVector p1, PVector p2, PVector p3) {
            float t1 = (p2.y - p1.y) * (p3.z - p1.z) - (p3.y - p1.y) * (p2.z - p1.z);
            float t2 = (p2.z - p1.z) * (p3.x - p1.x) - (p3.z - p1.z) * (p2.x - p1.x);
            float t3 = (p2.x - p1.x) * (p3.y - p1.y) - (p3.x - p1.x) * (p2.y - p1.y);
            // t1..t3 form (p2 - p1) x (p3 - p1). A zero dot product, as for collinear points,
            // counts as clockwise.
            if ((t1 * A + t2 * B + t3 * C) < 0) return (false);
            else return (true);
        }

        public boolean insideTriangle(PVector Point, PVector p1, PVector p2, PVector p3) {
            // all three windings must agree
            boolean side1 = clockwiseWinding(p1, p2, Point);
            boolean side2 = clockwiseWinding(p2, p3, Point);
            boolean side3 = clockwiseWinding(p3, p1, Point);
            // Accepting all-false as well as all-true makes this work whichever way p1, p2, p3 are
            // wound. insideTriangle3D accepts only the clockwise case.
            if ((side1 && side2 && side3) || ((!side1) && (!side2) && (!side3))) return (true);
            else return (false);
        }        

        // draws a square outline of the given size around tl, facing along the plane's axis
        public void drawOutline(PVector tl, float radius) {
            // radius is the full side length. The square is centred on tl and axis-aligned, not
            // tilted to the plane, and pCanvas must be set first.
            float halfSize = radius / 2;
            pCanvas.beginShape();
            switch (iAxis) {
                case 2: // normal mostly along x
                    // the outline face is drawn on the y,z axii
                    pCanvas.vertex(tl.x, tl.y - halfSize, tl.z - halfSize);
                    pCanvas.vertex(tl.x, tl.y - halfSize, tl.z + halfSize);
                    pCanvas.vertex(tl.x, tl.y + halfSize, tl.z + halfSize);
                    pCanvas.vertex(tl.x, tl.y + halfSize, tl.z - halfSize);

                    break;
                case 3: // normal mostly along y
                    // the outline face is drawn on the x,z axii
                    pCanvas.vertex(tl.x - halfSize, tl.y, tl.z - halfSize);
                    pCanvas.vertex(tl.x + halfSize, tl.y, tl.z - halfSize);
                    pCanvas.vertex(tl.x + halfSize, tl.y, tl.z + halfSize);
                    pCanvas.vertex(tl.x - halfSize, tl.y, tl.z + halfSize);
                    break;
                default:  // normal mostly along z
                    // the outline face is drawn on the x,y axii
                    pCanvas.vertex(tl.x - halfSize, tl.y - halfSize, tl.z);
                    pCanvas.vertex(tl.x + halfSize, tl.y - halfSize, tl.z);
                    pCanvas.vertex(tl.x + halfSize, tl.y + halfSize, tl.z);
                    pCanvas.vertex(tl.x - halfSize, tl.y + halfSize, tl.z);
                    break;
            }
            pCanvas.endShape(PApplet.CLOSE);
        }

    } // Plane3D

    // divides, returning 0 when the divisor is too close to zero
    public float safeDivide(float num, float div) {
        // Divisors within 0.0001 of zero give 0, so callers see a zero result instead of infinity.
        if (PApplet.abs(div) > 0.0001f) return (num / div);
        return (0.0f);
    }

    // are numbers very close so that we're not likely to notice them.
    public static boolean veryClose(float f1, float f2) {
        // Bounds are inclusive, so a difference of exactly 0.0001 still counts as close.
        if ((f1 > (f2 + 0.0001f)) ||
                (f1 < (f2 - 0.0001f))) {
            return (false);
        }
        return (true);
    }

    // are numbers very close?
    public static boolean veryClose(float f1, float f2, float tolerance) {
        if ((f1 > (f2 + tolerance)) ||
                (f1 < (f2 - tolerance))) {
            return (false);
        }
        return (true);
    }

    // are PVectors very close?
    public static boolean veryClose2D(PVector v1, PVector v2) {
        // Only x and y are compared; z is ignored.
        if ((v1.x > (v2.x + 0.0001f)) ||
                (v1.x < (v2.x - 0.0001f)) ||
                (v1.y > (v2.y + 0.0001f)) ||
                (v1.y < (v2.y - 0.0001f))) {
            return (false);
        }
        return (true);
    }

    // very close?
    public static boolean veryClose3D(PVector v1, PVector v2) {
        if ((v1.x > (v2.x + 0.0001f)) ||
                (v1.x < (v2.x - 0.0001f)) ||
                (v1.y > (v2.y + 0.0001f)) ||
                (v1.y < (v2.y - 0.0001f)) ||
                (v1.z > (v2.z + 0.0001f)) ||
                (v1.z < (v2.z - 0.0001f))) {
            return (false);
        }
        return (true);
    }

    // is point within the box spanned by two points?
    public static boolean isBetween3D(PVector midPt, PVector pt1, PVector pt2) {
        // pt1 and pt2 may come in either order. The box is widened by 0.0001 on every side.
        if (((midPt.x > pt1.x + 0.0001f) && (midPt.x > pt2.x + 0.0001f)) ||
                ((midPt.x < pt1.x - 0.0001f) && (midPt.x < pt2.x - 0.0001f)) ||
                ((midPt.y > pt1.y + 0.0001f) && (midPt.y > pt2.y + 0.0001f)) ||
                ((midPt.y < pt1.y - 0.0001f) && (midPt.y < pt2.y - 0.0001f)) ||
                ((midPt.z > pt1.z + 0.0001f) && (midPt.z > pt2.z + 0.0001f)) ||
                ((midPt.z < pt1.z - 0.0001f) && (midPt.z < pt2.z - 0.0001f))) return (false);
        else return (true);
    }

    // snaps a value to the nearest multiple of snapUnit
    public static float snapTo(float num, float snapUnit) {
        // A snapUnit below 1e-12, including zero or negative, leaves num unchanged.
        if (snapUnit < 1e-12) return (num);
        // The int cast truncates toward zero, so negatives subtract half a unit first. With unit
        // 5, 7 gives 5, -7 gives -5, and -2 gives 0.
        if (num < -snapUnit / 2) return (float) ((int) ((num - snapUnit / 2) / snapUnit)) * snapUnit;
        else return (float) ((int) ((num + snapUnit / 2) / snapUnit)) * snapUnit;
    }

    // snaps a point to one of our snapping grids given a resolution
    public static PVector snapTo(PVector pt, float snapUnit) {
        return new PVector(lib3D.snapTo(pt.x, snapUnit),
                lib3D.snapTo(pt.y, snapUnit),
                lib3D.snapTo(pt.z, snapUnit));
    }

    // scales a PVector by its distance from the world origin
    public boolean normalise(PVector pt) {
        float len = ptWorldOrigin.dist(pt);
        // Scales pt in place. A length of 0.0001 or less leaves it untouched and returns false.
        if (len > 0.0001f) {
            pt.x /= len;
            pt.y /= len;
            pt.z /= len;
            return (true);
        } else return (false);
    }        

    // moves part towards whole by extendTo, but no further than 40% of the gap
    public float extend(float part, float whole, float extendTo) {
        // Example: part 0, whole 10, extendTo 3 gives 3, and extendTo 6 is capped at 4. Part 10,
        // whole 0, extendTo 3 gives 7.
        float diff = ((whole - part) * 0.40f);
        if (diff >= 0) {
            if (extendTo < diff) return (part + extendTo);
            else return (part + diff);
        } else {
            if (extendTo < -diff) return (part - extendTo);
            else return (part - -diff);
        }
    }

    /*******************************************************************************
     *
     *
     *
     *           The following routines handle 3D vectors and planes
     *
     *
     *
     *******************************************************************************/
    // Get the 3D azimuth of two points (anchored from horizontal axis at ptS)
    public float azimuth3D(PVector ptS, PVector ptC) {
        float dx = (ptC.x - ptS.x); // vector of SC
        float dy = (ptC.y - ptS.y);

        // z is ignored. Coincident points give 0, and the result lies in -PI..PI.
        if (dx == 0.0f) {
            if (dy == 0.0f) {
                return (0.0f);
            }
            if (dy < 0.0f) {
                return -(PApplet.PI / 2.0f);
            } else {
                return +(PApplet.PI / 2.0f);
            }
        } else {
            return ((float) (PApplet.atan2(dy, dx)));
        }
    }

    // the 3D altitude of a line (anchored from horizontal axis at ptS)
    public float altitude3D(PVector ptS, PVector ptC) {
        float dz = (ptC.z - ptS.z);
        // length of the vector projected on the x/y plane
        float len = (float) PApplet.sqrt(((ptC.x - ptS.x) * (ptC.x - ptS.x)) + ((ptC.y - ptS.y) * (ptC.y - ptS.y)));

        // A horizontal length or dz within 0.0001 of zero snaps to a vertical or level result. The
        // range is -PI/2..PI/2.
        if (veryClose(len, 0.0f)) {
            if (veryClose(dz, 0.0f)) {
                return (0.0f);
            }
            if (dz < 0.0f) {
                return (-(PApplet.PI / 2.0f));
            } else {
                return (+(PApplet.PI / 2.0f));
            }
        } else {
            if (veryClose(dz, 0.0f)) {
                return (0.0f);
            } else {
                return (float) (PApplet.atan2(dz, len));
            }
        }
    }

    // Get the angle in 3 dimensions at ptCentre, between ptS and ptC
    public float angle3D(PVector ptCentre, PVector ptS, PVector ptC) {
        float _angle = 0, ax, ay, bx, by, az, bz;

        // translate to be relative to ptCentre and do dot product
        // to get the angle between the two arms
        ax = ptS.x - ptCentre.x;
        ay = ptS.y - ptCentre.y;
        az = ptS.z - ptCentre.z;
        bx = ptC.x - ptCentre.x;
        by = ptC.y - ptCentre.y;
        bz = ptC.z - ptCentre.z;

        // The 1e38 check keeps an overflowing product from being used as a divisor. If ptS or ptC
        // coincides with ptCentre, the cosine falls back to 0 and PI/2 is returned.
        float fDenom = ptCentre.dist(ptS) * ptCentre.dist(ptC);
        if (fDenom < 1.0e38) _angle = safeDivide((ax * bx) + (ay * by) + (az * bz), fDenom);
        else _angle = 0.0f;
        if (_angle >= +1.0) _angle = 0.0f;
        else if (_angle <= -1.0) _angle = PApplet.PI;
        else _angle = (float) PApplet.acos(_angle);
        return (_angle);
    }

    // vector cross product, result will be perpendicular to two vectors 
    public void crossProduct3D(PVector ptCorner, PVector p1, PVector p2, PVector result) {
        // get cross product of two vectors
        result.x = ((p1.y - ptCorner.y) * (p2.z - ptCorner.z)) - ((p1.z - ptCorner.z) * (p2.y - ptCorner.y)) + ptCorner.x;
        // The corner is added back, so result is a point offset from ptCorner, not a free vector.
        // Example: corner (1,1,1), p1 (2,1,1) and p2 (1,2,1) give (1,1,2).
        result.y = ((p1.z - ptCorner.z) * (p2.x - ptCorner.x)) - ((p1.x - ptCorner.x) * (p2.z - ptCorner.z)) + ptCorner.y;
        result.z = ((p1.x - ptCorner.x) * (p2.y - ptCorner.y)) - ((p1.y - ptCorner.y) * (p2.x - ptCorner.x)) + ptCorner.z;
    }

    // linear interpolation between two values
    public float interpolate(float A, float B, float ratio) {
        return (A + ratio * (B - A));
    }

    // linear interpolation between two points
    public void interpolate3D(PVector A, PVector B, float ratio, PVector C) {
        C.x = A.x + ratio * (B.x - A.x);
        C.y = A.y + ratio * (B.y - A.y);
        C.z = A.z + ratio * (B.z - A.z);
    }

    // extends the line from Start through pC46 by fDistance beyond pC46
    public void extend3D(PVector Start, PVector pC46, float fDistance, PVector Result) {
        // Result is used as scratch before pC46 is read again, so it must not be the same object
        // as pC46.
        Result.x = pC46.x - Start.x;
        Result.y = pC46.y - Start.y;
        Result.z = pC46.z - Start.z;
        Result.normalize();
        Result.x = pC46.x + (Result.x * fDistance);
        Result.y = pC46.y + (Result.y * fDistance);
        Result.z = pC46.z + (Result.z * fDistance);
    }

    // distance from a point to the line segment pl1-pl2
    public float distanceToLine3D(PVector pt, PVector pl1, PVector pl2) {
        float ca = pl1.dist(pt);
        float cb = pl2.dist(pt);
        float ab = pl1.dist(pl2);

        float fCosine = safeDivide(
                (((pt.x - pl1.x) * (pl2.x - pl1.x)) +
                        ((pt.y - pl1.y) * (pl2.y - pl1.y)) +
                        ((pt.z - pl1.z) * (pl2.z - pl1.z))),
                (ca * ab));
        float angle = 0.0f;
        if (fCosine >= +1.0) angle = 0.0f;
        else if (fCosine <= -1.0) angle = PApplet.PI;
        else angle = (float) PApplet.acos(fCosine);
        // An obtuse angle at pl1 returns the distance to pl1. When pl1-pt is longer than pl1-pl2,
        // the distance to pl2 is returned.
        if (angle > PApplet.PI / 2.0f) return (ca);
        if (ca > ab) return (cb);
        return (ca * (float) PApplet.sin(angle));
    }

    // rotate a point around a given origin, using the azimuth angle 
    public void rotateAzi3D(PVector formerPosition, PVector pC46, float angle, PVector newPosition) {
        // Turns about the vertical line through pC46, keeping z. Positive angles turn x toward y,
        // so (1,0) about the origin by PI/2 becomes (0,1). formerPosition and newPosition may be
        // the same object.
        float dx = PApplet.cos(angle);
        float dy = PApplet.sin(angle);

        float x2 = ((formerPosition.x - pC46.x) * dx) - ((formerPosition.y - pC46.y) * dy) + pC46.x;
        float y2 = ((formerPosition.y - pC46.y) * dx) + ((formerPosition.x - pC46.x) * dy) + pC46.y;
        newPosition.set(x2, y2, formerPosition.z);
    }
    
    // rotate a point around a given origin, using the altitude angle
    public void rotateAlt3D(PVector formerPosition, PVector pC46, float angle, PVector newPosition) {
        // rotation by altitude turns in the y/z plane, leaving x alone
        float dx = PApplet.cos(angle);
        float dy = PApplet.sin(angle);

        // Keeping x makes this a turn about the line through pC46 parallel to x.
        float x2 = formerPosition.x; // x is unchanged
        float y2 = ((formerPosition.y - pC46.y) * dx) - ((formerPosition.z - pC46.z) * dy) + pC46.y;
        float z2 = ((formerPosition.z - pC46.z) * dx) + ((formerPosition.y - pC46.y) * dy) + pC46.z;
        newPosition.set(x2, y2, z2);
    }

    // rotate a point by altitude then azimuth
    public void rotate3D(PVector formerPosition, PVector pC46, float azi, float alt, PVector newPosition) {
        // Altitude goes first. Rotations do not commute, so swapping the order gives a different
        // point.
        rotateAlt3D(formerPosition, pC46, alt, newPosition);
        rotateAzi3D(newPosition, pC46, azi, newPosition);
    }

    // rotate a point by azimuth then altitude, skipping rotations that are near zero
    public void rotateReverse3D(PVector formerPosition,
                                PVector pC46, float azi, float alt, PVector newPosition) {
        // Angles within 0.0001 of zero are skipped entirely, not applied.
        if (veryClose(azi, 0.0f) == false) rotateAzi3D(formerPosition, pC46, azi, newPosition);
        else newPosition.set(formerPosition);
        if (veryClose(alt, 0.0f) == false) rotateAlt3D(newPosition, pC46, alt, newPosition);
    }

    // find the 3D point where the line through Start and End crosses the plane Ax + By + Cz + D = 0
    public void intersectPlane3D(PVector Start, PVector End,
                                 float A, float B, float C, float D, PVector Point) {
        float numerator = -(A * Start.x) - (B * Start.y) - (C * Start.z) - D;
        float denominator = (A * End.x) - (A * Start.x) + ((B * End.y) - (B * Start.y)) + ((C * End.z) - (C * Start.z));
        float fRatio = safeDivide(numerator, denominator);
        Point.x = fRatio * (End.x - Start.x) + Start.x;
        Point.y = fRatio * (End.y - Start.y) + Start.y;
        Point.z = fRatio * (End.z - Start.z) + Start.z;
    }

    // find where the line through Start and End meets a sphere;
    // nearest picks the smaller ratio along the line, otherwise the larger
    public boolean intersectSphere3D(PVector Start, PVector End,
                                     PVector pC46, float radius, boolean nearest, PVector Point) {
        PVector Direction = new PVector(End.x - Start.x, End.y - Start.y, End.z - Start.z);
        // t = (-b +/- sqrt(b^2 - 4ac)) / 2a
        // a = dot(D,D)
        // b = 2*dot(D, S-pC46)
        // c = dot(S-pC46,S-pC46) - r^2
        float a = (Direction.x * Direction.x) + (Direction.y * Direction.y) + (Direction.z * Direction.z);
        float b = 2 * ((Direction.x * (Start.x - pC46.x)) +
                (Direction.y * (Start.y - pC46.y)) +
                (Direction.z * (Start.z - pC46.z)));
        // This is |Start - pC46|^2 - radius^2 written out term by term.
        float c = (pC46.x * pC46.x) + (pC46.y * pC46.y) + (pC46.z * pC46.z) +
                ((Start.x * Start.x) + (Start.y * Start.y) + (Start.z * Start.z)) -
                2.0f * ((pC46.x * Start.x) + (pC46.y * Start.y) + (pC46.z * Start.z)) -
                (radius * radius);
        float disc = (b * b) - (4 * a * c);
        // a is the squared length of End - Start, so Start and End closer than about 0.032 are
        // rejected, as well as misses.
        if ((PApplet.abs(a) < fModelTolerance) || (disc < 0.0f)) return (false);
        float alpha = (-b + PApplet.sqrt(disc)) / (2.0f * a);
        float beta = (-b - PApplet.sqrt(disc)) / (2.0f * a);

        // Ratios are not limited to 0..1, so a hit can lie behind Start or beyond End. Example:
        // Start (-5,0,0), End (5,0,0) and a unit sphere at the origin give ratios 0.6 and 0.4, and
        // nearest gives (-1,0,0).
        float ratio = alpha;
        if (!nearest && (beta > alpha)) ratio = beta;
        if (nearest && (beta < alpha)) ratio = beta;

        Point.x = ratio * (End.x - Start.x) + Start.x;
        Point.y = ratio * (End.y - Start.y) + Start.y;
        Point.z = ratio * (End.z - Start.z) + Start.z;
        return (true);
    }

    // tests if the winding of aa, bb, cc is clockwise relative to the given normal
    private boolean clockwiseWinding(PVector aa, PVector bb, PVector cc, PVector normal) {
        float t1, t2, t3;
        t1 = ((bb.y - aa.y) * (cc.z - aa.z)) - ((cc.y - aa.y) * (bb.z - aa.z));
        t2 = ((bb.z - aa.z) * (cc.x - aa.x)) - ((cc.z - aa.z) * (bb.x - aa.x));
        t3 = ((bb.x - aa.x) * (cc.y - aa.y)) - ((cc.x - aa.x) * (bb.y - aa.y));
        // A zero dot product, from degenerate or collinear points, counts as clockwise.
        if ((t1 * normal.x + t2 * normal.y + t3 * normal.z) < 0) {
            return (false); // anti-clockwise
        } // all points are equal or clockwise
        return (true); // same-side
    }

    // does the hit test ray intersect the triangle formed by the points?
    boolean intersectTriangle3D(HitTestRay3D ray, PVector p1, PVector p2, PVector p3, PVector intersectPosition) {
        // Only ray.ptStartPos and ray.ptDirectionVector are used.
        return (intersectTriangle3D(ray.ptStartPos, ray.ptDirectionVector, p1, p2, p3, intersectPosition));
    }

    // returns true if hitRay intersects[] triangle formed by points
    boolean intersectTriangle3D(PVector origin, PVector directionRay, PVector p1, PVector p2, PVector p3, PVector intersectPosition) {
        // edges from vertex
        float ux = p2.x - p1.x, uy = p2.y - p1.y, uz = p2.z - p1.z,
                vx = p3.x - p2.x, vy = p3.y - p2.y, vz = p3.z - p2.z;

        // normal vector of triangle
        PVector normal = new PVector((uy * vz) - (uz * vy),
                (uz * vx) - (ux * vz),
                (ux * vy) - (uy * vx));
        // The normal (p2 - p1) x (p3 - p2) equals (p2 - p1) x (p3 - p1), so it follows the
        // triangle's own winding and the edge tests below pass for hits from either face. d1 is
        // compared with an absolute 0.0001 although neither vector is normalised, so the parallel
        // cutoff depends on triangle size and ray length.
        float d1 = normal.x * directionRay.x + normal.y * directionRay.y + normal.z * directionRay.z;
        if (veryClose(d1, 0.0f)) return (false); // ray is parallel or coplanar
        // get intersect[] point of ray and triangle
        float d = -(normal.x * (origin.x - p1.x) + normal.y * (origin.y - p1.y) + normal.z * (origin.z - p1.z))
                / (normal.x * directionRay.x + normal.y * directionRay.y + normal.z * directionRay.z);
        // d counts lengths of directionRay from origin. A value of 0, with the origin on the
        // plane, still counts.
        if (d < 0) return (false); // triangle is behind us

        // intersectPosition is written before the edge tests, so it holds the plane hit even when
        // false is returned afterwards.
        intersectPosition.set(
                origin.x + directionRay.x * d,
                origin.y + directionRay.y * d,
                origin.z + directionRay.z * d);
        // intersect[] point must be in triangle to hit.
        if (!clockwiseWinding(p1, p2, intersectPosition, normal)) return (false);
        if (!clockwiseWinding(p2, p3, intersectPosition, normal)) return (false);
        if (!clockwiseWinding(p3, p1, intersectPosition, normal)) return (false);
        return (true);
    }

    // is a point inside the triangle, seen along the given normal?
    boolean insideTriangle3D(PVector Point, PVector normal, PVector p1, PVector p2, PVector p3) {
        // Only points that are clockwise against normal on all three edges pass.
        if (!clockwiseWinding(p1, p2, Point, normal)) return (false);
        if (!clockwiseWinding(p2, p3, Point, normal)) return (false);
        if (!clockwiseWinding(p3, p1, Point, normal)) return (false);
        return (true);
    }

    // draws a line between two points on pCanvas
    public void drawLine3D(PVector aa, PVector bb) {
        // pCanvas must be set before drawing.
        pCanvas.line(aa.x, aa.y, aa.z, bb.x, bb.y, bb.z);
    }        

}
