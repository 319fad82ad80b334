import java.util.ArrayList;
import processing.core.PGraphics;
import processing.core.PVector;

/**
 * Holds the canvas, the display settings and the view sizes that Facet reads when drawing.
 */
public class lib3D
{
  public DisplaySettings DefaultSettings = new DisplaySettings();

  /**
   * The draft, plain outline and surface methods call this directly, so it must be set before they
   * run.
   */
  private PGraphics pCanvas = null;
  /**
   * Half-length of each arm of the type-40 cross in the draft outline.
   */
  private float fViewModifiedLineExtension = 75f;
  /**
   * Smallest radius of the type-40 sphere drawn in drawSurface.
   */
  private float fViewModifiedPointSize = 50f;

  // ********************************************************************************************************************************************************************************************************
  // The Facet class holds a list of vertices and a shape type, and draws them as draft outlines, sketch outlines,
  // plain outlines or surfaces.
  // ********************************************************************************************************************************************************************************************************
  public class Facet
  {
    /**
     * With the default type 20, a facet is drawn as its vertices in order, closed back to vertex
     * 0. Type 0 makes every draw method return at once.
     */
    protected int iShapeType = 20;

    public ArrayList<PVector> VertexList = new ArrayList<PVector>();

    //********************************************************************************************
    protected void drawDraftOutline()
    {
      int iVertices = VertexList.size();
      // Fewer than two vertices draws nothing, so a type-40 facet with one vertex gets no cross
      // here even though case 40 only reads vertex 0.
      if (iVertices < 2 || iShapeType == 0) return;

      // Every case below emits into this one shape, and the early return above comes before it, so
      // no path leaves a shape begun without endShape. A break inside a case still reaches
      // endShape.
      pCanvas.beginShape(4);

      switch (iShapeType)
      {
      case 4: // Separate segments, one per pair of vertices
        // Each segment takes two calls with its ends swapped, one per end. The loop steps by two,
        // so a trailing odd vertex is left out: 5 vertices give segments 0-1 and 2-3.
        for (int i=1; i<iVertices; i+=2)
        {
          PVector v0 = VertexList.get(i);
          PVector v1 = VertexList.get(i-1);
          canvasVertexExtend3D(v1, v0);
          canvasVertexExtend3D(v0, v1);
        }
        break;

      case 9: // Separate triangles, three vertices each
        // Only whole triples are drawn. 7 vertices give triangles 0-1-2 and 3-4-5, and vertex 6 is
        // left out.
        for (int j=0; j<=iVertices-3; j+=3)
        {
          PVector v0 = VertexList.get(j);
          PVector v1 = VertexList.get(j+1);
          PVector v2 = VertexList.get(j+2);
          canvasVertexExtend3D(v1, v0);
          canvasVertexExtend3D(v0, v1);
          canvasVertexExtend3D(v1, v2);
          canvasVertexExtend3D(v2, v1);
          canvasVertexExtend3D(v0, v2);
          canvasVertexExtend3D(v2, v0);
        }
        break;

      case 10: // Odd vertices run along one side, even vertices run back along the other
        // A closed loop traces only the two sides, with no segments across the ends; 6 vertices
        // give 1-3-5 and 4-2-0.
        if (isClosedLoop())
        {
          PVector v0 = VertexList.get(1);
          for (int i=3; i<iVertices-1; i+=2)
          {
            PVector v1 = VertexList.get(i);
            canvasVertexExtend3D(v0, v1);
            canvasVertexExtend3D(v1, v0);
            v0 = v1;
          }
          if (iVertices%2 == 0)
          {
            PVector vLast = VertexList.get(iVertices-1);
            canvasVertexExtend3D(v0, vLast);
            canvasVertexExtend3D(vLast, v0);
            // Lowering the count makes iVertices-1 the last even index, where the return side
            // starts.
            iVertices--;
          }
          PVector v1 = VertexList.get(iVertices-1);
          for (int i=iVertices-3; i>=0; i-=2)
          {
            PVector v2 = VertexList.get(i);
            canvasVertexExtend3D(v1, v2);
            canvasVertexExtend3D(v2, v1);
            v1 = v2;
          }
        } else
        {
          // An open strip is traced as one perimeter. 6 vertices give 0-1-3-5-4-2-0, and 5
          // vertices give 0-1-3-4-2-0.
          PVector v0 = VertexList.get(0);
          for (int i=1; i<iVertices-1; i+=2)
          {
            PVector v1 = VertexList.get(i);
            canvasVertexExtend3D(v0, v1);
            canvasVertexExtend3D(v1, v0);
            v0 = v1;
          }
          if (iVertices%2 == 0)
          {
            PVector vLast = VertexList.get(iVertices-1);
            canvasVertexExtend3D(v0, vLast);
            canvasVertexExtend3D(vLast, v0);
            v0 = vLast;
            iVertices--;
          }
          for (int i=iVertices-1; i>=0; i-=2)
          {
            PVector v1 = VertexList.get(i);
            canvasVertexExtend3D(v0, v1);
            canvasVertexExtend3D(v1, v0);
            v0 = v1;
          }
        }
        break;

      case 11: // Connects the vertices in order
        if (iVertices > 2)
        {
          int iStart = isClosedLoop() ? 1 : 0; // Don't process vertex 0 if this is a closedLoop

          PVector v1 = VertexList.get(iStart);
          for (int k=iStart+1; k<iVertices; k++)
          {
            PVector v2 = VertexList.get(k);
            canvasVertexExtend3D(v1, v2);
            canvasVertexExtend3D(v2, v1);
            v1 = v2;
          }

          if (iStart < 1)
          {
            PVector v2 = VertexList.get(0); // Include vertex 0 if this is not a closedLoop
            canvasVertexExtend3D(v1, v2);
            canvasVertexExtend3D(v2, v1);
          }
        }
        break;

      case 16: // Groups of four vertices
        // The border trace needs a planar facet and at least two full groups. Otherwise each group
        // of four is drawn as its own closed quad.
        if (isPlanar() && iVertices > 7)
        {
          // Trace the outer border: forward along vertices 1 and 2 of each group, back along 3 and 0
          PVector v0 = VertexList.get(0);
          // With 8 vertices the border runs 0-1-2-5-6-7-4-3-0, so edges between neighbouring
          // groups are not drawn. Vertices past the last full group of four are ignored here and
          // below.
          for (int q=0; q<=iVertices-4; q+=4)
          {
            PVector v1 = VertexList.get(q+1);
            canvasVertexExtend3D(v1, v0);
            canvasVertexExtend3D(v0, v1);
            v0 = VertexList.get(q+2);
            canvasVertexExtend3D(v1, v0);
            canvasVertexExtend3D(v0, v1);
          }
          for (int q=iVertices-4; q>=0; q-=4)
          {
            PVector v1 = VertexList.get(q+3);
            canvasVertexExtend3D(v1, v0);
            canvasVertexExtend3D(v0, v1);
            v0 = VertexList.get(q);
            canvasVertexExtend3D(v1, v0);
            canvasVertexExtend3D(v0, v1);
          }
          // Leaves the switch and still reaches endShape below.
          break;
        }
        for (int q=0; q<=iVertices-4; q+=4)
        {
          PVector v0 = VertexList.get(q);
          PVector v1 = VertexList.get(q+1);
          PVector v2 = VertexList.get(q+2);
          canvasVertexExtend3D(v0, v1);
          canvasVertexExtend3D(v1, v0);
          canvasVertexExtend3D(v1, v2);
          canvasVertexExtend3D(v2, v1);
          PVector v3 = VertexList.get(q+3);
          canvasVertexExtend3D(v2, v3);
          canvasVertexExtend3D(v3, v2);
          canvasVertexExtend3D(v3, v0);
          canvasVertexExtend3D(v0, v3);
        }
        break;

      case 17: // Odd vertices along one side, even vertices along the other
        // A closed loop traces only the odd side from vertex 1 and the even side from iVertices-2,
        // with no end segments; 6 vertices give 1-3-5 and 4-2-0.
        if (isClosedLoop())
        {
          PVector v0 = VertexList.get(1);
          for (int i=3; i<iVertices; i+=2)
          {
            PVector v1 = VertexList.get(i);
            canvasVertexExtend3D(v0, v1);
            canvasVertexExtend3D(v1, v0);
            v0 = v1;
          }
          PVector v1 = VertexList.get(iVertices-2);
          for (int i=iVertices-4; i>=0; i-=2)
          {
            PVector v2 = VertexList.get(i);
            canvasVertexExtend3D(v1, v2);
            canvasVertexExtend3D(v2, v1);
            v1 = v2;
          }
        } else
        {
          // An open strip gives one perimeter; 6 vertices give 0-1-3-5-4-2-0.
          PVector v0 = VertexList.get(0);
          for (int i=1; i<iVertices; i+=2)
          {
            PVector v1 = VertexList.get(i);
            canvasVertexExtend3D(v0, v1);
            canvasVertexExtend3D(v1, v0);
            v0 = v1;
          }
          PVector v1 = VertexList.get(iVertices-1);
          for (int i=iVertices-2; i>=0; i-=2)
          {
            PVector v2 = VertexList.get(i);
            canvasVertexExtend3D(v1, v2);
            canvasVertexExtend3D(v2, v1);
            v1 = v2;
          }
        }
        break;

      case 40: // A cross of three axis lines through vertex 0
        {
          // Each arm reaches fViewModifiedLineExtension either way along its axis. With the
          // default 75 and vertex 0 at (10,0,0), the x arm runs from -65 to 85. A null vertex 0
          // leaves the shape with no vertices.
          PVector vSaus = VertexList.get(0);
          if (vSaus != null)
          {
            pCanvas.vertex(vSaus.x-fViewModifiedLineExtension, vSaus.y, vSaus.z);
            pCanvas.vertex(vSaus.x+fViewModifiedLineExtension, vSaus.y, vSaus.z);
            pCanvas.vertex(vSaus.x, vSaus.y-fViewModifiedLineExtension, vSaus.z);
            pCanvas.vertex(vSaus.x, vSaus.y+fViewModifiedLineExtension, vSaus.z);
            pCanvas.vertex(vSaus.x, vSaus.y, vSaus.z-fViewModifiedLineExtension);
            pCanvas.vertex(vSaus.x, vSaus.y, vSaus.z+fViewModifiedLineExtension);
          }
        }
        break;

      // Covers 20, 50, 51 and any other type, so unknown types still draw here; only 50 is left
      // open.
      default:  // These connect all of the vertices in order.
        if (iVertices > 1)
        {
          PVector v0 = VertexList.get(0);
          PVector v1;
          for (int j=1; j<iVertices; j++) // Side Draft for each side
          {
            v1 = VertexList.get(j);
            canvasVertexExtend3D(v1, v0);
            canvasVertexExtend3D(v0, v1);
            v0 = v1;
          }
          if (iShapeType != 50)
          {  // Close the loop back to vertex 0
            v1 = VertexList.get(0);
            canvasVertexExtend3D(v1, v0);
            canvasVertexExtend3D(v0, v1);
          }
        }
        break;
      }
      pCanvas.endShape();
    }

    //********************************************************************************************
    protected void drawSketchOutline()
    {
      int iVertices = VertexList.size();
      // Unlike the draft outline, one vertex passes this check. Only the listed types are drawn,
      // and any other type draws nothing.
      if (iVertices < 1 || iShapeType == 0) return;

      switch (iShapeType)
      {
      case 4: // Separate segments, one per pair of vertices
        for (int i=1; i<iVertices; i+=2)
        {
          PVector v0 = VertexList.get(i);
          PVector v1 = VertexList.get(i-1);
          drawSketchLine3D(v0, v1);
        }
        break;

      case 9: // Separate triangles, three vertices each
        for (int j=0; j<=iVertices-3; j+=3)
        {
          PVector v0 = VertexList.get(j);
          PVector v1 = VertexList.get(j+1);
          PVector v2 = VertexList.get(j+2);
          drawSketchLine3D(v0, v1);
          drawSketchLine3D(v1, v2);
          drawSketchLine3D(v2, v0);
        }
        break;

      case 10: // Odd vertices run along one side, even vertices run back along the other
        if (isClosedLoop())
        {
          PVector v0 = VertexList.get(1);
          for (int i=3; i<iVertices-1; i+=2)
          {
            PVector v1 = VertexList.get(i);
            drawSketchLine3D(v0, v1);
            v0 = v1;
          }
          if (iVertices%2 == 0)
          {
            PVector vLast = VertexList.get(iVertices-1);
            drawSketchLine3D(v0, vLast);
            iVertices--;
          }
          PVector v1 = VertexList.get(iVertices-1);
          for (int i=iVertices-3; i>=0; i-=2)
          {
            PVector v2 = VertexList.get(i);
            drawSketchLine3D(v1, v2);
            v1 = v2;
          }
        } else
        {
          PVector v0 = VertexList.get(0);
          for (int i=1; i<iVertices-1; i+=2)
          {
            PVector v1 = VertexList.get(i);
            drawSketchLine3D(v0, v1);
            v0 = v1;
          }
          if (iVertices%2 == 0)
          {
            PVector vLast = VertexList.get(iVertices-1);
            drawSketchLine3D(v0, vLast);
            v0 = vLast;
            iVertices--;
          }
          for (int i=iVertices-1; i>=0; i-=2)
          {
            PVector v1 = VertexList.get(i);
            drawSketchLine3D(v0, v1);
            v0 = v1;
          }
        }
        break;

      case 11: // Connects the vertices in order
        if (iVertices > 2)
        {
          int iStart = isClosedLoop() ? 1 : 0; // Don't process vertex 0 if this is a closedLoop

          PVector v1 = VertexList.get(iStart);
          for (int k=iStart+1; k<iVertices; k++)
          {
            PVector v2 = VertexList.get(k);
            drawSketchLine3D(v1, v2);
            v1 = v2;
          }

          if (iStart < 1)
          {
            PVector v2 = VertexList.get(0); // Include vertex 0 if this is not a closedLoop
            drawSketchLine3D(v1, v2);
          }
        }
        break;

      case 16: // Groups of four vertices
        if (isPlanar() && iVertices > 7)
        {
          // Trace the outer border: forward along vertices 1 and 2 of each group, back along 3 and 0
          PVector v0 = VertexList.get(0);
          for (int q=0; q<=iVertices-4; q+=4)
          {
            PVector v1 = VertexList.get(q+1);
            drawSketchLine3D(v1, v0);
            v0 = VertexList.get(q+2);
            drawSketchLine3D(v1, v0);
          }
          for (int q=iVertices-4; q>=0; q-=4)
          {
            PVector v1 = VertexList.get(q+3);
            drawSketchLine3D(v1, v0);
            v0 = VertexList.get(q);
            drawSketchLine3D(v1, v0);
          }
          break;
        }
        for (int q=0; q<=iVertices-4; q+=4)
        {
          PVector v0 = VertexList.get(q);
          PVector v1 = VertexList.get(q+1);
          PVector v2 = VertexList.get(q+2);
          drawSketchLine3D(v0, v1);
          drawSketchLine3D(v1, v2);
          PVector v3 = VertexList.get(q+3);
          drawSketchLine3D(v2, v3);
          drawSketchLine3D(v3, v0);
        }
        break;

      case 17: // Odd vertices along one side, even vertices along the other
        if (isClosedLoop())
        {
          PVector v0 = VertexList.get(1);
          for (int i=3; i<iVertices; i+=2)
          {
            PVector v1 = VertexList.get(i);
            drawSketchLine3D(v0, v1);
            v0 = v1;
          }
          PVector v1 = VertexList.get(iVertices-2);
          for (int i=iVertices-4; i>=0; i-=2)
          {
            PVector v2 = VertexList.get(i);
            drawSketchLine3D(v1, v2);
            v1 = v2;
          }
        } else
        {
          PVector v0 = VertexList.get(0);
          for (int i=1; i<iVertices; i+=2)
          {
            PVector v1 = VertexList.get(i);
            drawSketchLine3D(v0, v1);
            v0 = v1;
          }
          PVector v1 = VertexList.get(iVertices-1);
          for (int i=iVertices-2; i>=0; i-=2)
          {
            PVector v2 = VertexList.get(i);
            drawSketchLine3D(v1, v2);
            v1 = v2;
          }
        }
        break;

      case 20:
      case 50:
      case 51: // These connect all of the vertices in order
        if (iVertices > 1)
        {
          PVector v0 = VertexList.get(0);
          PVector v1;
          for (int j=1; j<iVertices; j++) // Side Draft for each side
          {
            v1 = VertexList.get(j);
            drawSketchLine3D(v0, v1);
            v0 = v1;
          }
          if (iShapeType != 50)
          { // Close the loop back to vertex 0
            drawSketchLine3D(v0, VertexList.get(0));
          }
        }
        break;

      default:
        break;
      }
    }

    //********************************************************************************************
    protected void drawOutline()
    {
      // With sketch lines on, the sketch outline replaces this one entirely, including its own
      // checks and set of types.
      if (DefaultSettings.getShowSketchLines())
        drawSketchOutline();
      else
      {
        int iVertices = VertexList.size();
        if (iVertices < 1 || iShapeType == 0) return;

        switch (iShapeType)
        {
        case 2:
        case 4:
        case 9: // Drawn directly with their own shape type
          // These types go to the canvas with their type number unchanged and every vertex in list
          // order, unlike the traced cases below.
          pCanvas.beginShape(iShapeType);
          for (int j=0; j<iVertices; j++)
          {
            PVector v0 = VertexList.get(j);
            pCanvas.vertex(v0.x, v0.y, v0.z);
          }
          pCanvas.endShape();
          break;

        case 10: // Odd vertices run along one side, even vertices run back along the other
          {
            // In a closed loop the odd and even sides end up as two separate shapes; an open strip
            // becomes one closed perimeter.
            pCanvas.beginShape();
            PVector v0 = VertexList.get(0);
            if (!isClosedLoop())
              pCanvas.vertex(v0.x, v0.y, v0.z);

            for (int k=1; k<iVertices-1; k+=2)
            {
              PVector v1 = VertexList.get(k);
              pCanvas.vertex(v1.x, v1.y, v1.z);
            }
            // The odd side is finished before vLast is looked at. In a closed loop, vertex 0 is in
            // neither shape, and with an even count the last vertex isn't either.
            if (isClosedLoop())
              pCanvas.endShape(2);

            if (iVertices%2 == 0)
            {
              PVector vLast = VertexList.get(iVertices-1);
              if (!isClosedLoop())
                pCanvas.vertex(vLast.x, vLast.y, vLast.z);
              iVertices--; // The loop below starts below the last vertex
            }
            if (isClosedLoop())
              pCanvas.beginShape();

            // Stopping above 0 leaves out vertex 0. In an open strip, vertex 0 already opened the
            // shape and the closing edge returns to it, so 6 vertices give 0-1-3-5-4-2.
            for (int k=iVertices-1; k>0; k-=2)
            {
              PVector v1 = VertexList.get(k);
              pCanvas.vertex(v1.x, v1.y, v1.z);
            }
            pCanvas.endShape(2);
          }
          break;

        case 11:
          if (iVertices > 2)
          {
            pCanvas.beginShape();
            // In a closed loop the first two vertices are left out, one more than the draft and
            // sketch outlines skip.
            for (int k=isClosedLoop() ? 2 : 0; k<iVertices; k++)
            {
              PVector v1 = VertexList.get(k);
              pCanvas.vertex(v1.x, v1.y, v1.z);
            }
            pCanvas.endShape(2);
          }
          break;

        case 16: // Groups of four vertices
          if (iVertices > 3)
          {
            if (isPlanar() && iVertices > 7)
            {
              // Trace the outer border: forward along vertices 1 and 2 of each group, back along 3 and 0
              pCanvas.beginShape();
              // Same border as the draft outline but starting at vertex 1. With 8 vertices it runs
              // 1-2-5-6-7-4-3-0 and closes back to 1.
              for (int s=0; s<=iVertices-4; s+=4)
              {
                PVector vLeft = VertexList.get(s+1);
                pCanvas.vertex(vLeft.x, vLeft.y, vLeft.z);
                PVector vRight = VertexList.get(s+2);
                pCanvas.vertex(vRight.x, vRight.y, vRight.z);
              }

              for (int s=iVertices-4; s>=0; s-=4)
              {
                PVector vRight = VertexList.get(s+3);
                pCanvas.vertex(vRight.x, vRight.y, vRight.z);
                PVector vLeft = VertexList.get(s);
                pCanvas.vertex(vLeft.x, vLeft.y, vLeft.z);
              }
              pCanvas.endShape(2);
              break;
            }
            // Otherwise the groups go to the canvas with type 16, and vertices past the last full
            // group of four are not sent.
            pCanvas.beginShape(16);
            for (int q=0; q<=iVertices-4; q+=4)
            {
              PVector v0 = VertexList.get(q);
              pCanvas.vertex(v0.x, v0.y, v0.z);
              PVector v1 = VertexList.get(q+1);
              pCanvas.vertex(v1.x, v1.y, v1.z);
              PVector v2 = VertexList.get(q+2);
              pCanvas.vertex(v2.x, v2.y, v2.z);
              PVector v3 = VertexList.get(q+3);
              pCanvas.vertex(v3.x, v3.y, v3.z);
            }
            pCanvas.endShape();
          }
          break;

        case 17: // Odd vertices along one side, even vertices along the other
          if (iVertices > 3)
          {
            // A closed loop gives two separate closed shapes, one of odd indices and one of even
            // indices.
            if (isClosedLoop())
            {
              pCanvas.beginShape();
              for (int k=1; k<iVertices; k+=2)
              {
                PVector v1 = VertexList.get(k);
                pCanvas.vertex(v1.x, v1.y, v1.z);
              }
              pCanvas.endShape(2);

              pCanvas.beginShape();
              for (int k=iVertices-2; k>=0; k-=2)
              {
                PVector v1 = VertexList.get(k);
                pCanvas.vertex(v1.x, v1.y, v1.z);
              }
              pCanvas.endShape(2);
              break;
            }
            // An open strip sends even indices forward, then odd ones back. 6 vertices give
            // 0-2-4-5-3-1, closed back to 0.
            pCanvas.beginShape();
            for (int k=0; k<iVertices; k+=2)
            {
              PVector v1 = VertexList.get(k);
              pCanvas.vertex(v1.x, v1.y, v1.z);
            }
            for (int k=iVertices-1; k>=0; k-=2)
            {
              PVector v1 = VertexList.get(k);
              pCanvas.vertex(v1.x, v1.y, v1.z);
            }
            pCanvas.endShape(2);
          }
          break;

        case 20:
        case 50:
        case 51: // These connect all of the vertices in order
          if (iVertices > 1)
          {
            pCanvas.beginShape();
            for (int j=0; j<iVertices; j++)
            {
              PVector v = VertexList.get(j);
              pCanvas.vertex(v.x, v.y, v.z);
            }
            // Type 50 stays open here as in the other outlines, while 20 and 51 close back to
            // vertex 0.
            if (iShapeType != 50)
              pCanvas.endShape(2);
            else
              pCanvas.endShape();
          }
          break;

        default:
          break;
        }
      }
    }

    //********************************************************************************************
    protected void drawSurface()
    {
      int iVertices = VertexList.size();
      if (iVertices<1 || iShapeType == 0) return;

      if (iShapeType == 40)
      {
        // A sphere around vertex 0, its radius the distance to vertex 1 but never below the point size
        float fRadius = 0f;
        if (iVertices>1)
        {
          PVector v0 = VertexList.get(0);
          PVector v1 = VertexList.get(1);
          fRadius = v0.dist(v1);
        }
        // Vertices 20 apart with the default point size of 50 give a radius of 50, and a single
        // vertex also gives 50.
        if (fRadius < fViewModifiedPointSize) fRadius = fViewModifiedPointSize;

        PVector vPoint = VertexList.get(0);
        drawSphere3D(vPoint, fRadius);
      } else if (iVertices > 2 && iShapeType > 4 && iShapeType <= 20)
      {
        // Types below 20 pass their number to beginShape, while 20 uses the default shape and is
        // closed at the end.
        if (iShapeType < 20)
          pCanvas.beginShape(iShapeType);
        else
          pCanvas.beginShape();

        // Runs after beginShape and before any vertex, so it comes ahead of every vertex of this
        // shape.
        drawSurfaceNormal();

        for (int i = 0; i < iVertices; i++)
        {
          PVector v = VertexList.get(i);
          // Null entries are skipped rather than sent to the canvas.
          if (v != null)
            pCanvas.vertex(v.x, v.y, v.z);
        }
        if (iShapeType == 20)
        {
          pCanvas.endShape(2);
        } else
          pCanvas.endShape();
      }
    }

  }
}
