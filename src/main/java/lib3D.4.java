import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

/** ****************************************************************************************************
 * Geometry Classes for 3D Graphics, Primarily for Triangulated Meshes.
 ********************************************************************************************************/
public class lib3D
{
  private PGraphics  pCanvas = null;

  protected ArrayList<EventHandlerInterface>   pEventHandlerList  = new ArrayList<EventHandlerInterface>();

	public interface EventHandlerInterface                        // callback functions in the user's sketch to handle various events
	{
		void handleInitialiseToView(lib3D canvas);                  // initialise canvas to display, position and scale shapes
		void handleBeginDraw(lib3D canvas, PGraphics canvasParameters);
		void handleRender(lib3D canvas, PGraphics canvasParameters, int options, int selectionCode);
		void handleEndDraw(lib3D canvas, PGraphics canvasParameters);
	}

  public interface GeometryInterface
  {
  	boolean isVisible();
  	void setVisible(boolean isVisible);
  	boolean isSelectable();
  	void setSelectable(boolean isSelectable);
  	GeometryInterface getParent();
  	void setParent(GeometryInterface ptrParentGeometry);
  	int getColor();
  	void setColor(int clrSurface);
  	boolean isTransparent();
  	boolean isPlanar();
  	int getElementType();
  	void setElementType(int objectTypes);
  	void update(boolean updateTransformMatrix);
  	BoundingBox3D getBoundingBox();
  	void clear();
  	void moveBy(float shiftX, float shiftY, float shiftZ);
  	void rescale(PVector centrePos, PVector centreRot, PVector rotScale, PVector posScale);
  	void transform(Transform3D referenceFrame);
  	int intersect(HitTestRay3D hit);
  	boolean draw(int options, int selectionType);
  }

  /**
   * Handlers run in registration order, each given the current canvas.
   */
  private void callRenderHandlers(int options, int selectionCode)
  {
  	for (EventHandlerInterface ehi: pEventHandlerList)
    	ehi.handleRender(this, pCanvas, options, selectionCode);
  }
  
  private void callEndDrawHandlers()
  {
  	for (EventHandlerInterface ehi: pEventHandlerList)
    	ehi.handleEndDraw(this, pCanvas);
  }

  //===================================== GEOMETRY SUPPORT CLASSES ====================================

  // 9 | triangles, 10 | trianglestrip, 11 | trianglefan, 16 | quads, 17 | quadstrip, 20 | polygon
  public class Facet
  {
  	private Facet(){}

  	/**
  	 * Stores the value without the checks made in setShapeType().
  	 */
  	public Facet(int iShapeType)
  	{
	  	this.iShapeType = iShapeType;
  	}
  	
		protected int iShapeType = PApplet.POLYGON;

		public int getShapeType()
		{
			return iShapeType;
		}

		public void setShapeType(int iShapeType)
		{
  	  // Recognised types are stored. Unimplemented or unknown values only print a message and
  	  // leave the previous type in place.
  	  switch (iShapeType)
  	  {
	  		case 0:
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case 2:
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case 4:
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case 9:  // TRIANGLES
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case 10: // TRIANGLE_STRIP
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case 11: // TRIANGLE_FAN
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case 16: // QUADS
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case 17: // QUAD_STRIP
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case 20: // POLYGON
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case 21: // PATH
	  	  	PApplet.println("Shape type (" + iShapeType + ") not yet implemented in setShapeType().");
	  	  	break;
	  		case 30: // RECT
	  	  	PApplet.println("Shape type (" + iShapeType + ") not yet implemented in setShapeType().");
	  	  	break;
	  		case 31: // ELLIPSE
	  	  	PApplet.println("Shape type (" + iShapeType + ") not yet implemented in setShapeType().");
	  	  	break;
	  		case 32: // ARC
	  	  	PApplet.println("Shape type (" + iShapeType + ") not yet implemented in setShapeType().");
	  	  	break;
	  		case 40: // SPHERE
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case 41: // BOX
	  	  	PApplet.println("Shape type (" + iShapeType + ") not yet implemented in setShapeType().");
	  	  	break;
	  		case 50:
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case 51:
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case 52:
	  	  	PApplet.println("Shape type (" + iShapeType + ") not yet implemented in setShapeType().");
	  	  	break;
  	    default:
  	    	PApplet.println("Invalid hape type (" + iShapeType + ") specified in setShapeType().");
  	  }
		}

		public boolean isSurface()
		{
  	  // Surface types are exactly 4 < type < 50, so 9 and 40 count while 4 and 50 do not.
  	  if ((iShapeType > 4) && (iShapeType < 50))
  	  	return true;
  	  else
  	  	return false;
		}

		//------------------------------------------------- Validation Methods --------------------------------------------------

		private BitSet pFacetFlags = new BitSet(2);    // default is all clear

		public boolean isValidFacetFlag(int iFacetFlag)
		{
			if ((iFacetFlag < 0) || (iFacetFlag >= 2))    // number of flags available
				return false;
			else
				return true;
		}

		public void setSelectable(boolean selectionFlag)
		{
			// Bit 0 holds "not selectable", so the all-clear default means selectable.
			pFacetFlags.set(0, !selectionFlag);
		}

		public boolean isSelectable()
		{
			return !pFacetFlags.get(0);
		}

		public void setClosedLoop(boolean closeLoopFlag)
		{
			pFacetFlags.set(1, closeLoopFlag);
		}

		public boolean isClosedLoop()
		{
			return pFacetFlags.get(1);
		}

		//------------------------------------------------- general geometry vertex data ----------------------------------------

		public ArrayList<PVector> VertexList = new ArrayList<PVector>();

		public boolean validVertexIndex(int vertex)
		{
			if ((vertex >= 0) && (vertex < VertexList.size()))
				return true;
			else
				return false;
		}
		
		public boolean hasVertices()
		{
  	  if (VertexList.size() > 0)
  	  	return true;
  	  else
  	  	return false;
		}
		
		public int getVertexCount()
		{
			return VertexList.size();
		}
		
		protected Plane3D pPlaneEqn = null;

  	public Plane3D getPlaneEqn()
  	{
  		return pPlaneEqn;
  	}

  	public void setPlaneEqn(Plane3D ptrPlaneEquation)
  	{
  	  pPlaneEqn = ptrPlaneEquation;
  	}

  	public void copyPlaneEqn(Plane3D fromPlaneEquation)
  	{
    	// Requires an existing plane; with pPlaneEqn null this throws NullPointerException.
    	pPlaneEqn.set(fromPlaneEquation);
  	}
  	
  	public boolean hasPlaneEqn()
  	{
  		if (pPlaneEqn != null)
  			return true;
  		else
  			return false;
  	}

  	/**
  	 * Reports whatever the last updatePlaneEqn() or setPlaneEqn() left, without re-checking the
  	 * vertices.
  	 */
  	public boolean isPlanar()
  	{
  		if (pPlaneEqn != null)
  			return true;
  		else
  			return false;
  	}

  	/**
  	 * Only the triangle, quad and polygon types can be planar. Every other type, and any list
  	 * without a usable triple, leaves pPlaneEqn null, so isPlanar() returns false.
  	 */
  	public boolean updatePlaneEqn()    // updates surface plane equation and returns true if it is a planar surface
  	{
      int    cV = VertexList.size();
  		boolean validPlane = false;
  		// The existing Plane3D object is reused and overwritten in place. A reference taken
  		// earlier from getPlaneEqn() sees the new coefficients, or the overwritten ones if the
  		// plane is then dropped.
  		Plane3D newPlane = pPlaneEqn;

  		switch (iShapeType)
  		{
    		case PApplet.TRIANGLES:      //  9
    		case PApplet.TRIANGLE_STRIP: // 10
    		case PApplet.TRIANGLE_FAN:   // 11
    		case 16:                     // QUADS
    		case 17:                     // QUAD_STRIP
    		case PApplet.POLYGON:        // 20
    		{
        	if (cV < 1)
        	{
        	  if (pPlaneEqn != null)
        	    pPlaneEqn = null;

        	  return false;
        	}

        	// With one or two vertices no plane is formed, validPlane stays false and the stored
        	// plane is cleared.
        	if (cV > 2)
        	{
        	  if (newPlane == null)
        	    newPlane = new Plane3D();

        	  PVector p0 = VertexList.get(0), p1 = VertexList.get(1), p2;

        	  for (int cP = 2; cP < cV; cP++)
        		{
        	  	p2 = VertexList.get(cP);
        	  	// When this fails, the else branch moves p1 on to the failing candidate, so p0 is
        	  	// kept and later vertices are tried as the third point.
        	  	if (newPlane.equation(p0, p1, p2))    // check collinearity by discarding intial point
        	  	{
        	  	  validPlane = true;
        	  		// Once a plane is found, every vertex from index 1, apart from indices cP and
        	  		// cP + 1, must lie on it. Any vertex off the plane clears the stored plane and
        	  		// reports non-planar.
        	  		for (int cPt = 1; cPt < cV; cPt++)
    	    	  	{
    	    	  		if ((cPt != cP) && (cPt != (cP + 1)) && !newPlane.isCoPlanar(VertexList.get(cPt)))
    	    	  		{
    	    	        if (pPlaneEqn != null)
    	        	      pPlaneEqn = null;

    	    	  	  	return false;
    	    	  		}
    	    	  	}
        	  	  break;
        	  	}
        	  	else
        	  		p1 = p2;
        		}
        	}

        	pPlaneEqn = validPlane ? newPlane : null;
    	    return validPlane;
    		}
    		default:
  	  	{
        	if (pPlaneEqn != null)
        	  pPlaneEqn = null;

  	  	  return false;
  	  	}
  		}
  	}

		public void getSurfaceNormal(PVector vNormal)          // ignores child geometry lists when defined
		{
  	  // Without a plane the normal defaults to +Z.
  	  if (isPlanar())    // planar
  	  	vNormal.set(pPlaneEqn.A, pPlaneEqn.B, pPlaneEqn.C);
  	  else
  	  	vNormal.set(0.0f, 0.0f, 1.0f);
		}
		
		public void getGeometricCentre(PVector geomCentre)
		{
  	  // A null argument is ignored, and an empty vertex list leaves the result at the origin.
  	  if (geomCentre != null)
  	  {
    	  geomCentre.set(0.0f, 0.0f, 0.0f);

    	  int iVertices = VertexList.size();

    	  if (iVertices > 0)
    	  {
    	  	PVector ptRef;
      	  float   cPt = 0.0f;

	    	  // The same vertex object listed again counts once towards the average, at a cost
	    	  // quadratic in vertex count. For example, a square (0,0,0),(2,0,0),(2,2,0),(0,2,0)
	    	  // with vertex 0 repeated at the end averages 4 points to (1,1,0).
	    	  ArrayList<PVector> dupList = new ArrayList<PVector>();    // so that each shared point is only added once to the centre

	    	  for (int cV = 0; cV < iVertices; cV++)
	    	  {
	    	  	ptRef = VertexList.get(cV);    // each point is a reference object, so we may have duplicates

	    	  	if (!dupList.contains(ptRef))
	  	      {
	    	  		dupList.add(ptRef);
	    	  	  geomCentre.add(ptRef);
	    	  	  cPt++;
	    	  	}
	    	  }

	    	  if (cPt > 0.0f)
	    	  {
	    	    geomCentre.x /= cPt;
	    	    geomCentre.y /= cPt;
	    	    geomCentre.z /= cPt;
	    	  }
    	  }
  	  }
		}

    // check all surfaces for an intersection point with hit line -- surfaces are reduced to triangles
    public int intersect(HitTestRay3D hRay, Geometry parentShape)
    {
    	PVector ptPlaneInter = new PVector();
    	int iIntersected = 0;

    	// With a stored plane there is one plane intersection plus a containment test, reported
    	// with index 0. Otherwise each triangle is tested, and types not listed below, POLYGON
    	// included, give no hits.
    	if (isPlanar())
  	  {
  	  	pPlaneEqn.intersect(hRay.ptStartPos, hRay.ptEndPos, ptPlaneInter);

  	  	if (insidePlanarSurface(ptPlaneInter))
  	  	{
  	  	  hRay.addHit(ptPlaneInter, 0, this, parentShape);
  	  	  iIntersected++;
  	  	}
  	  }
  	  else    // not in one plane, so test each triangle separately
  	  {
    	  int iV = VertexList.size();

    	  if (iV > 2)
    	  {
  	  	  switch (iShapeType)
  	  	  {
  	  	  	case 9: // TRIANGLES:
  	  	  		// Only complete triples are tested. For example, 7 vertices give triangles at 0
  	  	  		// and 3, and vertex 6 is ignored.
  	  	  		for (int pT = 0; pT <= iV - 3; pT += 3)    // always 3
  	  	  		{
  		  	  		PVector ptA = VertexList.get(pT);
  		  	  		PVector ptB = VertexList.get(pT + 1);
  		  	  		PVector ptC = VertexList.get(pT + 2);

  		  	  		if (intersectTriangle3D(hRay, ptA, ptB, ptC, ptPlaneInter))
  		  	  		{
    		  	  	  hRay.addHit(ptPlaneInter, pT, this, parentShape);
    	  	  	  	iIntersected++;
  		  	  		}
  	  	  		}
  	  		  break;
  	  	  	case 10: // TRIANGLE_STRIP:    // (every vertex connects to the previous two vertices)
  	  	  	{
  	  	  		if (iV > 2)
  	  	  		{
  	  		  		PVector ptA = VertexList.get(0);
  	  		  		PVector ptB = VertexList.get(1);
  	  		  		PVector ptC;

  	  		  		// On odd pT, B and C are swapped so every strip triangle keeps the winding of
  	  		  		// the first. The hit index is the triangle's last vertex.
  	  		  		for (int pT = 2; pT < iV; pT++)    // always 3 ++ remember the odd/even thing
    	  	  		{
  		  		  		ptC = VertexList.get(pT);

  	  		  		  if (pT % 2 == 0)        // odd numbered triangle
  	  		  		  {
    		  	  	  	if (intersectTriangle3D(hRay, ptA, ptB, ptC, ptPlaneInter))
    		  	  	  	{
      		  	  	  	hRay.addHit(ptPlaneInter, pT, this, parentShape);
      		  	  	  	iIntersected++;
    		  	  	  	}
  	  		  		  }
  	  		  		  else if (intersectTriangle3D(hRay, ptA, ptC, ptB, ptPlaneInter))    // even numbered triangle
    		  	  	{
  	    	  	  	hRay.addHit(ptPlaneInter, pT, this, parentShape);
  	    	  	  	iIntersected++;
    		  	  	}

  		  	  		  ptA = ptB;
  		  	  		  ptB = ptC;
    	  	  		}
  	  	  		}
  	  	  	}
  	  		  break;
  	  	  	case 11: // TRIANGLE_FAN:    // (every vertex connects to previous and to vertex 0)
  	  	  	{
  	  	  		if (iV > 2)
  	  	  		{
  	  	    		PVector ptA = VertexList.get(0);    // starting point
  	  	    		PVector ptB = VertexList.get(1);
  	  	    		PVector ptC;

  	  	    		for (int pT = 2; pT < iV; pT++)     // always 3
  	  	    		{
  	  	    			ptC = VertexList.get(pT);

  	  	    			if (intersectTriangle3D(hRay, ptA, ptB, ptC, ptPlaneInter))    // not sure about the point order here +++
  		  	  		  {
    		  	  	  	hRay.addHit(ptPlaneInter, pT, this, parentShape);
    		  	  	  	iIntersected++;
  		  	  		  }

  		  	  		  ptB = ptC;
  	  	    		}
  	  	  		}
  	  	  	}
  	  		  break;
  	  	  	case 16: // QUADS:
  	  	  	{
        		// Each quad A,B,C,D is split into triangles ABC and CDA, and hits report pT and pT
        		// + 2 respectively. Trailing vertices short of four are ignored.
        		for (int pT = 0; pT <= iV - 4; pT += 4)   // always 4
	    			{
	    	  		PVector ptA = VertexList.get(pT);
	    	  		PVector ptB = VertexList.get(pT + 1);
	    	  		PVector ptC = VertexList.get(pT + 2);

	    	  		if (intersectTriangle3D(hRay, ptA, ptB, ptC, ptPlaneInter))
		  	  		{
  	  	    		hRay.addHit(ptPlaneInter, pT, this, parentShape);
  	  	    		iIntersected++;
	  	  	  	}

      				PVector ptD = VertexList.get(pT + 3);

    	  			if (intersectTriangle3D(hRay, ptC, ptD, ptA, ptPlaneInter))
		  	  		{
  	  	    		hRay.addHit(ptPlaneInter, pT + 2, this, parentShape);
  	  	    		iIntersected++;
	  	  	  	}
	    			}
  	  	  	}
  	    	  break;
  	  	  	case 17: // QUAD_STRIP:    // (every vertex connects to the previous two vertices)
  	  	  	{
  	      	  // Quad strips advance two vertices per quad, and quad pT..pT+3 is split into ABC and
  	      	  // BDC. For example, 6 vertices give quads at 0 and 2.
  	      	  for (int pT = 0; pT <= iV - 4; pT += 2)
    	    		{
    	    			PVector ptA = VertexList.get(pT);
    	    			PVector ptB = VertexList.get(pT + 1);
    	    			PVector ptC = VertexList.get(pT + 2);

    	    	  	if (intersectTriangle3D(hRay, ptA, ptB, ptC, ptPlaneInter))
	    	  		{
	    	  			hRay.addHit(ptPlaneInter, pT, this, parentShape);
	    	    		iIntersected++;
	  	    	  	}

  		    		PVector ptD = VertexList.get(pT + 3);

    	    	  	if (intersectTriangle3D(hRay, ptB, ptD, ptC, ptPlaneInter))
	    	  		{
  	      			hRay.addHit(ptPlaneInter, pT + 3, this, parentShape);
  	      			iIntersected++;
	  	    	  	}
    	    		}
  	  	  }
  	    	  break;
  	  	  	default:
    	    			break;
  	  	  }
  	  	}
    	}

  	  return iIntersected;
    }

	  /**
	   * Requires pPlaneEqn to be non-null; it is reached only from the planar branch of
	   * intersect().
	   */
	  protected boolean insidePlanarSurface(PVector ptIntersect)    // not very speedy for large complex surfaces
	  {
  	  int iV = VertexList.size();

  	  if ( iV > 2)
  	  {
  	  	PVector ptA;
  	  	PVector ptB;
  	  	PVector ptC;

  	  	switch (iShapeType)
  	  	{
    	  	case PApplet.TRIANGLES: // 9:
    	    	{
    		  		for (int pT = 0; pT <= iV - 3; pT += 3)
    		  		{
    		    		ptA = VertexList.get(pT);
    		    		ptB = VertexList.get(pT + 1);
    		    		ptC = VertexList.get(pT + 2);

    		    		if (pPlaneEqn.insideTriangle(ptIntersect, ptA, ptB, ptC))    // we know which surface has been hit, but were we inside the surface?
    		    			return true;
    		  		}
    	    	}
    	  		break;
    	  	case PApplet.TRIANGLE_STRIP: // 10:
    	    	{
    	    		if (iV > 2)
    	    		{
      	    		ptA = VertexList.get(0);
      	    		ptB = VertexList.get(1);

      	    		for (int pT = 2; pT < iV; pT++)
    		    		{
      		    		ptC = VertexList.get(pT);

      		    		if (pT % 2 == 0)        // odd numbered triangle
      		    		{
      		    			if (pPlaneEqn.insideTriangle(ptIntersect, ptA, ptB, ptC))
      		    				return true;
      		    		}
      		    		else                  // even numbered triangle -- swap B and C orders
      		    		{
      		    			if (pPlaneEqn.insideTriangle(ptIntersect, ptA, ptC, ptB))
      		    				return true;
      		    		}

      		    		ptA = ptB;
      		    		ptB = ptC;
    		    		} // end for
    	    		}
    	    	}
    	  		break;
    	  	case PApplet.TRIANGLE_FAN: // 11:
    	  	  {
    	  	    if (iV > 2)
    	    		{
    	    			ptA = VertexList.get(0);
    	    			ptB = VertexList.get(1);

    	    			for (int pT = 2; pT < iV; pT++)     // this is even simpler, since all orders are the same
    	    			{
    	    				ptC = VertexList.get(pT);

    	    				if (pPlaneEqn.insideTriangle(ptIntersect, ptA, ptB, ptC))
    	    					return true;

    	    				ptB = ptC;
    		    		} // end for
    	    		}
    	  	  }
  	    		break;
    	  	case 16: // QUADS
    	    	{
    	    		for (int pT = 0; pT <= iV - 4; pT += 4)
    	    		{
    		    		ptA = VertexList.get(pT);
    		    		ptB = VertexList.get(pT + 1);
    		    		ptC = VertexList.get(pT + 2);

    		    		if (pPlaneEqn.insideTriangle(ptIntersect, ptA, ptB, ptC))
    		    			return true;

      	    		PVector ptD = VertexList.get(pT + 3);    // so that we don't have to enter the same vertices in several times

  		    		  if (pPlaneEqn.insideTriangle(ptIntersect, ptC, ptD, ptA))
    		    			return true;
    	    		}
    	    	}
    	  		break;
    	  	case 17: // QUAD_STRIP
    	    	{
      	  		for (int pT = 0; pT <= iV - 4; pT += 2)         // every vertex connects to the previous two vertices
      	  		{
      	    		ptA = VertexList.get(pT);
      	    		ptB = VertexList.get(pT + 1);
      	    		ptC = VertexList.get(pT + 2);

      	    		if (pPlaneEqn.insideTriangle(ptIntersect, ptA, ptB, ptC))
      	    			return true;

      		    	PVector ptD = VertexList.get(pT + 3);

      	    		if (pPlaneEqn.insideTriangle(ptIntersect, ptB, ptD, ptC))
      	    			return true;
      	    	}
    	    	}
    	  		break;
    	  	case PApplet.POLYGON: // 20:
    	    	{
    		    	PVector ptD;
    		    	float   fAngle;
    		    	float   fSum;
    		    	float   fSumA = 0.0f;
    		    	PVector vCross = new PVector();
    		    	PVector lp = new PVector();

    		    	ptC = VertexList.get(0);

    		    	// Walks all iV edges, and the last pass pairs the final vertex with vertex 0.
    		    	// The polygon is therefore always treated as closed, whatever isClosedLoop()
    		    	// says.
    		    	for (int cV = 0; cV < iV; cV++)
    		    	{
    		    		if (cV >= iV - 1)
    		    	    ptD = VertexList.get(0);        // wrap around to the first point
    		    	  else
    		    	    ptD = VertexList.get(cV + 1);   // else get next point in shape

    		    		ptA = ptIntersect;
    		    		ptB = ptC;
    		    	  ptC = ptD;
    	
    		    	  fAngle = angle3D(ptA, ptB, ptC);     // still not sure about the direciton of this calculation +++

    		    	  // A point lying on an edge sees that edge at ±π, so it counts as inside
    		    	  // before the sum is finished.
    		    	  if (veryClose(PApplet.abs(fAngle), PApplet.PI))
    	  	  		  return true;		// point lies along edge line, with or without wrap

    		    	  crossProduct3D(ptA, ptB, ptC, vCross);
    	
    		    		if (cV == 0)         // first point is a starting reference
    		    	  {
    		    			lp.set(vCross);
    		    			fSum = fAngle;
    		    		}
    		    		else
    		    		{
    		    			// Each angle is signed by whether its cross product falls on the same
    		    			// side as the first edge's, so angles swept the opposite way cancel
    		    			// out.
    		    			if (pPlaneEqn.isSameSide(lp, vCross))
    		    	  	fSum = fAngle;
    		    			else
    		    				fSum = -fAngle;
    		    		}
    	
    		    	  fSumA += fSum;     //  keep a running total of the angle difference for each point around the internal plane
    		    	} // end for
    	
    		    	// An inside point sweeps close to a full turn in either direction and an
    		    	// outside point sums close to zero. The limit is 99% of 2π (6.2832 × 0.99 ≈
    		    	// 6.2204), which leaves about 0.063 radians for rounding.
    		    	if (PApplet.abs(fSumA) > 6.220353627204895)    // just under a full turn
    		    		return true;
    	    	}
    	  		break;
    	  	default:
    	  		break;
  	  	}
  	  }
    	 
  	  return false;
	  }
  	
	  public void drawSurfaceNormal()
  	{
  		// Draws through the enclosing lib3D's canvas, which must be set before this is called.
  		if (isPlanar())
    		pCanvas.normal(pPlaneEqn.A, pPlaneEqn.B, pPlaneEqn.C);
  	}

	}   // end Facet class
  
  public class Vertex3D extends PVector     // variation to PVector which includes link flags to parent line or surface
  {
		//------------------------- Vertex Reference -----------------------

		public PVector   ptRef = null;

	  //------------------------- Vertex Flags -----------------------

  	private BitSet pBitFlags = new BitSet(2);    // default is all clear

  	public boolean isValidStatus(int iVtxFlag)
  	{
  		if ((iVtxFlag < 0) || (iVtxFlag >= 2))    // number of flags available
  			return false;
  		else
  			return true;
  	}

  	public void setStatus(int iVtxFlag, boolean bFlagValue)
  	{
  		if (isValidStatus(iVtxFlag))
        pBitFlags.set(iVtxFlag, bFlagValue);
  	}

  	public boolean getStatus(int iVtxFlag)
  	{
  		// Out-of-range flags read as false, and setStatus() ignores them without a message.
  		return isValidStatus(iVtxFlag) ? pBitFlags.get(iVtxFlag) : false;
  	}

  	// Vertex is a duplicate -- it is not moved or transformed
  	public boolean isDuplicate()
  	{
  		return pBitFlags.get(0);
  	}

  	// Vertex is shared with other objects, so it is not transformed
  	public void setShared(boolean bCommonVertex)
  	{
      pBitFlags.set(1, bCommonVertex);
  	}

  	public boolean isShared()
  	{
  		return pBitFlags.get(1);
  	}

  	/** Displays an error message for an invalid vertex bit flag value.
  	 * @param strCaller the method where the error occurred.
  	 */
  	private void printBitFlagError(String strCaller)
  	{
  	  PApplet.println("ERROR: Invalid vertex flag value given in " + strCaller + "().");
  	}

  	//------------------------- Vertex Methods -----------------------
  	
  	public Vertex3D(PVector vPos)
  	{
  		set(vPos);
  	}

  	/**
  	 * PVector.set(PVector) runs here, so ptRef stays null. Only the constructors that also take a
  	 * flag record the reference.
  	 */
  	public Vertex3D(Vertex3D ref)
  	{
  		set(ref);
  	}

  	public Vertex3D(PVector vPos, int iFlags)
		{
  		set(vPos, iFlags);
		}

  	public Vertex3D(Vertex3D ref, int iFlags)
		{
  		set(ref, iFlags);
		}

  	public Vertex3D(float px, float py, float pz, int iFlags)
  	{
  		set(px, py, pz, iFlags);
  	}

  	public Vertex3D(float px, float py, float pz)
  	{
  		set(px, py, pz);
  	}

  	/**
  	 * iFlags is a bit index (0 duplicate, 1 shared), not a mask. It sets that bit and leaves the
  	 * other as it was. The reference is kept and its coordinates copied, and a null reference
  	 * changes nothing.
  	 */
  	public void set(PVector ptRef, int iFlags)
  	{
  	  if (ptRef != null)
      {
    		this.ptRef = ptRef;
        super.set(ptRef.x, ptRef.y, ptRef.z);

        if (!isValidStatus(iFlags))
        	printBitFlagError("Vertex3D.set");
        else
        	pBitFlags.set(iFlags);
      }
  	}

  	public void set(float px, float py, float pz, int iFlags)
  	{    // pointer remains untouched, overwriting a reference point
      super.set(px, py, pz);

      if (!isValidStatus(iFlags))
      	printBitFlagError("Vertex3D.set");
      else
      	pBitFlags.set(iFlags);
  	}

  	public void detach()
  	{
  	  // ptRef must be non-null whenever either flag is set. The new point takes the old
  	  // reference's coordinates, not this vertex's own.
  	  if (pBitFlags.get(0) || pBitFlags.get(1))    // if duplicate or shared, then
      {
      	ptRef = new PVector(ptRef.x, ptRef.y, ptRef.z);    // detach from the main set of points and create this as a new independent point
        pBitFlags.set(1, false);
        pBitFlags.set(0, false);
      }
  	}

  	public void transform(Transform3D referenceFrame)
  	{
      // Shared and duplicate vertices are skipped here, while moveBy() skips only duplicates, so a
      // shared vertex still moves.
      if ((referenceFrame != null) && !isShared() && !isDuplicate())
      	referenceFrame.applyTo(this);
  	}

  	public void moveBy(float shiftX, float shiftY, float shiftZ)     // move child points
  	{
      if (!isDuplicate())
      	super.add(shiftX, shiftY, shiftZ);
  	}
  }

  public class AttributeList
  {
  	private HashMap<Integer, Float>   mapAttributes = new HashMap<Integer, Float>();    // use HashMap<> where you don't care about the order of iteration over the keys

  	/**
  	 * Returns this so calls can be chained.
  	 */
  	public AttributeList set(int iAttributeID, float fAttribValue)
  	{
    	mapAttributes.put(iAttributeID, fAttribValue);
    	return this;
  	}

  	public float get(int iAttributeID)
  	{
  		// A missing ID reads as 0, the same as a stored 0, so use contains() to tell them apart.
  		// Setting an ID again overwrites its value.
  		if (mapAttributes.containsKey(iAttributeID))
        return mapAttributes.get(iAttributeID);
  		else
  	    return 0.0f;
  	}

  	public boolean contains(int iAttributeID)
  	{
  	  return mapAttributes.containsKey(iAttributeID);
  	}

  	public void clear()
  	{
    	mapAttributes.clear();
  	}
  }
  
  //------------------------------- GEOMETRY DATA CLASS --------------------------------

  public class GeometryList extends Facet
  {
	  //------------------------- CHILD GEOMETRY LIST -----------------------
  	
  	protected ArrayList<GeometryInterface>    aChildList = new ArrayList<GeometryInterface>();    // arrayList of child geometries - this is so that we don't have to go through all geometry objects looking for children
  	
  	//------------------------- BOUNDING BORDER DATA -----------------------
  	
  	protected BoundingBox3D      pExtents;               // covers all child shape points

  	public GeometryList()
  	{
  		super();
  		pExtents = new BoundingBox3D();
  	}

  	//------------------------- CHILD GEOMETRY METHODS -----------------------
  	
	  public Geometry addChildAsGeometry()
  	{
	  	return addChildAsGeometry(PApplet.POLYGON, null);
  	}

	  public Geometry addChildAsGeometry(int shapeType)
  	{
	  	return addChildAsGeometry(shapeType, null);
  	}

	  public Geometry addChildAsGeometry(GeometryInterface ptrParentShape)
  	{
	  	return addChildAsGeometry(PApplet.POLYGON, ptrParentShape);
  	}

	  public Geometry addChildAsGeometry(int shapeType, GeometryInterface ptrParentShape)
  	{
  		Geometry  pGeomChild = new Geometry();
    	
    	if (addChild(pGeomChild, ptrParentShape))
    	{
    		pGeomChild.setShapeType(shapeType);
    		pGeomChild.setParent(ptrParentShape);
      	return pGeomChild;
    	}

  		return null;
  	}
  	
  	public boolean addChild(GeometryInterface ptrChild)
  	{
	  	if ((ptrChild != null) && aChildList.add(ptrChild))
	  	{
	    	return true;
	  	}

	  	return false;
  	}

  	 /**
  	  * Unlike addChild(child), this always sets the child's parent, to null if none is given.
  	  */
  	 public boolean addChild(GeometryInterface ptrChild, GeometryInterface ptrParentShape)    // append to geometry list
  	 {
    	if (ptrChild != null)
    	{
    	  ptrChild.setParent(ptrParentShape);
    	  return aChildList.add(ptrChild);
    	}

    	return false;
  	 }

  	/**
  	 * A null child returns false, and an index outside 0..size throws from ArrayList.add.
  	 */
  	public boolean insertChild(int cChild, GeometryInterface ptrChild)    // insert into position geometry list
  	{
  		int iOldSize = aChildList.size();

    	if (ptrChild != null)
    		aChildList.add(cChild, ptrChild);

    	if (iOldSize < aChildList.size())
        return true;

    	return false;
  	}

  	public boolean removeChild(int cChild)
  	{
  		int iOldSize = aChildList.size();

  		// An int argument selects ArrayList.remove(int), removing by position. A bad index throws
  		// rather than returning false.
  		aChildList.remove(cChild);

    	if (iOldSize > aChildList.size())
    		return true;

    	return false;
  	}

  	public GeometryInterface getChild(int cChild)
  	{
    	if ((cChild >= 0) && (cChild < aChildList.size()))
      	return aChildList.get(cChild);

    	return null;
  	}

  	public Geometry getChildAsGeometry(int cChild)
  	{
      GeometryInterface ptrGeometry = getChild(cChild);

    	if (ptrGeometry instanceof Geometry)
    		return (Geometry)ptrGeometry;
    	else
    		return null;
  	}
  	
  	public int getChildCount()
  	{
  	  return aChildList.size();
  	}

  	public boolean validChildIndex(int cChild)
  	{
    	if ((cChild >= 0) && (cChild < aChildList.size()))
      	return true;
    	else
      	return false;
  	}

  	public void setChildColor(int cChild, int clrSurface)
  	{
  	  // A negative index colours every child, while other out-of-range indices are ignored.
  	  if (cChild < 0)
  	  {
  		  for (GeometryInterface obj: aChildList)
  	  	  obj.setColor(clrSurface);
  	  }
  	  else if (validChildIndex(cChild))
    	  aChildList.get(cChild).setColor(clrSurface);       // set the colour of one of the child geometry objects
  	}
 	
  	public void drawChildren(int iOptions, int iDisplayMode)
  	{
  	  for (GeometryInterface obj: aChildList)
  		  obj.draw(iOptions, iDisplayMode);
  	}
 	
  	public int intersectChildren(HitTestRay3D hit)
  	{
  		int iHits = 0;
  		
  		if (hit != null)
  		{
    	  for (GeometryInterface obj: aChildList)
    		  iHits += obj.intersect(hit);
  		}
  		
  		return iHits;
  	}

  	public int pickSelect(HitTestRay3D hit)
  	{
  		int iHits = 0;
  		
  		if (hit != null)
  		{
    	  for (GeometryInterface obj: aChildList)
    	  {
    	  	// Unlike intersectChildren(), children that are not selectable are skipped.
    	  	if (obj.isSelectable())
    	  		iHits += obj.intersect(hit);
    	  }
  		}
  		
  		return iHits;
  	}

  	//------------------------- BOUNDING BOX DATA METHODS -----------------------
  	
	  public void setBoundingBox(BoundingBox3D ptrExtents)
		{
  		pExtents.set(ptrExtents);
		}
  	
  	/**
  	 * Stores the given object itself, so later changes through either reference are shared.
  	 */
  	public void replaceBoundingBox(BoundingBox3D ptrExtents)
  	{
    	pExtents = ptrExtents;
  	}

  	public BoundingBox3D getBoundingBox()
  	{
    	return pExtents;
  	}
  	
  	public void getCentrePos(PVector ptCentre)    // or simply add up all Geom positions and divide by total
  	{
  	  // Midpoint of the box, not an average of vertices. For example, min (0,0,0) and max (4,2,0)
  	  // give (2,1,0).
  	  if (ptCentre != null)
  	    interpolate3D(pExtents.ptMin, pExtents.ptMax, 0.5f, ptCentre);
  	}

  	public void transformChildren(Transform3D referenceFrame)
  	{
  	  for (GeometryInterface obj: aChildList)
  		  obj.transform(referenceFrame);
  	}

  	public void moveChildren(float shiftX, float shiftY, float shiftZ)
  	{
  	  for (GeometryInterface obj: aChildList)
  		  obj.moveBy(shiftX, shiftY, shiftZ);
  	}

  	public void rescaleChildren(PVector ptCentre, PVector ptPosRefRotation, PVector ptRotScaleEnd, PVector ptPosScaleEnd)
  	{
  	  for (GeometryInterface obj: aChildList)
  		  obj.rescale(ptCentre, ptPosRefRotation, ptRotScaleEnd, ptPosScaleEnd);
  	}

  	public void updateChildren(boolean bHasParent)
  	{
  		// Extents are reset first, and each child is updated before its box is merged, so the
  		// result covers the children as updated.
  		pExtents.reset();
  		
  	  for (GeometryInterface obj: aChildList)         // and recalculate the bounding border for all geometry objects
  	  {
  	    obj.update(bHasParent);
  	    pExtents.update(obj.getBoundingBox());
  	  }
  	}

  	public void clearChildren()
  	{
    	int iShapes = aChildList.size();

    	// Each child is cleared before the list drops its references.
    	for (int cShape = 0; cShape < iShapes; cShape++)
    		aChildList.get(cShape).clear();

    	aChildList.clear();
  	}

  }     // end of GeometryList class
  
}     // end lib3D class
