import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class lib3D {
    private PGraphics pCanvas = null;

    private PApplet pApplet = null;

    public View3D View = new View3D();

    //
    // create an arrow in 3D
    //
    public void drawArrow3D(PVector p0, PVector p1, float lengthArrowhead) {
        float fLineLength = p0.dist(p1);
        PolarMatrix3D oRotationMatrix = new PolarMatrix3D(p0, p1);
        // The base sits four head lengths short of the line length along z from p0. For example, a
        // length of 100 and a head of 5 give an offset of 80.
        PVector oHeadPointBase = new PVector(p0.x, p0.y, p0.z + (fLineLength - (4.0f * lengthArrowhead)));
        PVector oArrowHead = new PVector();

        drawLine3D(p0, p1);
        // Only one coordinate is offset, x when looking down and y otherwise. The second side
        // overwrites the same coordinate, so both head lines mirror each other.
        if (View.isLookingDown()) oHeadPointBase.x = p0.x + lengthArrowhead;
        else oHeadPointBase.y = p0.y + lengthArrowhead;
        oRotationMatrix.rotate(oHeadPointBase, p0, oArrowHead);
        drawLine3D(p1, oArrowHead);
        if (View.isLookingDown()) oHeadPointBase.x = p0.x - lengthArrowhead;
        else oHeadPointBase.y = p0.y - lengthArrowhead;
        oRotationMatrix.rotate(oHeadPointBase, p0, oArrowHead);
        drawLine3D(p1, oArrowHead);
    }

    //
    // create a simple big dot
    //
    public void drawSphere3D(float x, float y, float z, float fSize) {
        // Push and pop keep the translation from leaking into later drawing.
        pCanvas.pushMatrix();
        pCanvas.translate(x, y, z);
        pCanvas.sphere(fSize);
        pCanvas.popMatrix();
    }

    public void drawSphere3D(PVector p0, float fSize) {
        // A null point draws nothing.
        if (p0 != null) drawSphere3D(p0.x, p0.y, p0.z, fSize);
    }

    private float fViewModifiedLineSegmentSize = 250.0f;
    private float fViewModifiedLineExtension = 75.0f;
    private float fViewModifiedSketchJitter = 30.0f;
    private PVector pTmpVec = new PVector();
    private PVector pOriginVec = new PVector(0.0f, 0.0f, 0.0f);

    // adds a vertex beyond p1, continuing the direction from p0 to p1
    public void canvasVertexExtend3D(PVector p0, PVector p1) {
        // pTmpVec is a shared scratch vector and is overwritten on every call.
        pTmpVec.set(p1.x - p0.x, p1.y - p0.y, p1.z - p0.z);
        pTmpVec.normalize();
        pCanvas.vertex(
                p1.x + (pTmpVec.x * fViewModifiedLineExtension),
                p1.y + (pTmpVec.y * fViewModifiedLineExtension),
                p1.z + (pTmpVec.z * fViewModifiedLineExtension));
    }

    public void drawExtendedSketchLine3D(PVector p0, PVector p1) {
        // make the line with jittered intermediate points, just to mimic a more sketched feeling.
        float totalDistance = p0.dist(p1);
        float stepSize;
        float modLSS = fViewModifiedLineSegmentSize;
        PVector pDelta = new PVector();
        PVector pCurrent = new PVector();

        if (modLSS < 100) modLSS = 100;
        // Lines longer than the segment size get one interior point per segment. Shorter ones get
        // a step of 0.5, so a single jittered midpoint. Clamping to 100 caps the point count.
        if (totalDistance > modLSS) {
            stepSize = modLSS / totalDistance;
        } else stepSize = 0.5f;

        pDelta.x = p1.x - p0.x;
        pDelta.y = p1.y - p0.y;
        pDelta.z = p1.z - p0.z;
        pCanvas.beginShape();
        // The arguments are swapped so the extension runs backwards beyond p0. The shape then
        // starts before p0 and ends past p1.
        canvasVertexExtend3D(p1, p0);
        pCanvas.vertex(p0.x, p0.y, p0.z);
        // The bound 1 - 0.1*step stops float drift from adding a point at or near p1, which is
        // added exactly afterwards. For example, a length of 1000 with a step of 0.25 gives
        // interior points at 0.25, 0.5 and 0.75 only.
        for (float f = stepSize; f < 1.0f - (stepSize * 0.1f); f = f + stepSize) {
            pCurrent.x = p0.x + (f * pDelta.x) + pApplet.random(-fViewModifiedSketchJitter, fViewModifiedSketchJitter);
            pCurrent.y = p0.y + (f * pDelta.y) + pApplet.random(-fViewModifiedSketchJitter, fViewModifiedSketchJitter);
            pCurrent.z = p0.z + (f * pDelta.z) + pApplet.random(-fViewModifiedSketchJitter, fViewModifiedSketchJitter);
            pCanvas.vertex(pCurrent.x, pCurrent.y, pCurrent.z);
        }
        pCanvas.vertex(p1.x, p1.y, p1.z);
        canvasVertexExtend3D(p0, p1);
        pCanvas.endShape();
    }

    public void drawSketchLine3D(PVector p0, PVector p1) {
        // make the line with jittered intermediate points, just to mimic a more sketched feeling.
        float totalDistance = p0.dist(p1);
        float stepSize;

        float modLSS = fViewModifiedLineSegmentSize;

        PVector pDelta = new PVector();
        PVector pCurrent = new PVector();
        if (modLSS < 100) modLSS = 100;
        if (totalDistance > modLSS) {
            stepSize = modLSS / totalDistance;
        } else stepSize = 0.5f;

        pDelta.x = p1.x - p0.x;
        pDelta.y = p1.y - p0.y;
        pDelta.z = p1.z - p0.z;
        pCanvas.beginShape();
        pCanvas.vertex(p0.x, p0.y, p0.z);
        for (float f = stepSize; f < 1.0f - (stepSize * 0.1f); f = f + stepSize) {
            pCurrent.x = p0.x + (f * pDelta.x) + pApplet.random(-fViewModifiedSketchJitter, fViewModifiedSketchJitter);
            pCurrent.y = p0.y + (f * pDelta.y) + pApplet.random(-fViewModifiedSketchJitter, fViewModifiedSketchJitter);
            pCurrent.z = p0.z + (f * pDelta.z) + pApplet.random(-fViewModifiedSketchJitter, fViewModifiedSketchJitter);
            pCanvas.vertex(pCurrent.x, pCurrent.y, pCurrent.z);
        }
        // Only interior points are jittered. p1 is raised in z by a tenth of the jitter, 3 units
        // with the default of 30.
        pCanvas.vertex(p1.x, p1.y, p1.z + (fViewModifiedSketchJitter / 10.0f));
        pCanvas.endShape();
    }

    //
    // interfaces
    //
    public interface GeometryInterface {
        public boolean isVisible();

        public void setVisible(boolean b);

        public boolean isSelectable();

        public void setSelectable(boolean b);

        public GeometryInterface getParent();

        public void setParent(GeometryInterface i);

        public int getColor();

        public void setColor(int c);

        public boolean isTransparent();

        public boolean isPlanar();

        public int getElementType();

        public void setElementType(int c);

        public void update(boolean b);

        public BoundingBox3D getBoundingBox();

        public void clear();

        public void moveBy(float x, float y, float z);

        public void rescale(PVector vs0, PVector vs1, PVector vt0, PVector vt1);

        public void transform(Transform3D t);

        public int intersect(HitTestRay3D ray);

        public boolean draw(int selectedIndex, int drawMode);
    }

    public interface GeometryUpdateCallback {
        public void handleUpdate(Geometry g, boolean asChild);
    }

    public interface EventHandlerInterface {
        public void handleInitialiseToView(lib3D c);

        public void handleBeginDraw(lib3D c, PGraphics canvas);

        public void handleRender(lib3D c, PGraphics canvas, int selectedIndex, int mouseOverIndex);

        public void handleEndDraw(lib3D c, PGraphics canvas);
    }
}
