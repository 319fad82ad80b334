import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

//-----------------------------------------------------------------
// LIB3D
// 3D library Class
//-----------------------------------------------------------------

public class lib3D {
  public DisplaySettings      DefaultSettings    = new DisplaySettings();
  
  private PGraphics           pCanvas            = null;  
  
  private PApplet             pApplet            = null;
  
  //---------------------------------------------------------------------------------
  // GEOMETRY INTERFACE
  // Interface for geometric elements
  //---------------------------------------------------------------------------------
  public interface GeometryInterface {
    public boolean isVisible();
    public void setVisible (boolean _isVisible);
    public boolean isSelectable();
    public void setSelectable (boolean _isSelectable);
    public GeometryInterface getParent();
    public void setParent (GeometryInterface _parent);
    public int getColor();
    public void setColor(int _elColor);
    public boolean isTransparent();
    public boolean isPlanar();
    public int getElementType();
    public void setElementType(int _elType);
    public void update (boolean br);
    public BoundingBox3D getBoundingBox();
    public void clear();
    public void moveBy (float x, float y, float z);
    public void rescale (PVector ptMin, PVector szOld, PVector ptMinNew, PVector szNew);
    public void transform (Transform3D xform);
    public int intersect (HitTestRay3D ray);
    public boolean draw(int iDrawMode, int iColorMode);
  }
  
  //---------------------------------------------------------------------------------
  // GEOMETRY UPDATE CALLBACK INTERFACE
  // A class may use to implement update routine upon geometry update
  //---------------------------------------------------------------------------------  
  public interface GeometryUpdateCallback {
    public void handleUpdate(Geometry geometry, boolean isFinal);
  }
  
  //---------------------------------------------------------------------------------
  // ATTRIBUTE LIST CLASS
  // Attribute class
  //---------------------------------------------------------------------------------  
  public class AttributeList {
    private HashMap<Integer, Float>  mapAttributes    = new HashMap<Integer, Float>();
    
    public AttributeList() { }

    /**
     * This returns the list itself so calls can be chained.
     */
    public AttributeList set(int iAttrib, float fValue) {
      mapAttributes.put(iAttrib, fValue);
      return this;
    }
    
    public float get(int iAttrib) {
      // A missing key reads as 0. Use contains to tell it apart from a stored 0.
      if (mapAttributes.containsKey(iAttrib)) {
        return mapAttributes.get(iAttrib);
      }
      return 0.f;
    }
    
    public boolean contains(int iAttrib) {
      return mapAttributes.containsKey(iAttrib);
    }
    
    public void clear() {
      mapAttributes.clear();
    }
  };
  
  //---------------------------------------------------------------------------------
  // GEOMETRY BASE
  // Geometry class
  //---------------------------------------------------------------------------------
  private class BaseGeometry extends GeometryList {
    /**
     * Status bits: 0 hidden, 1 shape modified, 2 locked against selection, 3 update in progress, 5
     * duplicate check pending. Only indexes 0 to 5 are accepted; setStatus ignores others and
     * getStatus reports false for them.
     */
    private BitSet  pBitFlags                = new BitSet(6);
    
    protected ArrayList<Facet>    FacetList  = new ArrayList<Facet>();
    
    private BaseGeometry() { }
    
    // Status
    public boolean isValidStatus(int iStatus) {
      if ((iStatus >= 0) && (iStatus < 6)) {
        return true;
      }
      return false;
    }
    
    public void setStatus(int iStatus, boolean isOn) {
      if (isValidStatus(iStatus)) {
        pBitFlags.set(iStatus, isOn);       
      }
    }
    
    public boolean getStatus(int iStatus) {
      if (isValidStatus(iStatus)) {
        return pBitFlags.get(iStatus);
      }
      return false;
    }
    
    // Visibility (flag 0 = hidden)
    public void setVisible(boolean isVisible) {
      setStatus(0, !isVisible);
    }
    
    public boolean isVisible() {
      return !getStatus(0);
    }
    
    // Selection (flag 2 = locked)
    @Override
    public void setSelectable(boolean isSelectable) {
      setStatus(2, !isSelectable);
    }
    
    @Override
    public boolean isSelectable() {
      return !getStatus(2);
    }
    
    // Modification
    public void setShapeModified(boolean isModified) {
      setStatus(1, isModified);
    }
    
    public boolean isShapeModified() {
      return getStatus(1);
    }
    
    // Updating
    public void setUpdating(boolean isUpdating) {
      setStatus(3, isUpdating);
    }
    
    public boolean isUpdating() {
      return getStatus(3);
    }
    
    // Duplicates
    public void setCheckDuplicates(boolean checkDuplicates) {
      setStatus(5, checkDuplicates);
    }
    
    public boolean getCheckDuplicates() {
      return getStatus(5);
    } 
    
    public boolean validFacetIndex(int i) {
      if ((i >= 0) && (i < FacetList.size())) {
        return true;
      }
      return false;
    }
    
    public Facet addFacet(int _type, int... iVertexIndexes) {
      Facet fac = new Facet(_type);
      
      if (fac != null) {
        for (int iVIx : iVertexIndexes) {
          if (validVertexIndex(iVIx)) {
            // Facets store the vertex objects themselves, not indexes. Moving a vertex in place
            // moves it in every facet, but removeVertex or setVertexAsReference leaves facets
            // holding the old object. Invalid indexes are dropped silently, so a facet can end up
            // with fewer vertexes than requested.
            fac.VertexList.add(getVertex(iVIx));
          }
        }
        
        // Types 10 and 17 close when the last two indexes repeat the first two, e.g. 0,1,2,3,0,1.
        // Type 11 needs only the last index to equal the second, e.g. 5,6,7,6. Four or more
        // indexes are required in both cases.
        if (((_type == 10) ||
             (_type == 17)) &&
             (iVertexIndexes.length > 3) &&
             (iVertexIndexes[0] == iVertexIndexes[iVertexIndexes.length-2]) &&
             (iVertexIndexes[1] == iVertexIndexes[iVertexIndexes.length-1])){
             
          fac.setClosedLoop(true); // autoclosed if last two vertexes same as first two
        }
        
        if ((_type == 11) &&
            (iVertexIndexes.length > 3) &&
            (iVertexIndexes[1] == iVertexIndexes[iVertexIndexes.length-1])) {
            
          fac.setClosedLoop(true);
        }
        
        this.setShapeType(0);
        FacetList.add(fac);
      }
      
      return fac;
    }
    
    public int getFacetCount() { 
      return FacetList.size();
    }
    
    // Index -99 selects the last facet
    public Facet getFacet(int i) {
      // -99 on an empty list becomes -1, which fails validation, so the method returns null.
      if (i == -99) {
        i = FacetList.size()-1;
      }
      
      if (validFacetIndex(i)) {
        return FacetList.get(i);
      }
      return null;
    }
    
    public void setFacetSelectable(int i, boolean isSelectable) {
      if (i == -99) {
        i = FacetList.size()-1;
      }
      
      if (validFacetIndex(i)) {
        Facet fac = FacetList.get(i);
        fac.setSelectable(isSelectable);
      }
    }
    
    public boolean getFacetSelectable(int i) {
      if (i == -99) {
        i = FacetList.size()-1;
      }
      
      if (validFacetIndex(i)) {
        Facet fac = FacetList.get(i);
        return fac.isSelectable();
      }
      
      return false;
    }

    public boolean removeFacet(int i) {
      int iSize = FacetList.size();
      if (validFacetIndex(i)) {
        FacetList.remove(i);
      }      
      // This reports true only if the list actually shrank, so an invalid index gives false.
      if (iSize > FacetList.size()) {
        return true;
      }
      return false;
    }
    
    @Override
    public boolean hasVertices() {
      if (VertexList.size() > 0) {
        return true;
      }
      return false;
    }
    
    //---------------------------------------------------------------------------------
    // Vertex Methods
    //---------------------------------------------------------------------------------    
    // Vertex - add/set/get/move
    public PVector addVertex(PVector pt) {
      PVector ptResult = null;
      
      if (pt != null) {
        ptResult = addVertex(pt.x, pt.y, pt.z);
      }
      
      return ptResult;
    }
    
    public PVector addVertex(float x, float y, float z) {
      Vertex3D vx = new Vertex3D(x, y, z);
      
      setShapeModified(true); // Modified
      VertexList.add(vx);
      
      return vx;
    }
    
    public Vertex3D addVertexAsReference(PVector pt, int iReferenceType) {
      if (pt != null) {  
        Vertex3D vx = new Vertex3D(pt, iReferenceType);
        
        if (vx != null) {
          VertexList.add(vx);
          
          setCheckDuplicates(true); // Duplicates
          setShapeModified(true); // Modified
        }
        
        return vx;
      }
      return null;
    }

    public Vertex3D addSharedVertex(PVector ptShared) {
      // Reference type 1 is what this method treats as shared.
      return addVertexAsReference(ptShared, 1);
    }

    // Add at index
    public PVector insertVertex(int i, PVector pt) {
      PVector ptResult = null;
      
      if (pt != null) {
        ptResult = insertVertex(i, pt.x, pt.y, pt.z);
      }
      
      return ptResult;
    }
    
    public PVector insertVertex(int i, float x, float y, float z) {
      PVector ptResult = null;
      
      if (validVertexIndex(i)) {
        Vertex3D vx = new Vertex3D(x, y, z);
        
        VertexList.add(i, vx);
        setShapeModified(true); // Modified
        
        ptResult = vx;
      }
      
      return ptResult;
    } 
    
    public boolean insertVertexAsReference(int i, PVector pt, int iReferenceType) {
      if (pt != null) {
        Vertex3D vx = new Vertex3D(pt, iReferenceType);
        
        VertexList.add(i, vx);
        
        setCheckDuplicates(true); // Duplicates
        setShapeModified(true); // Modified
        return true;
      }
      return false;
    }
    
    // Set
    public boolean setVertex(int i, PVector pt) {
      if (pt != null) {
        return setVertex(i, pt.x, pt.y, pt.z);
      }
      return false;
    }
    
    public boolean setVertex(int i, float x, float y, float z) {
      if (validVertexIndex(i)) {
        VertexList.get(i).set(x, y, z);
        setShapeModified(true); // Modified
        return true;
      }
      return false;
    }
    
    public boolean setVertexAsReference(int i, PVector pt, int iReferenceType) {
      if ((pt != null) && (validVertexIndex(i))) {
        Vertex3D vx = new Vertex3D(pt, iReferenceType);
        
        VertexList.set(i, vx);
        
        setCheckDuplicates(true); // Duplicates
        setShapeModified(true); // Modified
        return true;
      }
      return false;
    }
    
    public PVector getVertex(int i) {
      if (validVertexIndex(i)) {
        return VertexList.get(i);
      }
      return null;
    }
    
    public Vertex3D getAsVertex3D(int i) {
      if (validVertexIndex(i)) {
        PVector pt = VertexList.get(i);
        return (Vertex3D) pt;
      }
      return null;
    }
    
    public boolean isSharedVertex(int i) {
      if (validVertexIndex(i)) {
        return getAsVertex3D(i).isShared();
      }
      return false;
    }
    
    public boolean isDuplicateVertex(int i) {
      if (validVertexIndex(i)) {
        return getAsVertex3D(i).isDuplicate();
      }
      return false;      
    }

    // Remove Vertex    
    public boolean removeVertex(int i) {
      if (validVertexIndex(i)) {
        VertexList.remove(i);
        
        setCheckDuplicates(true); // Duplicates
        setShapeModified(true); // Modified
        return true;
      }
      return false;
    }
    
    // Remove all vertexes
    public void clear() {
      // Only vertexes are removed. FacetList is left as is, and Geometry.clear also clears
      // children.
      setShapeModified(true); // Modified
      VertexList.clear();
    }
    
    // Move vertex (float)
    public void moveVertex(int i, float x, float y, float z) {
      if (validVertexIndex(i)) {
        Vertex3D vx = getAsVertex3D(i);
        
        if ((vx != null) && (!vx.isShared())) {
          setShapeModified(true); // Modified
          vx.add(x, y, z);
        }
      }
    }
    
    // Move vertex (PVector)
    public void moveVertex(int i, PVector pt) {
      if (pt != null) {
        moveVertex(i, pt.x, pt.y, pt.z);
      }
    }    
    
    private void checkForDuplicateVertexes() {
      int iVxCount = getVertexCount();
      
      if (iVxCount > 0) {
        // Set all to non-duplicate
        for (int i=0; i<iVxCount; i++) {
          Vertex3D vx;
          
          if ((vx = getAsVertex3D(i)) != null) {
            vx.setStatus(0, false);
          }
        }
        
        // Find duplicates (same instance appearing more than once)
        for (int i=0; i<iVxCount; i++) {
          Vertex3D vx;
          
          if ((vx = getAsVertex3D(i)) != null) {
            if (!vx.isDuplicate()) {
              int iDupeCount = 0;
              
              for (int j=0; j<iVxCount; j++) {
                Vertex3D vxN = getAsVertex3D(j);
                
                // Vertexes are compared by identity, not by coordinates. Two separate vertexes at
                // the same point are never flagged.
                if (vx == vxN) {
                  if (iDupeCount > 0) {
                    vxN.setStatus(0, true); // Set as duplicate
                  }
                  iDupeCount++;
                }
              }
            } // !vx.isDuplicate()
          } // vx
        }
      } // iVxCount > 0
    } // function
    
    public void transform(Transform3D xform) {
      // The updating flag guards against re-entry. Geometry overrides call update and child
      // methods, which could otherwise loop back here.
      if ((xform != null) && (!isUpdating())) {
        setUpdating(true);
        
        int iVxCount = getVertexCount();
        int i;

        for (i=0; i<iVxCount; i++) {
          xform.applyTo(getVertex(i));
        }
        
        setShapeModified(true); // Modified
        setUpdating(false);
      }
    }
    
    public void moveBy(float x, float y, float z) {
      if (!isUpdating()) {
        setUpdating(true);
        
        int iVxCount = getVertexCount();
        int i;

        for (i=0; i<iVxCount; i++) {
          // moveVertex skips shared vertexes, so moveBy leaves them in place. transform and
          // moveObject do not skip them.
          moveVertex(i, x, y, z);
        }
        
        setShapeModified(true); // Modified
        setUpdating(false);
      }
    }
    
    public void rescale(PVector ptMinOld, PVector szOld, PVector ptMinNew, PVector szNew) {
      if (!isUpdating()) {
        PVector pt;
        int iVxCount = getVertexCount();
        int i;
        
        setUpdating(true);        

        // New size is at least 1 in each direction
        if (szNew.x < 1.f) {
          szNew.x = 1.f;
        }
        if (szNew.y < 1.f) {
          szNew.y = 1.f;
        }
        if (szNew.z < 1.f) {
          szNew.z = 1.f;
        }
        
        // Apply scale
        for (i=0; i<iVxCount; i++) {
          pt = getVertex(i);
          
          // Each vertex keeps its relative position in the box. Example: old min 0, size 10, x 5
          // gives ratio 0.5. With new min 100 and size 20 it lands at 110, a move of 105. An axis
          // with zero old size maps every vertex to the new min.
          float fXRatio = ((veryClose(szOld.x, 0.f)) ? 0.f : (pt.x - ptMinOld.x) / szOld.x);
          float fYRatio = ((veryClose(szOld.y, 0.f)) ? 0.f : (pt.y - ptMinOld.y) / szOld.y);
          float fZRatio = ((veryClose(szOld.z, 0.f)) ? 0.f : (pt.z - ptMinOld.z) / szOld.z);
          
          float fXNew = ptMinNew.x + (fXRatio * szNew.x);
          float fYNew = ptMinNew.y + (fYRatio * szNew.y);
          float fZNew = ptMinNew.z + (fZRatio * szNew.z);
          
          moveVertex(i, fXNew-pt.x, fYNew-pt.y, fZNew-pt.z);
        }
        
        // The flag is cleared before update so the update is not blocked by the guard.
        setUpdating(false);
        update(false);
      } // !isUpdating()
    } // rescale
    
    public void update(boolean isFinal) {
      // The plane equations are recomputed only when the shape changed, unless isFinal forces it.
      // No work is done while another update is in progress.
      if (!isUpdating() && (isFinal || isShapeModified())) {
        setUpdating(true);
        
        updatePlaneEqn();
        
        for (Facet fac : FacetList) {
          fac.updatePlaneEqn();
        }
        
        setShapeModified(false); 
        setUpdating(false);
      }
      
      // This runs outside the updating guard and is cleared after one pass. It is triggered by
      // reference adds, replaces and removals.
      if (getCheckDuplicates()) { // Check for duplicates (one time on finish)
        checkForDuplicateVertexes();
        setCheckDuplicates(false);
      }
    }
    
    @Override
    protected void drawDraftOutline() {
      super.drawDraftOutline();
      
      for (Facet fac : FacetList) {
        fac.drawDraftOutline();
      }
    }
    
    @Override
    protected void drawOutline() {
      super.drawOutline();
      
      for (Facet fac : FacetList) {
        fac.drawOutline();
      }
    }
    
    @Override
    protected void drawSurface() {
      super.drawSurface();
      
      for (Facet fac : FacetList) {
        fac.drawSurface();
      }
    }
    
  }; // Base Geometry Class
  
  
  //---------------------------------------------------------------------------------
  // Geometry Class
  //---------------------------------------------------------------------------------
  public class Geometry extends BaseGeometry implements GeometryInterface {
    public AttributeList  Attributes = new AttributeList();
    public Object         Data = null;
    
    private GeometryUpdateCallback pUpdateCallback = null;
    
    protected GeometryInterface    pParent         = null;
    protected int                  iColor          = 0;
    protected int                  iElementType    = 0;
    
    public Geometry() { }

    // Event handler
    public void setUpdateCallback(GeometryUpdateCallback updateCallback) {
      pUpdateCallback = updateCallback;
    }
    
    public GeometryUpdateCallback getUpdateCallback() {
      return pUpdateCallback;
    }
    
    // Parent
    @Override
    public boolean addChild(GeometryInterface child) {
      return addChild(child, this);
    }
    
    public void setParent(GeometryInterface parent) {
      this.pParent = parent;
    }
    
    public GeometryInterface getParent() {
      return pParent;
    }
    
    @Override
    public Geometry addChildAsGeometry() {
      // Type 20 is the default element type for children added without one.
      return addChildAsGeometry(20, this);
    }
    
    @Override
    public Geometry addChildAsGeometry(int _etype) {
      return addChildAsGeometry(_etype, this);
    }
    
    // Color
    public void setColor(int _elColor) {
      iColor = _elColor;
    }
    
    public boolean isTransparent() {
      // The rule is an alpha above 16 on the 0 to 255 scale.
      if (pApplet.alpha(iColor) > 16) {
        return true;
      }
      return false;
    }
    
    // Color 0 falls back to the default surface color
    public int getColor() {
      // Because of this fallback, a color value of exactly 0 cannot be stored as the geometry's
      // own color.
      if (iColor == 0) {
        return DefaultSettings.getSurfaceColor();
      }
      return iColor;
    }
    
    // Element type
    public int getElementType() {
      return iElementType;
    }
    
    public void setElementType(int iElType) {
      // Element types are clamped to 0 to 22 rather than rejected.
      if (iElType < 0) {
        iElType = 0;
      } else if (iElType > 22) {
        iElType = 22;
      }
      
      iElementType = iElType;
    }
    
    // Update
    @Override
    public void update(boolean isFinal) {
      // The callback runs before the base update, even when the guard then skips it. Geometry
      // passed in may still hold the old plane equations.
      if (pUpdateCallback != null) {
        pUpdateCallback.handleUpdate(this, isFinal);
      }
      
      super.update(isFinal);
      updateChildren(isFinal);
      
      int iVxCount = getVertexCount();
      
      for (int i=0; i<iVxCount; i++) {
        // Extents are fed from this geometry's own vertexes after the children have updated.
        pExtents.update(getVertex(i));
      }
    }
    
    @Override
    public void transform(Transform3D xform) {
      super.transform(xform);
      transformChildren(xform);
      update(false);
    }
    
    @Override
    public void moveBy(float x, float y, float z) {
      super.moveBy(x, y, z);
      moveChildren(x, y, z);
      update(false);
    }
    
    // Move all non-duplicate vertices and the children
    public void moveObject(float fX, float fY, float fZ) {
      int iVxCount = getVertexCount();
      
      // This bypasses moveVertex, so shared vertexes move too. Vertexes flagged duplicate are
      // skipped, and that flag is only current after update has run the duplicate check.
      for (int i=0; i<iVxCount; i++) {
        Vertex3D vxPt = getAsVertex3D(i);
        
        if (!vxPt.isDuplicate()) {
          vxPt.add(fX, fY, fZ);          
        }
      }
      
      moveChildren(fX, fY, fZ);
      setShapeModified(true); // Modified
      update(false);
    }
    
    public void moveFacet(Facet fac, float fX, float fY, float fZ) {
      if ((fac != null) && (FacetList.contains(fac))) {
        int iVxCount = fac.getVertexCount();
        ArrayList<PVector> vxTracker = new ArrayList<PVector>();
        
        for (int i=0; i<iVxCount; i++) {
          PVector vxPt = fac.VertexList.get(i);
          
          // Each vertex object moves at most once even when the facet lists it several times, as
          // in auto-closed loops.
          if (!vxTracker.contains(vxPt)) {
            vxTracker.add(vxPt);
            vxPt.add(fX, fY, fZ);          
          }
        }
        
        setShapeModified(true); // Modified
        update(false);
      }
    }
    
    public void rescale(PVector ptMinNew, PVector ptMaxNew) {
      PVector ptSz     = new PVector();
      PVector ptSzNew  = new PVector();
      int iVxCount     = getVertexCount();
      
      // The old size comes from the current extents. They must be up to date, e.g. after update,
      // or the mapping uses a stale box.
      ptSz.x = pExtents.ptMax.x - pExtents.ptMin.x;
      ptSz.y = pExtents.ptMax.y - pExtents.ptMin.y;
      ptSz.z = pExtents.ptMax.z - pExtents.ptMin.z;
      
      ptSzNew.x = ptMaxNew.x - ptMinNew.x;
      ptSzNew.y = ptMaxNew.y - ptMinNew.y;
      ptSzNew.z = ptMaxNew.z - ptMinNew.z;

      super.rescale(pExtents.ptMin, ptSz, ptMinNew, ptSzNew);
      
      rescaleChildren(pExtents.ptMin, ptSz, ptMinNew, ptSzNew);
    }
    
    @Override
    public void rescale(PVector ptMinOld, PVector szOld, PVector ptMinNew, PVector szNew) {
      super.rescale(ptMinOld, szOld, ptMinNew, szNew);
      
      rescaleChildren(ptMinOld, szOld, ptMinNew, szNew);
    }
    
    // Clear/Hittest
    @Override
    public void clear() {
      super.clear();
      clearChildren();
    }
    
    public int intersect(HitTestRay3D ray) {
      int iHits = 0;

      if (isVisible()) {
        // The cheap bounding box test comes first. A miss skips the geometry, its facets and all
        // its children, and a hidden geometry reports 0 hits.
        if (pExtents.intersect(ray)) { // If bounding box fails the test, leave now
          iHits += this.intersect(ray, this);
          
          for (Facet fac : FacetList) {
            iHits += fac.intersect(ray, this);
          }
          
          iHits += intersectChildren(ray); 
        }
      }
      
      return iHits;
    }
    
    // Draw 
    protected int getCanvasColor(int iColorMode) {
      int clc = 0;
      
      switch (iColorMode) {
        // Mode 2 uses the raw color. Every other mode goes through getModelColor.
        case 2:
          clc = getColor();
          break;
        default:
          clc = getModelColor(getColor());
          break;
      }
      
      return clc;
    }
    
    public boolean draw(int drawMode, int colorMode) {
      if (!isVisible()) {
        return false;
      }
      
      switch (drawMode) {
      case 1:
      case 3:
        drawDraftOutline();
        break;
      case 2:
        drawOutline();
        break;
      case 4:
        // Modes 4 and 5 split surfaces on isTransparent, so drawing both passes draws each surface
        // exactly once. Children are drawn in both passes.
        if (isTransparent()) {
          // Color mode 3 leaves the canvas fill untouched, so whatever fill the caller set is
          // used.
          if (colorMode != 3) {
            pCanvas.fill(getCanvasColor(colorMode));
          }
          drawSurface();
        }
        break;
      case 5:
        if (!isTransparent()) {
          if (colorMode != 3) {
            pCanvas.fill(getCanvasColor(colorMode));
          }
          drawSurface();
        }
        break;
      default:
        if (colorMode != 3) {
          pCanvas.fill(getCanvasColor(colorMode));
        }
        drawSurface();
        break;
      }
      
      drawChildren(drawMode, colorMode);
      
      return true;
    }
  }; // GEOMETRY CLASS
  
  //---------------------------------------------------------------------------------
  // Transformation polar (precache) Matrix Class
  //---------------------------------------------------------------------------------
  
  public class PolarMatrix3D {
    // 2d
    private float     cosAzi  = 0.f;
    private float     sinAzi  = 0.f;

    // 3d
    private float     cosAlt  = 0.f;
    private float     sinAlt  = 0.f;
    
    public PolarMatrix3D() {
    };
    
    public PolarMatrix3D (float _azi, float _alt) {
      set(_azi, _alt);
    }
    
    public PolarMatrix3D(PVector ptNormal1, PVector ptNormal2) {
      // Construct a polar matrix from the azimuth and altitude between two points
      set(azimuth3D(ptNormal1, ptNormal2) + (float)PApplet.HALF_PI,
          (float)PApplet.HALF_PI - altitude3D(ptNormal1, ptNormal2));
    }
    
    /**
     * Sines and cosines are cached so each rotation needs no trig calls.
     */
    public void set(float _azi, float _alt) {
      sinAzi = PApplet.sin(_azi);
      cosAzi = PApplet.cos(_azi);
      sinAlt = PApplet.sin(_alt);
      cosAlt = PApplet.cos(_alt);
    }
    
    public void set(PolarMatrix3D pxm) {
      this.sinAzi = pxm.sinAzi;
      this.cosAzi = pxm.cosAzi;
      
      this.sinAlt = pxm.sinAlt;
      this.cosAlt = pxm.cosAlt;
    }
    
    public void setAzi(float _azi) {
      sinAzi = PApplet.sin(_azi);
      cosAzi = PApplet.cos(_azi);
    }
    
    public void setAlt(float _alt) {
      sinAlt = PApplet.sin(_alt);
      cosAlt = PApplet.cos(_alt);
    }
    
    // 2 Dimensional rotation
    public void rotateAzi3D(PVector pt, PVector ptCenter, PVector ptResult) {
      // Rotate in X,Y plane
      float x = ((cosAzi * (pt.x - ptCenter.x)) - (sinAzi * (pt.y - ptCenter.y))) + ptCenter.x;
      float y = ((cosAzi * (pt.y - ptCenter.y)) + (sinAzi * (pt.x - ptCenter.x))) + ptCenter.y;
      
      ptResult.set(x, y, pt.z);
    }
    
    // 3 Dimensional rotation
    public void rotateAlt3D(PVector pt, PVector ptCenter, PVector ptResult) {
      // Rotate in Y,Z plane
      float y  = ((cosAlt * (pt.y - ptCenter.y)) - (sinAlt * (pt.z - ptCenter.z))) + ptCenter.y;
      float z  = ((cosAlt * (pt.z - ptCenter.z)) + (sinAlt * (pt.y - ptCenter.y))) + ptCenter.z;
      
      ptResult.set(pt.x, y, z);
    }
    
    // Both
    public void rotate(PVector pt, PVector ptCenter, PVector ptResult) {
      // Altitude is applied first, then azimuth. Rotations about different axes do not commute,
      // which is why rotateReverse3D uses the opposite order.
      rotateAlt3D(pt, ptCenter, ptResult);
      rotateAzi3D(ptResult, ptCenter, ptResult);
    }
    
    public void rotateReverse3D(PVector pt, PVector ptCenter, PVector ptResult) {
      rotateAzi3D(pt, ptCenter, ptResult);
      rotateAlt3D(ptResult, ptCenter, ptResult);
    }
    
  }; // Transformation polar matrix class
  
  
  
}
