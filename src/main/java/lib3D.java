import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PMatrix3D;
import processing.core.PVector;

/**
 * PURPOSE: 3D Library.
 */
public class lib3D 
{
  /** \defgroup RENDERMODE Render Modes (enumeration)
   *  THis set of enumerations can be used to redirect the render process.
   *  @{
   */
  public static final int         RENDER_Surface = 0; // 0   - Flat shape - used for transfer of shapes into planes for paper print
  public static final int         RENDER_DraftLines = 1; // 1   - Do not apply the z-field GL_DEPTH_TEST (but default polygon line mode GL_POLYGON_MODE)
  public static final int         RENDER_Outline = 2; // 2   - Choose outer facet lines only (to determine all 2D outlines in the scene)
  public static final int         RENDER_Silhouette = 3; // 3   - Silhouette for all objects, starting from a reference viewpoint
  public static final int         RENDER_TransparentOnly = 4; // 4   - Only lines for any transparent facets (used for correct render of Raytrace textures)
  public static final int         RENDER_OpaqueOnly = 5; // 5   - Only lines for any non-transparent facets (used for publishing negative vector 2D lines)

  // Exports
  public static final int         RENDER_ToDXF = 10; // 10 - DXF 2D output from the perspective of a viewpoint
  /**
   * Export modes start at 10, leaving room after the render modes 0 to 5.
   */
  public static final int         RENDER_ToPDF = 11; // 11 - PPDF 2D output from the perspective of a viewpoint

  /** @} */

  /** enum class Color (Overrides for sub-element colouring choices)
   */
  public static final int         COLOR_ByFill = 0; // 0 - Use facet fill colours
  public static final int         COLOR_ByMaterial = 1; // 1 - Use material specific colours
  public static final int         COLOR_ByAttribute = 2; // 2 - Use facet specific colourings
  public static final int         COLOR_None = 3; // 3 - Do not use colour (transparent)
  /**
   * The same value as COLOR_ByFill, so both names can't appear as separate case labels in one
   * switch.
   */
  public static final int         COLOR_UseDefault = COLOR_ByFill;

  /** @defgroup STATUS Runtime Status Flags (Element runtime status flags) 
   *  @{
   */
  public static final int         STATUS_Hidden = 0; // 0    - Element is hidden (not (yet) rendered or processed)
  public static final int         STATUS_Modified = 1; // 1    - Element has been modified (ande rebuilt) when TRUE
  public static final int         STATUS_Disabled = 2; // 2    - Element is paused/disabled (not rendered or processed)
  public static final int         STATUS_Updating = 3; // 3    - Updating process has started (End process with bUpdateRun = false)
  public static final int         STATUS_Transparent = 4; // 4    - Element uses transparent colouring
  public static final int         STATUS_CheckDuplicates = 5; // 5    - Check duplicate vertices and select the one in next hit start_index
  /**
   * Equals the highest STATUS index plus one. Raise it when a flag is added.
   */
  public static final int         STATUS_MAX_FLAGS = 6; // (internal) Number of status flags used

  /** @} */

  /**
   * FLAGS on Vertex holding position data
   */
  public static final int         VERTEX_IsDuplicate = 0; // 0
  public static final int         VERTEX_SharedPosition = 1; // 1 - Set Shared Position (also transformed) Vertex for binding - by construction
  /**
   * Equals the highest VERTEX index plus one.
   */
  public static final int         VERTEX_MAX_FLAGS = 2; // (internal) Number of vertex flags used

  /**
   * FLAGS on Facet 
   */
  public static final int         FACET_NotSelectable = 0; // 0 - Ignore in selection process
  public static final int         FACET_ClosedLoop = 1; // 1 - Closed loop of vertices (boundary rim needs to be generated)
  /**
   * Equals the highest FACET index plus one.
   */
  public static final int         FACET_MAX_FLAGS = 2; // (internal) Number of facet flags used

  /**
   * FLAGS on Bounding Box (or shapes that implements a bounding box evaluation) 
   */
  public static final int         BBOX_AxisInitialised = 0;
  public static final int         BBOX_IsValid = 1;


  /** @defgroup ELEMENT Architectural Elements (Component element types)
   *  These are defined element types used in Architecture and Interior Design
   *  @{
   */
  public static final int         ELEMENT_None = 0; // 0 - No element type
  public static final int         ELEMENT_Wall = 1; // 1
  public static final int         ELEMENT_Floor = 2; // 2
  public static final int         ELEMENT_Ceiling = 3; // 3
  public static final int         ELEMENT_Roof = 4; // 4
  public static final int         ELEMENT_Partition = 5; // 5
  public static final int         ELEMENT_Window = 6; // 6
  public static final int         ELEMENT_Door = 7; // 7
  public static final int         ELEMENT_Void = 8; // 8 - Holes and missing areas, possibly with associated space, ductwork and furniture

  public static final int         ELEMENT_Fixture = 10; // 10
  public static final int         ELEMENT_Furniture = 11; // 11
  public static final int         ELEMENT_Detail = 12; // 12 - Small objects inteded for higher detail (i.e. hinges, door handels, etc)

  public static final int         ELEMENT_Building = 20; // 20 - Building with units (complex)
  public static final int         ELEMENT_Storey = 21; // 21 - Level
  public static final int         ELEMENT_Space = 22; // 22 - Open space with walls (or not)

  /**
   * Equals ELEMENT_Space. Values 9 and 13 to 19 are unused, so a loop up to this bound meets gaps.
   * Raise it if a higher element is added.
   */
  public static final int         ELEMENT_MaxIndex = 22; // (internal) Start and end index in enum for above

  /* @} */

  public static final int         VIEW_ZOOM = -99; // -99 - Remember last zoom view (scroll to curren zoom level)
  public static final int         VIEW_Persp = 0; // 0
  public static final int         VIEW_Axon = 1; // 1
  public static final int         VIEW_Plan = 2; // 2
  public static final int         VIEW_Front = 3; // 3
  public static final int         VIEW_Right = 4; // 4
  public static final int         VIEW_Rear = 5; // 5
  public static final int         VIEW_Left = 6; // 6
    
  public static final int         AXIS_3D = 0; // 0
  public static final int         AXIS_XY = 1; // 1 - Camera looking along the positive Z axis
  public static final int         AXIS_YZ = 2; // 2
  public static final int         AXIS_XZ = 3; // 3
  
  public static final float       EPS = 0.0001f; // minimal distance accuracy necessary for binding
  
  /**
   * Negative so it lies outside any valid facet index. It shares -99 with VIEW_ZOOM, so the two
   * must not be compared with each other.
   */
  public static final int         LAST_FACET = -99; // Marker for the last facet
  
  
  ///////////////////////////////////////////////////////////////////////
  //  S U B   C L A S S E S   D E F I N I T I O N
  ///////////////////////////////////////////////////////////////////////

  /**
   * \brief <b>lib3D - Geometry</b>: Hit Test result data structure
   * <p>
   * Transfers the three-dimensional result of a hit test operation in the
   * scene (for a specific geometric system part)<br>
   * to the caller.
   * <p>
   */
  public class HitTestResult3D
  {
    /**
     * Each result owns its vector, which every copy path only writes through set().
     */
    public PVector      ptHitPos = new PVector();                              // Store actual hit scene point here
    public Geometry       pHitGeometry = null;                        // Responding geometry (or subset) object
    public Facet          pHitFacet = null;                           // Responding facet (used sometimes)
    public int            iIndexKey = 0;                              // -- Indices, Start indices, End indices (optional)
    public float          fDistance = 0.0f;                           // Store distance value here (to select the lowest value if necessary)
    
    /** Create an empty hit test result */
    public HitTestResult3D()
    {
    }
    /** Create a hit test result as a copy of another one */
    public HitTestResult3D(HitTestResult3D HResult)
    {
      // A null source makes copy() return false and leaves every field at its default: zero
      // position, null references, index 0, distance 0.
      copy(HResult);
    }
    /** Create a hit test result from the given values */
    public HitTestResult3D(PVector p3ScenePos, int iIndexRef, Facet pHitFace, Geometry pHitGeometryRef, float fDist)
    {
      // The components are copied rather than the caller's vector kept, so the caller may reuse
      // its vector afterwards.
      ptHitPos.set(p3ScenePos);
      pHitFacet = pHitFace;
      pHitGeometry = pHitGeometryRef;
      iIndexKey = iIndexRef;
      fDistance = fDist;
    }
    
    /**
     * Built through the value constructor rather than Object.clone, so no Cloneable or
     * CloneNotSupportedException is involved.
     */
    @Override
    public HitTestResult3D clone() // Return a cloned copy
    {
      // The value constructor copies the hit position into this result's own vector, so the clone
      // shares no PVector with the source. Facet and geometry stay shared references. As an inner
      // class, the clone is bound to the same enclosing lib3D instance.
      return (new HitTestResult3D(this.ptHitPos, this.iIndexKey, this.pHitFacet, this.pHitGeometry, this.fDistance));
    }

    /**
     * <b>HitTestResult3D</b>: Copy the values of another hit test result into this one<br>
     * -- Members:copy()<br>
     * <p>
     * 
     * @param hResult : hit test result to copy from
     * @return boolean = true if procedure was successful
     */
    public boolean copy(HitTestResult3D hResult) // data input
    {
      // Stays false on null input, and then no field is touched.
      boolean bSuccess = false;
      if (hResult != null)
      {
        // Facet and geometry are copied as references, not duplicated.
        this.pHitFacet = hResult.pHitFacet;
        this.pHitGeometry = hResult.pHitGeometry;
        // set() copies the components, so this result keeps its own vector and later changes to
        // the source position don't show here.
        this.ptHitPos.set(hResult.ptHitPos);
        this.iIndexKey = hResult.iIndexKey;
        this.fDistance = hResult.fDistance;
        bSuccess = true;
      }
      return (bSuccess);
    }

  } // HitTestResult3D
    
    /**
     * Its point size scales the pick direction in getBestPickPlaneForView.
     */
    public DisplaySettings  DefaultSettings = new DisplaySettings();

  /**
   * The draft, plain outline and surface methods call this directly, so it must be set before they
   * run.
   */
  private PGraphics pCanvas = null;
	
	
	/**
	 * pCanvas and pApplet start null. View3D dereferences them when drawing, picking and handling
	 * input.
	 */
	private PApplet   pApplet = null;
	
	//size of the model space used to derive camera distance and ortho bounds
	private float fModelExtentsDistance	 = 100f;

  // ///////////////////////////////////////////////////////////////////////////////////////
  //
  // Scene Properties
  //
  // ///////////////////////////////////////////////////////////////////////////////////////
  
  public PVector ptWorldOrigin = new PVector(0,0,0);
	
	/********************************************************************************************
	* CLASS View3D 
	* this module keeps track of the 3D used in processing, and
	* provides picking (hit testing) in 3D space.
	*
	* To view a 3D scene in processing, the following transforms are required: 
	* scale
	* transform
	* reverse transform
	* ortho or perspective
	* 
	********************************************************************************************/
	public class View3D
	{
		//is this projection or view changed, requiring plot to be regenerated
		private boolean bModified = false;
		public void setModified(boolean value) { bModified = value; }
		public boolean isModified() { return bModified; }
		
		private int iProjection = 0;
		public void setProjection(int value) { iProjection = value; }
		public int getProjection() { return iProjection; }

		private PVector ptPanOffset = new PVector();

		private PVector ptVirtualEye = new PVector();
		
		private float fCameraDistance = 433f;
		public float getCameraDistance() { return fCameraDistance; }
		
		private float fCameraAltitude = 0;
		public void setCameraAltitude(float value) { fCameraAltitude = value; checkAngleLimits(); }
		public float getCameraAltitude() { return fCameraAltitude; }

		private float fCameraAzimuth = 0;
		public void setCameraAzimuth(float value) { fCameraAzimuth = value; checkAngleLimits(); }
		public float getCameraAzimuth() { return fCameraAzimuth; }
		
		private float fZoomFactor = 1.0f;
		/**
		 * Values outside 0.01 to 200 (exclusive) are ignored.
		 */
		public void setZoomFactor(float value) { if (value > 0.01f && value < 200.0f) fZoomFactor = value; }
		public float getZoomFactor() { return fZoomFactor; }
		private float fPanFactor = 1.0f;
		public float getPanFactor() { return fPanFactor; }


		private PVector ptOrthoCentringFactor = new PVector(0.5f, 0.5f, 0f);
		public  void setOrthoCentringFactor(float x, float y, float z) { ptOrthoCentringFactor.set(x,y,z); }
		public  void setOrthoCentringFactor(PVector value) { ptOrthoCentringFactor.set(value); }
		public  PVector getOrthoCentringFactor() { return ptOrthoCentringFactor; }

		PMatrix3D pPickMatrix = new PMatrix3D();
		PVector ptOriginScreenCoords = new PVector();
		PVector ptPickPoint = new PVector();

		private float fLastStoredAzi = 0;
		private float fLastStoredAlt = 0;
		/**
		 * Vertical field of view for perspective, 60°.
		 */
		private float fCameraAngle = PApplet.PI / 3;

		public View3D()
		{
			initialise(VIEW_Persp, PApplet.PI / 18, PApplet.PI / 3, 0.85f);
		}

		public View3D(int aProjection, float aAzimuth, float anAltitude, float aZoom)
		{
			initialise(aProjection, aAzimuth, anAltitude, aZoom);
		}


		public void initialise(int aProjection, float anAzimuth, float anAltitude, float aZoom)
		{
			iProjection = aProjection;
			fZoomFactor = aZoom;
			// Camera distance follows the model extents: 100 gives 80. This always replaces the
			// field's initial 433.
			fCameraDistance = fModelExtentsDistance * 0.8f;

			ptPanOffset.set(0f,0f,0f);
			bModified = false;

			// Projection 0 keeps the given angles. Projection 1 is a fixed 45°/45° view at 90%
			// zoom, and projection 2 zeroes both angles. Projections 3 to 6 look from altitude 90°
			// with azimuth 0°, 90°, 180° and 270°. Other values keep the previous angles.
			switch (iProjection)
			{
				case VIEW_Persp: fCameraAzimuth  = anAzimuth; 
						fCameraAltitude = anAltitude;
						break;

				case VIEW_Axon: fCameraAzimuth  = PApplet.PI / 4;
						fCameraAltitude = PApplet.PI / 4;
						fZoomFactor *= 0.9f;
						break;

				case VIEW_Plan: fCameraAzimuth  = 0; 
						fCameraAltitude = 0; 
						break;

				case VIEW_Front: fCameraAzimuth  = 0; 
						fCameraAltitude = PApplet.HALF_PI; 
						break;

				case VIEW_Right: fCameraAzimuth  = PApplet.HALF_PI; 
						fCameraAltitude = PApplet.HALF_PI; 
						break;

				case VIEW_Rear: fCameraAzimuth  = PApplet.PI; 
						fCameraAltitude = PApplet.HALF_PI; 
						break;

				case VIEW_Left: fCameraAzimuth  = PApplet.PI + PApplet.HALF_PI; 
						fCameraAltitude = PApplet.HALF_PI; 
						break;
			}

		}

		protected boolean bLookingDown = false;  
		public boolean isLookingDown() { return bLookingDown; } 
		
		protected int iMajorAxis = AXIS_XY; 
		public int getMajorAxis() { return iMajorAxis; }		

		public boolean isPlanView() 
		{ 
			// iMajorAxis is updated only in setViewMatrix, so this reflects the last drawn frame.
			if(iProjection==VIEW_Plan && iMajorAxis==AXIS_XY) 
				return true;
			else
				return false;
		}

		public boolean isPerspectiveView()
		{ 
			if(iProjection==VIEW_Persp) 
				return true;
			else
				return false;
		}

		float fTweenValue = 0f; //0 to 1f
		float fTweenSpeed = 0.1f;
		View3D pTweenFrom = null;
		View3D pTweenTo	  = null;
		
  	    /**
  	     * Copies the camera state only. Tween, pick and major-axis fields are not copied.
  	     */
  	    void copyTo(View3D target)
		{
  		  target.iProjection = iProjection;			
		  target.ptPanOffset.set(ptPanOffset);
  		  target.ptVirtualEye.set(ptVirtualEye);
  		  target.fCameraDistance = fCameraDistance;
		  target.fCameraAltitude = fCameraAltitude;
		  target.fCameraAzimuth = fCameraAzimuth;         
  	  	  target.fZoomFactor = fZoomFactor;
		  target.fPanFactor = fPanFactor;
		}

		void copyFrom(View3D source)
		{
  		  iProjection = source.iProjection;			
		  ptPanOffset.set(source.ptPanOffset);
  		  ptVirtualEye.set(source.ptVirtualEye);
  		  fCameraDistance = source.fCameraDistance;
		  fCameraAltitude = source.fCameraAltitude;
		  fCameraAzimuth  = source.fCameraAzimuth;
  	  	  fZoomFactor = source.fZoomFactor;
		  fPanFactor = source.fPanFactor;           
		}


		@Override
		public  View3D clone()
		{
  		  // The default constructor's initialise is overwritten by copyTo.
  		  View3D v = new  View3D();
		  copyTo(v);
		  return v;
		}

		void checkAngleLimits()
		{
			//keep angles of azimuth and altitude within -PI..PI
			if(fCameraAzimuth  < -PApplet.PI)     fCameraAzimuth  += 2 * PApplet.PI;
			if(fCameraAzimuth  >  PApplet.PI)     fCameraAzimuth  -= 2 * PApplet.PI;
			if(fCameraAltitude < -PApplet.PI)     fCameraAltitude += 2 * PApplet.PI;
			if(fCameraAltitude >  PApplet.PI)     fCameraAltitude -= 2 * PApplet.PI;
		}

		void setLastStoredAngles(float azimuth, float altitude)
		{
			fLastStoredAlt = altitude;
			fLastStoredAzi = azimuth;
		}	
	
		public boolean animateTo(int aProjection, float anAzimuth, float anAltitude, float aZoom)
		{
			// Nothing animates when the projection is unchanged and the view is unmodified.
			if(iProjection == aProjection && !bModified) 
				return false;
			
			// Tween endpoints are created once and reused on later calls.
			if(pTweenFrom == null) pTweenFrom = clone();
			else this.copyTo(pTweenFrom);
			if(pTweenTo == null) pTweenTo = clone();
			
			pTweenTo.initialise(aProjection,anAzimuth,anAltitude,aZoom);
			// Starting at the speed, not 0, makes isAnimating true at once. At 0.1 per
			// setViewMatrix call, the tween ends in about ten frames.
			fTweenValue = fTweenSpeed;
			// Save a copy of the perspective viewing angles
			// so that they don't get lost when animating from perspective to ortho
			//and back again.  Only do this when changing the projection mode
			if(iProjection==VIEW_Persp && aProjection!=VIEW_Persp)
			{
				fLastStoredAlt = fCameraAltitude;
				fLastStoredAzi = fCameraAzimuth;
			}
			else if(iProjection!=VIEW_Persp && aProjection==VIEW_Persp)
			{
				pTweenTo.fCameraAltitude = fLastStoredAlt;
				pTweenTo.fCameraAzimuth = fLastStoredAzi;
			}

			// Keeps draw running so the tween advances. tweenView calls redraw once the tween
			// ends.
			pApplet.loop();
			
			return true;
		}


		public boolean animateTo(int aProjection, float aZoom)
		{
			return animateTo(aProjection,  fCameraAzimuth, fCameraAltitude,  aZoom);	
		}
		public boolean animateTo(int aProjection)
		{
			return animateTo(aProjection,  fCameraAzimuth, fCameraAltitude,  fZoomFactor);	
		}


		//-------------------------------------------------------------------------
		public float tweenOrthoAndPerspective()
		{
			//only scale when tweening between perspective and an ortho projection
			if((fTweenValue <= 0.001f) || (pTweenTo == null) || (pTweenFrom == null) 
			   || (pTweenFrom.iProjection == pTweenTo.iProjection) 
			   || ((pTweenTo.iProjection != VIEW_Persp) && (pTweenFrom.iProjection != VIEW_Persp)))
			{
				return 1.0f;
			}	
			
			//make a steep sin curve that doesn't go to zero so we don't lose the src. plot completely
			float scale = 0.4f + 0.6f*PApplet.abs(PApplet.cos(fTweenValue*PApplet.PI));
			return scale;
		}

		private void tweenView()
		{
			fTweenValue += fTweenSpeed;

			if(pTweenTo != null && pTweenFrom != null)
			{
				//from/to
				float f,fi;
				if(fTweenValue >= 1.0f)
					f = 1.0f;
				else
				    f = (1 + PApplet.sin((-PApplet.HALF_PI + (fTweenValue*PApplet.PI))))/2;

				fi = 1.0f - f;
				
				// The projection flips halfway, where tweenOrthoAndPerspective gives the smallest
				// scale, which hides the jump between ortho and perspective.
				if(fTweenValue > .5f) 
					iProjection = pTweenTo.iProjection;
				
				ptPanOffset.x = f * pTweenTo.ptPanOffset.x + (fi * pTweenFrom.ptPanOffset.x);
				ptPanOffset.y = f * pTweenTo.ptPanOffset.y + (fi * pTweenFrom.ptPanOffset.y);
				ptPanOffset.z = f * pTweenTo.ptPanOffset.z + (fi * pTweenFrom.ptPanOffset.z);
				
				ptVirtualEye.x = f * pTweenTo.ptVirtualEye.x + (fi * pTweenFrom.ptVirtualEye.x);
				ptVirtualEye.y = f * pTweenTo.ptVirtualEye.y + (fi * pTweenFrom.ptVirtualEye.y);
				ptVirtualEye.z = f * pTweenTo.ptVirtualEye.z + (fi * pTweenFrom.ptVirtualEye.z);
				  
				fCameraDistance = f * pTweenTo.fCameraDistance + (fi * pTweenFrom.fCameraDistance);
				fCameraAltitude = f * pTweenTo.fCameraAltitude + (fi * pTweenFrom.fCameraAltitude);
				fCameraAzimuth  = f * pTweenTo.fCameraAzimuth  + (fi * pTweenFrom.fCameraAzimuth);            
				fZoomFactor     = f * pTweenTo.fZoomFactor     + (fi * pTweenFrom.fZoomFactor);	  
				fPanFactor      = f * pTweenTo.fPanFactor      + (fi * pTweenFrom.fPanFactor);   			
			}

			if(fTweenValue >= 1.0f)
			{ 
				bModified = false; 
				fTweenValue = 0.0f; 
				pApplet.redraw(); 
			}
		}

		public boolean isAnimating() 
		{ 
			if(fTweenValue > 0) 
				 return true; 
 		    else return false;
		}  
		
		//-------------------------------------------------------------------------
		public void setViewMatrix()
		{
			float scale = 1.0f;
			float scaleI = 1.0f;
			float orthoFactor = 1.0f;
			float aspect;
			
			if(fTweenValue > 0.001f)
			{
				 //tween orthographic projection factor if in use
				 orthoFactor = tweenOrthoAndPerspective();
				 
				 //tween position to and from
		     	 tweenView();
			}
			
			
			if(iProjection != VIEW_Persp)
			{
				// Ortho and perspective use different factors to place the pick plane, and the
				// pick matrix and eye both use them.
				scale = 1.03f; //offset the pick plane by scaling 1.03 times
				
				//the ortho function does not support zooming well or panning like perspective, so we do this manually		
			    float maxSize1 = fModelExtentsDistance/2.0f;
				aspect = (float)pCanvas.height/pCanvas.width;
			  	float maxSize2 = maxSize1 * aspect;

				// Ortho bounds come from the model extents: extents 100 give ±50 across, and on an
				// 800x600 canvas ±37.5 vertically. Depth runs from 0 to twice the camera distance.
				pCanvas.ortho(-maxSize1, maxSize1, -maxSize2, maxSize2, -0.0f, fCameraDistance*2);
				pCanvas.translate(ptPanOffset.x + (pCanvas.width*ptOrthoCentringFactor.x), ptPanOffset.y + (pCanvas.height*ptOrthoCentringFactor.y), ptPanOffset.z - (maxSize1)); 
			}
			else
			{
				scale = 1.15f; 

				aspect = (float)pCanvas.width/pCanvas.height;
				
				pCanvas.camera(0.0f,0.0f,fCameraDistance, 0.0f,0.0f,0.0f, 0.0f,1.0f,0.0f);
				// Clip planes scale with distance: distance 80 gives near 8 and far 800.
				pCanvas.perspective(this.fCameraAngle, aspect, fCameraDistance/10, fCameraDistance*10);
				pCanvas.translate(ptPanOffset.x,ptPanOffset.y,ptPanOffset.z);
			}

			pCanvas.scale(fZoomFactor * orthoFactor);
			//apply horiz. and vertical motion to image

			pCanvas.rotateX(fCameraAltitude); 
			pCanvas.rotateZ(-fCameraAzimuth);
			
			//work out which plane the camera is mostly facing
			bLookingDown = (PApplet.abs(fCameraAltitude) < 1.0f);	 //on xy plane 
			if(bLookingDown)
				iMajorAxis = AXIS_XY;
		    else
			{
				if(PApplet.abs(PApplet.sin(fCameraAzimuth))<0.707f)
					iMajorAxis	= AXIS_XZ;
				else
					iMajorAxis	= AXIS_YZ;
			}


		    pPickMatrix.reset();
			
			if(iProjection != VIEW_Persp)
			{
			  //ortho mouse position to eye		
			  pPickMatrix.scale(((scale*fCameraDistance)/pCanvas.height)/fZoomFactor, ((scale*fCameraDistance)*aspect/pCanvas.height)/fZoomFactor, ((scale*fCameraDistance)/pCanvas.height)/fZoomFactor);
			}
			else
			{
				//perspective mouse position to eye
			    pPickMatrix.scale((scale*fCameraDistance/pCanvas.height)/fZoomFactor);
			}
			// Undoes the canvas rotations: they applied X then Z, so these apply Z then X with
			// negated angles.
			pPickMatrix.rotateZ(fCameraAzimuth);	
			pPickMatrix.rotateX(-fCameraAltitude); 	

			//model to view
			
			ptVirtualEye.set(-ptPanOffset.x * scale, -ptPanOffset.y * scale, fCameraDistance/fZoomFactor - (ptPanOffset.z * scale));
			lib3D.this.rotate3D(ptVirtualEye, ptWorldOrigin, fCameraAzimuth, -fCameraAltitude, ptVirtualEye);

			// getPickPoint measures the mouse from this origin, so setViewMatrix must run each
			// frame before any picking.
			ptOriginScreenCoords.x = pCanvas.screenX(0,0,0);
			ptOriginScreenCoords.y = pCanvas.screenY(0,0,0);

		}

		PVector ptIntersectionPoint = new PVector();

		/**
		 * Transform a px coordinate into 3D space.
		 * Call getPickRay() instead if you need a pick ray as that works
		 * for perspective and ortho as well
		 * @param px pick x (mouse x)
		 * @param py pick y (mouse y)
		 * @return the transformed pick point
		 */
		public PVector getPickPoint(int px, int py) //apply transform
		{
			PVector pv = new PVector();
			pv.set(px - ptOriginScreenCoords.x, py - ptOriginScreenCoords.y, 0.0f);

			if(iProjection != VIEW_Persp) 
				pv.y *= ((float)pCanvas.width/pCanvas.height)*PApplet.abs(PApplet.cos(fCameraAltitude));
				
			// Returns the shared ptPickPoint, so the next pick call overwrites it. Copy it if it
			// must be kept.
			pPickMatrix.mult(pv, ptPickPoint);                               

			return ptPickPoint;
		}
		
		public HitTestRay3D getPickRay(int px, int py, HitTestRay3D result)
		{
			if(result == null)
				result = new HitTestRay3D();
				
		    // A new vector, so the ortho offset below never moves ptVirtualEye.
		    PVector eyeVec = new PVector(ptVirtualEye.x, ptVirtualEye.y,ptVirtualEye.z);
		    getPickPoint(px, py);
			//in ortho views the ray starts from the eye offset by the pick point
			if(iProjection != VIEW_Persp) 
			{	
				// Ortho rays are parallel, so each ray starts from the eye shifted by the pick
				// point.
				eyeVec.add(ptPickPoint);
			} 
			result.set(eyeVec, ptPickPoint);
			return result;
		}
		
		public HitTestRay3D getPickRay()
		{
			return getPickRay(pApplet.mouseX, pApplet.mouseY, null);
		}

		
		public PVector getPickPointOnPlane(float nx, float ny, float nz, float offset)
		{
		    getPickPoint(pApplet.mouseX, pApplet.mouseY);	
			intersectPlane3D(ptVirtualEye, ptPickPoint, nx, ny, nz, offset, ptIntersectionPoint);
			return ptIntersectionPoint;				
		}

		public PVector getPickPointOnPlane(int px, int py, Plane3D plane)
		{
		    getPickPoint(px, py);	
			plane.intersect(this.ptVirtualEye, this.ptPickPoint, ptIntersectionPoint);
			return ptIntersectionPoint;				
		}

		public PVector getPickPointOnPlane(Plane3D plane)
		{
			return getPickPointOnPlane(pApplet.mouseX,pApplet.mouseY,plane);
		}

		public PVector getPickPointOnPlaneByNormal(PVector pt1, PVector pt2)
		{
			float nx = pt2.x - pt1.x;
	 	    float ny = pt2.y - pt1.y;
	 		float nz = pt2.z - pt1.z;
			// Plane through pt1 with normal pt2-pt1. For pt1=(0,0,5) and pt2=(0,0,6): normal
			// (0,0,1), dot 5, offset -5.
			float dot =  (pt1.x * nx) + (pt1.y * ny) + (pt1.z * nz); 
			return getPickPointOnPlane(nx, ny, nz, -dot);
		}
		
		public Plane3D getBestPickPlaneForView(PVector pEyePos, PVector pPickPos)
		{
			Plane3D plane = new Plane3D();
			plane.D = -pEyePos.z; //default to ground plane for starters
			
			PVector pt1 = new PVector(pEyePos.x, pEyePos.y, pEyePos.z);
 		    PVector pt2 = new PVector(pPickPos.x, pPickPos.y, pPickPos.z);

			pt2.mult(DefaultSettings.getPointSize());
			pt2.add(pEyePos);
			
			// Picks a plane that contains the eye and the scaled pick direction, tilted off the
			// axis the ray barely moves along (pick component under 0.75). If none qualifies, the
			// plane keeps D = -eye z.
			if(!bLookingDown && PApplet.abs(pPickPos.z) < 0.75f)
			{
				pt1.z += DefaultSettings.getPointSize();
				plane.equation(pt1,pEyePos,pt2); 
			}
			else if(iMajorAxis==AXIS_YZ && PApplet.abs(pPickPos.x) < 0.75f)
			{
				pt1.x += DefaultSettings.getPointSize();
				plane.equation(pt1,pEyePos,pt2); 
			}
			else if(PApplet.abs(pPickPos.y) < 0.75f)
			{
				pt1.y += DefaultSettings.getPointSize();
				plane.equation(pt1,pEyePos,pt2); 
			}

			return plane;

		}

		public PVector getPickPointOnGroundPlane(float z)
		{
			getPickPoint(pApplet.mouseX, pApplet.mouseY);	
			intersectPlane3D(ptVirtualEye, ptPickPoint, 0,0,1,z, ptIntersectionPoint);
			return ptIntersectionPoint;				
		}

		//return the point picked on the sphere around ptRefPoint with radius r
		public PVector getPickPointOnSphere(PVector ptRefPoint, float r, boolean topOnly)
		{
			// A near-zero radius falls back to 1.
			if(r < 0.000001)
				r = 1f;

			getPickPoint(pApplet.mouseX,pApplet.mouseY); //set vector ptPickPoint to point on surface clicked
			
			if(isPlanView())
			{
				lib3D.this.intersectPlane3D(ptVirtualEye, ptPickPoint, 0, 0, 1, 0,  ptIntersectionPoint);
				
		    	float invPickRadius = (ptRefPoint.dist(ptIntersectionPoint) / r);
		    	if(invPickRadius >= -1f && invPickRadius <= 1f) //if click in sphere
		    	{
					// Height above the plane for a point inside the sphere: d*tan(acos(d/r))
					// equals sqrt(r²-d²). With r=10 and d=6 this gives 8.
					ptIntersectionPoint.z = ptRefPoint.dist(ptIntersectionPoint) * PApplet.tan(PApplet.acos(invPickRadius));
		    	}
				else //click beyond sphere
		    	{
					lib3D.this.intersectSphere3D(ptIntersectionPoint, ptRefPoint, ptRefPoint, r, topOnly, ptIntersectionPoint);
		    	}
			}	
			else
			{
				lib3D.this.intersectSphere3D(ptVirtualEye, ptPickPoint, ptRefPoint, r, topOnly, ptIntersectionPoint);
			}

			return ptIntersectionPoint;
		}


		/**
		processKeyCode indicates which mouse button or key drives the drag
		*/
		public boolean handleMouseDrag(int processKeyCode, float deltaX, float deltaY, boolean bShift, boolean bMaccommand)
		{
			// Always true, so every drag marks the view modified and redraws.
			boolean bModifiedView = true;
			float rotateFactor = 0.004f;
			int   virtualKeyCode = processKeyCode;
			
			// Right drag pans in plan view or with command. Shift wins over both and turns the
			// drag into zoom.
			if(processKeyCode == PConstants.RIGHT) 
			{
        		if(iProjection==VIEW_Plan) virtualKeyCode = 3; //pan
	     	    if(bMaccommand)  virtualKeyCode = 3;
	     		if(bShift)		 virtualKeyCode = PConstants.LEFT;
			}
						
			switch(virtualKeyCode)
			{
				case  PConstants.LEFT://zoom
					// Drag zoom: dx=20, dy=-20 gives amount 40, which adds 0.1 to the zoom. Left
					// with command pans instead and adds no zoom.
					float amount = deltaX - deltaY;
					if(processKeyCode == PConstants.LEFT) 
					{
						if(bShift)			   amount *= 0.25f; //slow-controlled angle
						else if(bMaccommand) 
						{
							ptPanOffset.x += (deltaX * fPanFactor);          	
							ptPanOffset.y += (deltaY * fPanFactor);      
							amount = 0;
						}	
					}
					if(bMaccommand) amount *= 0.25f; //controlled angle

					fZoomFactor += amount * 0.0025f;

					if (fZoomFactor < 0.1f) fZoomFactor = 0.1f;
					break;
			
				case  3:
					ptPanOffset.x += (deltaX * 0.5f * fPanFactor);          	
					ptPanOffset.y += (deltaY * 0.5f * fPanFactor);      
					break;
				
				// Plan view (projection 2) locks azimuth, so dragging changes only altitude.
				default: if(iProjection != VIEW_Plan) fCameraAzimuth  += (deltaX * rotateFactor);
						 fCameraAltitude -= (deltaY * rotateFactor);
						 break;
			
				case VIEW_ZOOM:
					fZoomFactor += (deltaX + deltaY);
					if(fZoomFactor < 0.1f) fZoomFactor = 0.1f;
					break;
					
			}	   
		

			// Adds or subtracts 2π once, which covers one step's change.
			checkAngleLimits();

			if(bModifiedView)
			{
				bModified = true;
				pApplet.redraw();
			}
			
			return bModifiedView;	    	
		}  

		public boolean handleKeyEvent(int processKeyCode, boolean bShift, boolean bMaccommand)
		{	
			boolean bModifiedView = false;
			//increment angle by 5 to fast fwd spinning or less than to gracefully controlled movement
			float incAngle = PApplet.PI/36;
			float incZoomMagnifier = 1.05f;
			
			if(bMaccommand)
			{
				incAngle = PApplet.PI/720; //controlled angle
				incZoomMagnifier = 1.01f;
			}
			else if(bShift)
			{
				incAngle = PApplet.PI/12; //fast angle
				incZoomMagnifier = 1.10f;
			}
			
			switch (processKeyCode)
			{
				// Projections 3 to 6 pan by 1% of camera distance per key press (0.8 at distance
				// 80) instead of rotating.
				case PConstants.UP: if(iProjection > VIEW_Plan)
										ptPanOffset.y += (fCameraDistance/100f);
									else
									{
					  					fCameraAltitude -= incAngle;
					  					
										if (!bMaccommand) 
				  							fCameraAltitude = snapTo(fCameraAltitude, incAngle);
									}
									bModifiedView = true;
									break;
	   							   
				case PConstants.DOWN: if(iProjection > VIEW_Plan) 
				  							ptPanOffset.y -= (fCameraDistance/100f);
											else
											{
											fCameraAltitude += incAngle;
											if (!bMaccommand) 
			  									fCameraAltitude = snapTo(fCameraAltitude, incAngle);
											}
					  						bModifiedView = true;
					  						break;
	
				case PConstants.LEFT: if(iProjection > VIEW_Plan) 
				  							ptPanOffset.x -= (fCameraDistance/100f);
											else
											{
											fCameraAzimuth  += incAngle;
											if (!bMaccommand) 
			  									fCameraAzimuth  = snapTo(fCameraAzimuth,  incAngle);
											}
					  						bModifiedView = true;
					  						break;
	
				case PConstants.RIGHT: if(iProjection > VIEW_Plan) 
				  							ptPanOffset.x += (fCameraDistance/100f);
											else
											{
											fCameraAzimuth  -= incAngle;
											if (!bMaccommand) 
			  									fCameraAzimuth  = snapTo(fCameraAzimuth,  incAngle); 
											}	
					  						bModifiedView = true;
					  						break;
	
				case 70: //'F': reset zoom
							if(bMaccommand)
				   							{ 
				   								// Because animateTo skips an unchanged projection,
				   								// this resets zoom only while the view is modified.
				   								animateTo(iProjection,fCameraAzimuth,fCameraAltitude,0.85f); 
				  							}	
						  					break;

				case 43: //'+'
	  			case  61: //'=': zoom in on currently viewed plot
								fZoomFactor *= incZoomMagnifier; 
								bModifiedView = true;
								break;

				case 45: //'-'
	  			case 95: //'_': zoom out on currently viewed plot
								fZoomFactor /= incZoomMagnifier; 
								bModifiedView = true;
								break;		

			}
	   
			if(bModifiedView)
			{
				checkAngleLimits();
				bModified = true;
				pApplet.redraw();
			}
			
			return bModifiedView;
		}

		public void handleMouseWheel(int amount, boolean shiftKey, boolean commandkey)
		{
		    //scroll up moves backwards			
			float fAmount = amount;
			if(shiftKey) fAmount *= 0.25f; //reduced step
			else if(commandkey) fAmount *= 0.01f; //finer step

			// One wheel notch changes zoom by 0.05. Zoom never goes below 0.1.
			fZoomFactor -= fAmount * 0.05f;
			if(fZoomFactor < 0.1f) fZoomFactor = 0.10f;

			bModified = true; 		
			pApplet.redraw();
		}  
		


	}

	public interface EventHandlerInterface                        // callback functions in the user's sketch to handle various events
	{
		void handleInitialiseToView(lib3D canvas);                  // initialise canvas to display, position and scale shapes
		void handleBeginDraw(lib3D canvas, PGraphics canvasParameters);
		void handleRender(lib3D canvas, PGraphics canvasParameters, int iDrawableType, int iRenderType);
		void handleEndDraw(lib3D canvas, PGraphics canvasParameters);
	}

  // This ancillary class groups together a host of display settings in a single structure

  public class DisplaySettings
  {
    private boolean bDepthSort = true;          // Hint in the graphics engine to depth sort (draw) things
  	public DisplaySettings setDepthSort(boolean bDepthSort) {
  		this.bDepthSort = bDepthSort;
  		return this;
  	}
  	public boolean getDepthSort() {
  		return bDepthSort;
  	}
  
    private boolean bDynamicPointSize = true;     // Dynamic points, lines and line segments size based upon zoom factor?
    public DisplaySettings setDynamicPointSize(boolean bDynamicPointSize) {
      this.bDynamicPointSize = bDynamicPointSize;
      return this;
    }
    public boolean getDynamicPointSize() {
      return bDynamicPointSize;
    }
  
    private boolean bBetterOpacity = false;     // Run with two rendering passes to give better view of opacity blending
  	public DisplaySettings setBetterOpacity(boolean bBetterOpacity) {
  		this.bBetterOpacity = bBetterOpacity;
  		return this;
  	}
  	public boolean getBetterOpacity() {
  		return bBetterOpacity;
  	}

    private boolean bShowGroundGrid = true;     // bool show/hide ground grid
    public DisplaySettings setShowGroundGrid(boolean bShowGroundGrid) {
      this.bShowGroundGrid = bShowGroundGrid;
      return this;
    }
    public boolean getShowGroundGrid() {
      return bShowGroundGrid;
    }
  
    private float fGroundGridSize = 1000;               // User set size value for ground grid
    public float getGroundGridSize() {
      return fGroundGridSize;
    }
    public DisplaySettings setGroundGridSize(float fGroundGridSize) {
      // The tolerance is read from the owning lib3D instance. Sizes below it become 1.
      if (fGroundGridSize < fModelTolerance) {
        fGroundGridSize = 1;
      }
      this.fGroundGridSize = fGroundGridSize;
      return this;
    }
 
    private boolean bShowSketchLines = false;     // Show draft 'wire-frame' render over model?
    public DisplaySettings setShowSketchLines(boolean bShowSketchLines) {
      this.bShowSketchLines = bShowSketchLines;
      return this;
    }
    public boolean getShowSketchLines() {
      return bShowSketchLines;
    }
    
    private float fSketchSegmentSize = -1;            // Nominal subdivision length of draft lines, triangles, and quads. If < 0 a default is generated somewhere else
    public float getSketchSegmentSize() {
      return fSketchSegmentSize;
    }
    public DisplaySettings setSketchSegmentSize(float fSketchSegmentSize) {
      if (fSketchSegmentSize < fModelTolerance) {
        fSketchSegmentSize = 1;
      }
      this.fSketchSegmentSize = fSketchSegmentSize;
      return this;
    }

    private float fSketchLineJitter = -1;             // Deviation of points from 'idealised' positions of draft lines.  If < 0 a default is generated somewhere else
    public float getSketchLineJitter() {
      return fSketchLineJitter;
    }
    public DisplaySettings setSketchLineJitter(float fSketchLineJitter) {
      // Unlike the other sizes, a too-small jitter is raised to the tolerance rather than 1.
      if (fSketchLineJitter < fModelTolerance) {
        fSketchLineJitter = fModelTolerance;
      }
      this.fSketchLineJitter = fSketchLineJitter;
      return this;
    }

    private boolean bShowDraftOutline = true;     // Show draft lines 'wire-frame' render over model arising from creases?
    public DisplaySettings setShowDraftOutline(boolean bShowDraftOutline) {
      this.bShowDraftOutline = bShowDraftOutline;
      return this;
    }
    public boolean getShowDraftOutline() {
      return bShowDraftOutline;
    }

    private boolean bDraftOutlinesAsOverlay = false;  // bool Show draft outlines without depth sorting (ie like an X ray)
    public DisplaySettings setDraftOutlinesAsOverlay(boolean bDraftOutlinesAsOverlay) {
      this.bDraftOutlinesAsOverlay = bDraftOutlinesAsOverlay;
      return this;
    }
    public boolean getDraftOutlinesAsOverlay() {
      return bDraftOutlinesAsOverlay;
    }

    private float fDraftOutlineExtension = -1;        // Extension value for draft outlines to extend and cover adjoining edges.
    public float getDraftOutlineExtension() {
      return fDraftOutlineExtension;
    }
    public DisplaySettings setDraftOutlineExtension(float fDraftOutlineExtension) {
      // Negative values are stored as 0, which also stops initialiseModelInView from deriving a
      // default.
      if (fDraftOutlineExtension < 0) {
        fDraftOutlineExtension = 0;
      }
      this.fDraftOutlineExtension = fDraftOutlineExtension;
      return this;
    }

    private float fPointSize = -1;            // Width of all rendered 3D points. If < 0 a default is generated somewhere else
    public float getPointSize() {
      return fPointSize;
    }
    public DisplaySettings setPointSize(float fPointSize) {
      if (fPointSize < fModelTolerance) {
        fPointSize = 1;
      }
      this.fPointSize = fPointSize;
      return this;
    }
  
    private int iStrokeWeight = 2;        // pxl width of all rendered 3D lines, polylines, triangles, quads, and meshes
    public int getStrokeWeight() {
    	return iStrokeWeight;
    }
    public DisplaySettings setStrokeWeight(int iStrokeWeight) {
      // Values under 1 store 0, and values over 20 store 20. A weight of 0 disables default line
      // drawing in render.
      if (iStrokeWeight < 1) { iStrokeWeight = 0; } else if (iStrokeWeight > 20) { iStrokeWeight = 20; }
    	this.iStrokeWeight = iStrokeWeight;
      return this;
    }

    private boolean bShowSilhouette = true;     // Show a thick silhouette of the model in background color before rendering the 3D object?
  	public DisplaySettings setShowSilhouette(boolean bShowSilhouette) {
  		this.bShowSilhouette = bShowSilhouette;
  		return this;
  	}
  	public boolean getShowSilhouette() {
  		return bShowSilhouette;
  	}
  
    private int iSilhouetteStrokeWeight = 7;  // pxl width of the silhouette render underlay (if any)
  	public int getSilhouetteStrokeWeight() {
  		return iSilhouetteStrokeWeight;
  	}
  	public DisplaySettings setSilhouetteStrokeWeight(int iSilhouetteStrokeWeight) {
  		// A weight of 0 turns the silhouette passes off in beginDraw.
  		if (iSilhouetteStrokeWeight < 1) { iSilhouetteStrokeWeight = 0; } else if (iSilhouetteStrokeWeight > 20) { iSilhouetteStrokeWeight = 20; }
  		this.iSilhouetteStrokeWeight = iSilhouetteStrokeWeight;
  		return this;
  	}

    private int iBackgroundColor = 0xFF666666;
    public DisplaySettings setBackgroundColor(int iBackgroundColor) {
      this.iBackgroundColor = iBackgroundColor;
      return this;
    }
    public int getBackgroundColor() {
    	return iBackgroundColor;
    }

    private int iSurfaceColor = 0xFF999999;
    public DisplaySettings setSurfaceColor(int iSurfaceColor) {
      this.iSurfaceColor = iSurfaceColor;
      return this;
    }
    public int getSurfaceColor() {
    	return iSurfaceColor;
    }
  
    private int iWindowColor = 0xFFCC9933;
    /**
     * Returns void, so unlike the other setters it cannot be chained.
     */
    public void setWindowColor(int iWindowColor) {
      this.iWindowColor = iWindowColor;
    }
    public int getWindowColor() {
    	return iWindowColor;
    }
  
    private int iStrokeColor = 0xFF000000;
    public DisplaySettings setOutlineColor(int iStrokeColor) {
      this.iStrokeColor = iStrokeColor;
      return this;
    }
    public int getOutlineColor() {
    	return iStrokeColor;
    }
  
    private int iDraftOutlineColor = 0x33000000;
    public DisplaySettings setDraftOutlineColor(int iDraftOutlineColor) {
      this.iDraftOutlineColor = iDraftOutlineColor;
      return this;
    }
    public int getDraftOutlineColor() {
      return iDraftOutlineColor;
    }
  
    private int iGlobalTransparency = 0;      // Amount of transparency (0-255, 255 being invisible) to apply to every drawable object
    public int getGlobalTransparency() {
      return iGlobalTransparency;
    }
    public DisplaySettings setGlobalTransparency(int iGlobalTransparency) {
      if (iGlobalTransparency < 0) { iGlobalTransparency = 0; }
      if (iGlobalTransparency > 255) { iGlobalTransparency = 255; }
      this.iGlobalTransparency = iGlobalTransparency;
      return this;
    }
  
    private boolean bUseLights = false;     // Set up to use 3D point lighting?
  	public DisplaySettings setUseLights(boolean bUseLights) {
  		this.bUseLights = bUseLights;
  		return this;
  	}
  	public boolean getUseLights() {
  		return bUseLights;
  	}

    private int iLightIntensityAmbient = 0x60;     // Intensity of ambient lighting
    public int getLightIntensityAmbient() {
      return iLightIntensityAmbient;
    }
    public DisplaySettings setLightIntensityAmbient(int iLightIntensityAmbient) {
      if (iLightIntensityAmbient < 0) { iLightIntensityAmbient = 0; }
      if (iLightIntensityAmbient > 255) { iLightIntensityAmbient = 255; }
      this.iLightIntensityAmbient = iLightIntensityAmbient;
      return this;
    }
  
    private int iLightIntensityDirect = 0xD0;     // Intensity of directed lighting
    public int getLightIntensityDirect() {
      return iLightIntensityDirect;
    }
    public DisplaySettings setLightIntensityDirect(int iLightIntensityDirect) {
      if (iLightIntensityDirect < 0) { iLightIntensityDirect = 0; }
      if (iLightIntensityDirect > 255) { iLightIntensityDirect = 255; }
      this.iLightIntensityDirect = iLightIntensityDirect;
      return this;
    }
  
    private PVector pLightDirectVector = new PVector(1,1,1);
    public DisplaySettings setLightDirectVector(PVector vLightDirectVector) {
      pLightDirectVector.set(vLightDirectVector);
      return this;
    }
    public DisplaySettings setLightDirectVector(float fLightDirectVectorX, float fLightDirectVectorY, float fLightDirectVectorZ) {
      pLightDirectVector.set(fLightDirectVectorX, fLightDirectVectorY, fLightDirectVectorZ);
      return this;
    }
    /**
     * Returns the stored vector itself, so changing it changes the setting.
     */
    public PVector getLightDirectVector() {
      return pLightDirectVector;
    }
  
  };
  public PGraphics getGraphicsCanvas() {
  	return pCanvas;
  }
  public void setGraphicsCanvas(PGraphics pCanvas) {
  	if (pCanvas == null) {
  		PApplet.println("ERROR: lib3D.setGraphicsCanvas() must be called only with a valid PGraphics canvas.");
  	}
  	else
  	  this.pCanvas = pCanvas;
  }
  public PApplet getParentApplet() {
  	return pApplet;
  }
  public void setParentApplet(PApplet pApplet) {
  	if (pApplet == null) {
  		PApplet.println("ERROR: lib3D.setParentApplet() must be called only with a valid PApplet object.");
  	}
  	else
  	  this.pApplet = pApplet;
  }
  
  private boolean bInitialiseView = true;
    private float fModelTolerance = 0.001f;    // used to allow points or angles to be equal if they are within a few units

  /**
   * These initial values hold only until the first beginDraw overwrites them.
   */
  private float fViewModifiedLineSegmentSize = 250;    // Portion of the model view distance used to scale line segment tessellation, as affected by zoom factor
  /**
   * Half-length of each arm of the type-40 cross in the draft outline.
   */
  private float fViewModifiedLineExtension = 75f;
  private float fViewModifiedSketchJitter = 30;      // Portion of the model view distance used to scale position jitters on sketch mode line vertices, as affected by zoom factor
  private float fViewModifiedPointSize = 50; // Portion of the model view distance used to scale all model points, as affected by zoom factor
  public float getAbsolutePointSize() {
    return DefaultSettings.getPointSize();
  }
  /**
   * The zoom-adjusted size computed by the last beginDraw.
   */
  public float getRelativePointSize() {
    return fViewModifiedPointSize;
  }
	public GeometryList Scene = new GeometryList(); //comprised of all Geometry objects
  public View3D View = new View3D();
  
  // ///////////////////////////////////////////////////////////////////////////////////////
  //
  // Scene Construction Management
  //
  // ///////////////////////////////////////////////////////////////////////////////////////

  private lib3D() {  // Private constructor prevents default use
  }

  public lib3D(PApplet pApplet, PGraphics pCanvas) throws NullPointerException {
    // The constructor throws on null. The setters instead print and keep the previous value.
    if (pApplet == null) {
      throw new NullPointerException("ERROR: lib3D() cannot have a null applet parameter.");
    }
    if (pCanvas == null) {
      throw new NullPointerException("ERROR: lib3D() cannot have a null canvas parameter.");
    }
    setParentApplet(pApplet);
    setGraphicsCanvas(pCanvas);
    initialise();
  }
  
  // Init model geometry and initialise map of IDs
  public void initialise() {
    // Settings, derived sizes and the view-initialised flag are left as they are.
    Scene.clearChildren();
    aIdMap.clear();
  }
  
  // Objects lodged in the Scene all have a string Id.  Any items requiring referencing (such as a symbol block used by an Object)
  // should lodge itself in a map associated with its Id as a key.  Use lib3D.addIdToMap() to add element with its Id string, and
  // lib3D.getById() to retrieve that object when needed.
  private HashMap aIdMap = new HashMap();
  public void addIdToMap(String sId, Object oElement) {
    // An existing entry under the same Id is replaced.
    aIdMap.put(sId, oElement);
  }
  private int iMapCounter = 0;
  private String generateMapId(String sId) {
    if (sId.length() < 1) {
      sId = "elem";
    }
    else {
      sId = sId.trim();
    }
    // The counter is shared by all prefixes, and the padding sets a minimum width only. "wall"
    // gives "wall-01"; the 100th call gives "wall-100". An all-blank Id trims to "" and yields
    // "-NN". A null Id throws.
    return sId + "-" + String.format("%1$02d", ++iMapCounter);
  }
  public Object getById(String sId) {
    return aIdMap.get(sId);
  }
  public Object getById(String sId, String sObjectType) {
    Object oElement = aIdMap.get(sId);
    // The match is on the exact runtime class name, fully qualified, with "$" for nested classes.
    // Subclasses do not match. A null type name throws when an element exists.
    if ((oElement != null) && sObjectType.equals(oElement.getClass().getName())) {
      return oElement;
    }
    return null;
  }

  // ///////////////////////////////////////////////////////////////////////////////////////
  //
  // Model Construction
  //
  // ///////////////////////////////////////////////////////////////////////////////////////

  public void TransformScene(Transform3D matrix) {
    Scene.transformChildren(matrix);    // Do the transform on the scene itself for 'rendering'...
    Scene.pExtents.transform(matrix);  // ...but also on the scene extents
    Scene.updateChildren(true);           // Force an outright re-calc rather than update
  }

  public void centreModelInView() {  	// Shift the Scene items so that their extents are centred about the model origin
    Scene.updateChildren(false);
    // Only x and y are centred; z is unchanged. With x from -10 to 30 the shift is -10.
    PVector vShift = new PVector(
      -(Scene.pExtents.ptMin.x + Scene.pExtents.ptMax.x) / 2,
      -(Scene.pExtents.ptMin.y + Scene.pExtents.ptMax.y) / 2,
      0);
    TransformScene(new Transform3D(XFORM_Move, vShift));
  }

  public void initialiseModelInView() {
    Scene.updateChildren(false); // No forced full re-calc
    fModelExtentsDistance = Scene.pExtents.ptMin.dist(Scene.pExtents.ptMax);
    // A scene with coincident or collapsed extents would give a zero distance. Forcing 1 keeps
    // every size divided from it non-zero.
    if (fModelExtentsDistance < 0.0001F) {
      fModelExtentsDistance = 1;
    }
    // Derived defaults replace only values still negative, meaning never set. The setters never
    // store a negative value, so once derived or set, a value survives later calls. For example,
    // an extents diagonal of 1000 gives an extension of 13.33, a segment of 20, a jitter of 1.25
    // and a point size of 5.
    if (DefaultSettings.fDraftOutlineExtension < 0) {
      DefaultSettings.fDraftOutlineExtension = fModelExtentsDistance / 75;
    }
    if (DefaultSettings.fSketchSegmentSize < 0) {
      DefaultSettings.fSketchSegmentSize = fModelExtentsDistance / 50;
    }
    if (DefaultSettings.fSketchLineJitter < 0) {
      DefaultSettings.fSketchLineJitter = fModelExtentsDistance / 800;
    }
    if (DefaultSettings.fPointSize < 0) {
      DefaultSettings.fPointSize = fModelExtentsDistance / 200;
    }
    callInitialiseToViewHandlers();
  	bInitialiseView = false;
  }

  // ///////////////////////////////////////////////////////////////////////////////////////
  //
  // Color Duties
  //
  // ///////////////////////////////////////////////////////////////////////////////////////

  public int getTransparentColor(int iBaseColor, int iTransparency) { // iTransparency is the alpha value 0-255 with 0 being invisible
    // Out-of-range alpha is clamped to 0..255, never rejected.
    if (iTransparency < 0) { iTransparency = 0; }
    if (iTransparency > 255) { iTransparency = 255; }
    return pApplet.color(pApplet.red(iBaseColor), pApplet.green(iBaseColor), pApplet.blue(iBaseColor), iTransparency);
  }

  public int getModelColor(int iBaseColor) {
    if (DefaultSettings.iGlobalTransparency >= 4) {
      // alpha() returns a float, so this is a fractional scale. A base alpha of 255 with
      // transparency 100 gives 155. Transparency values 0 to 3 leave the colour untouched.
      return getTransparentColor(iBaseColor, (int) (pApplet.alpha(iBaseColor) / 255 * (255 - DefaultSettings.iGlobalTransparency)));
    }
    else {
      return iBaseColor;
    }
  }

  // ///////////////////////////////////////////////////////////////////////////////////////
  //
  // Scene Rendering (3D)
  //
  // ///////////////////////////////////////////////////////////////////////////////////////

  public void beginDraw() {
  	
  	// Runs only until initialiseModelInView clears the flag. Nothing in this class sets it back,
  	// so later scene changes need a direct call to initialiseModelInView to refresh the extents
  	// distance and derived sizes.
  	if (bInitialiseView) initialiseModelInView();

    pCanvas.pushStyle();
    pCanvas.pushMatrix();
    
    // A fixed seed each frame makes any draws from the applet's random generator repeat
    // identically from frame to frame.
    pApplet.randomSeed(0);
    
    // With extents of 500, the pan step is 1 and the camera distance is 400.
    View.fPanFactor = fModelExtentsDistance * 0.002F;
    View.fCameraDistance = fModelExtentsDistance * 0.8F;

    // Set up sketch mode multipliers based on zoom factor
    if (DefaultSettings.bDynamicPointSize && (View.fZoomFactor > 1)) {
      float fCurrentZoomPower = PApplet.pow(View.fZoomFactor, 3);
      fViewModifiedLineSegmentSize = DefaultSettings.fSketchSegmentSize / View.fZoomFactor;
      fViewModifiedLineExtension = DefaultSettings.fDraftOutlineExtension / View.fZoomFactor;
      fViewModifiedSketchJitter = DefaultSettings.fSketchLineJitter / fCurrentZoomPower;
      fViewModifiedPointSize = DefaultSettings.fPointSize / View.fZoomFactor;
    }
    else {
      fViewModifiedLineSegmentSize = DefaultSettings.fSketchSegmentSize;
      fViewModifiedLineExtension = DefaultSettings.fDraftOutlineExtension;
      fViewModifiedSketchJitter = DefaultSettings.fSketchLineJitter;
      fViewModifiedPointSize = DefaultSettings.fPointSize;
    }
  
    View.setViewMatrix();
    
    if (DefaultSettings.getShowSilhouette() && (DefaultSettings.getSilhouetteStrokeWeight() > 0)) {
      pCanvas.hint(PApplet.DISABLE_DEPTH_SORT);
      pCanvas.hint(PApplet.DISABLE_DEPTH_TEST);
      // With the default weight of 7 at zoom 2 this gives 14. The result is always clamped to
      // 2..20 whatever the zoom.
      float fWeight = DefaultSettings.getSilhouetteStrokeWeight() * View.fZoomFactor;
      if (fWeight > 20) { fWeight = 20; }
      if (fWeight < 2) { fWeight = 2; }
      pCanvas.strokeWeight(fWeight);
      pCanvas.stroke(DefaultSettings.getOutlineColor());
      // The silhouette wireframe uses two thirds of the extension. The saved value must be
      // restored before the normal passes, which read it again.
      float fLineExtension = fViewModifiedLineExtension; // Keep the line extension to restore after the silhouette pass
      fViewModifiedLineExtension *= 0.666F;
      // Order matters. The thick outline is drawn first, then the solid in background colour
      // paints over its inner part, leaving only a border. Render type 3 keeps the stroke and fill
      // set here.
      render(RENDER_Silhouette, COLOR_None);  // Render a 'phantom' 3D wireframe
      fViewModifiedLineExtension = fLineExtension;
      pCanvas.noStroke();
      pCanvas.fill(DefaultSettings.getBackgroundColor());
      render(RENDER_Surface, COLOR_None);  // Render a 'phantom' 3D solid model
    }
  
    // The silhouette passes above are drawn before depth testing is enabled again. Everything
    // after this line is depth tested.
    enableDepthTest();
    if (DefaultSettings.getUseLights()) {
      pCanvas.lights();
      pCanvas.ambientLight(DefaultSettings.iLightIntensityAmbient, DefaultSettings.iLightIntensityAmbient, DefaultSettings.iLightIntensityAmbient);
      pCanvas.lightSpecular(204, 204, 204);
      pCanvas.directionalLight(
      	DefaultSettings.iLightIntensityDirect, 
      	DefaultSettings.iLightIntensityDirect, 
      	DefaultSettings.iLightIntensityDirect, 
      	DefaultSettings.pLightDirectVector.x, 
      	DefaultSettings.pLightDirectVector.y, 
      	DefaultSettings.pLightDirectVector.z
      );
    }
    else {
      pCanvas.noLights();
    }
  
    callBeginDrawHandlers();
  }
  
  public void endDraw() {
  	// Handlers run before the pops, so they still see the matrix and style set up in beginDraw.
  	callEndDrawHandlers();
    if (DefaultSettings.getDepthSort()) {
      pCanvas.hint(PApplet.DISABLE_DEPTH_SORT);
    }
    pCanvas.hint(PApplet.DISABLE_DEPTH_TEST);
    if (DefaultSettings.getUseLights()) {
      pCanvas.noLights();
    }
    // These pops pair with the pushes at the start of beginDraw. Each beginDraw must be matched by
    // exactly one endDraw.
    pCanvas.popMatrix();
    pCanvas.popStyle();
  }
  
  public void enableDepthTest() {
    if (DefaultSettings.getDepthSort()) {
      pCanvas.hint(PApplet.ENABLE_DEPTH_SORT);
    }
    pCanvas.hint(PApplet.ENABLE_DEPTH_TEST);
  }
  
  public void disableDepthTest() {
    if (DefaultSettings.getDepthSort()) {
      pCanvas.hint(PApplet.DISABLE_DEPTH_SORT);
    }
    pCanvas.hint(PApplet.DISABLE_DEPTH_TEST);
    // Applies the same hints as endDraw, then reissues the depth-sort hint when depth sorting is
    // on.
    if (DefaultSettings.getDepthSort()) {
      pCanvas.hint(PApplet.ENABLE_DEPTH_SORT);
    }
  }
  
  public void render(int iDrawableType, int iRenderType) {
    switch (iDrawableType) {
    	// Set up default for drawing different entity types
      case RENDER_Surface:
      case RENDER_TransparentOnly:
      case RENDER_OpaqueOnly:
        pCanvas.noStroke();
        if (iRenderType != COLOR_None){
          pCanvas.fill(DefaultSettings.getSurfaceColor());
        }
        else {
          // Leave the default silhouette fill color in place to blank out the model
        }
        break;
      case RENDER_DraftLines:
        pCanvas.noFill();
        if (iRenderType != COLOR_None){
          pCanvas.stroke(DefaultSettings.getDraftOutlineColor());
          pCanvas.strokeWeight(1);
        }
        else {
          // Leave the default silhouette stroke color & weight in place
        }
        break;
      // These types get no default style. The silhouette wireframe pass relies on the stroke set
      // in beginDraw.
      case RENDER_Silhouette:
      case RENDER_ToDXF:
      case RENDER_ToPDF:
        break;
     	default:
     	  // A stroke weight of 0 skips this call entirely, including the scene draw and the render
     	  // handlers, for every drawable type not listed above.
     	  if (DefaultSettings.getStrokeWeight() < 1){
     	    return; // No default drawing unless specified above
     	  }
        pCanvas.noFill();
        pCanvas.strokeWeight(DefaultSettings.getStrokeWeight());
        pCanvas.stroke(DefaultSettings.getOutlineColor());
    }

    Scene.drawChildren(iDrawableType, iRenderType);
    // Now do any render calls to registered event handlers

    callRenderHandlers(iDrawableType, iRenderType);
  }

  public void draw() {
    beginDraw();
    // Type 2 goes first. When better opacity is on, the alpha-capable content is drawn as types 5
    // then 4 instead of type 0.
    render(RENDER_Outline, COLOR_ByMaterial);
    // Render the stuff that's 'alpha-able'
    if (DefaultSettings.getBetterOpacity()) {
      render(RENDER_OpaqueOnly, COLOR_ByMaterial);
      render(RENDER_TransparentOnly, COLOR_ByMaterial);
    }
    else {
    	render(RENDER_Surface, COLOR_ByMaterial);
    }
    // Lights go off before the grid and outlines so those are drawn unlit.
    if (DefaultSettings.getUseLights()) {
      pCanvas.noLights();
    }
  
    // Now render some auxiliary stuff
  
    if (DefaultSettings.getShowGroundGrid()){
      // The grid sits slightly below z = 0. With extents of 1000 that is -4.
      drawGroundGrid(-fModelExtentsDistance/250);
    }
  
    if (DefaultSettings.getShowDraftOutline()) {
      if (DefaultSettings.getDraftOutlinesAsOverlay()) {
        // Outlines then draw over the model regardless of depth, and stay that way until endDraw.
        disableDepthTest();
      }
      render(RENDER_DraftLines, COLOR_ByMaterial);  // Render the 'line drawing' over everything physical
    }
  
    endDraw();
  }

  public void drawGroundGrid(float fZ) {
    float fGridSize = DefaultSettings.getGroundGridSize();
    // The grid is skipped when a cell is under 1/500 of the extents diagonal. This keeps the line
    // count bounded.
    if (fGridSize < fModelExtentsDistance / 500) return; // No can do
    float fFloor = PApplet.floor(snapTo(Scene.pExtents.ptMin.x, fGridSize)) - fGridSize;
    float fCeiling = PApplet.ceil(snapTo(Scene.pExtents.ptMax.x, fGridSize)) + fGridSize;
    float fFloorY = PApplet.floor(snapTo(Scene.pExtents.ptMin.y, fGridSize)) - fGridSize;
    float fCeilingY = PApplet.ceil(snapTo(Scene.pExtents.ptMax.y, fGridSize)) + fGridSize;
    pCanvas.noFill();
    pCanvas.strokeWeight(1);
    float fControlSize = fGridSize / 2;
    float fStartY = fFloorY + fControlSize;
    float fEndY = fCeilingY - fControlSize;
    // The grid extends one cell beyond the extents on every side. Only the first and last line in
    // each direction fall outside the half-cell margin, so they get the brighter, more opaque
    // stroke.
    for (float y=fFloorY; y <= fCeilingY; y += fGridSize) {
      pCanvas.beginShape();
      if ((y < fStartY) || (y > fEndY)) {
        pCanvas.stroke(153, 192);
      }
      else {
        pCanvas.stroke(136, 96);
      }
      for (float x=fFloor; x <= fCeiling; x += fGridSize) {
        pCanvas.vertex(x, y, fZ);
      }
      pCanvas.endShape();
    }
    float fStartX = fFloor + fControlSize;
    float fEndX = fCeiling - fControlSize;
    for (float x=fFloor; x <= fCeiling; x += fGridSize) {
      pCanvas.beginShape();
      if ((x < fStartX) || (x > fEndX)) {
        pCanvas.stroke(153, 192);
      }
      else {
        pCanvas.stroke(136, 96);
      }
      for (float y=fFloorY; y <= fCeilingY; y += fGridSize) {
        pCanvas.vertex(x, y, fZ);
      }
      pCanvas.endShape();
    }
  
  } // endfunc draw ground grid

  // ///////////////////////////////////////////////////////////////////////////////////////
  // 
  // Event Handling
  // 
  // ///////////////////////////////////////////////////////////////////////////////////////
  
  protected ArrayList<EventHandlerInterface> pEventHandlerList = new ArrayList<EventHandlerInterface>();

  public boolean addEventHandler(EventHandlerInterface pEventHandler) {
    // Return true on success.  False on failure / duplicate registration
    if (pEventHandler != null) {
      // Duplicates are detected with equals. Handlers are called in registration order.
      if (!pEventHandlerList.contains(pEventHandler)) {
        return pEventHandlerList.add(pEventHandler);
      }
    }
    return false;
  }
  
  public boolean removeEventHandler(EventHandlerInterface pEventHandler) {
    // Return true on success.  False on failure / handler not registered
    if (pEventHandler != null) {
      if (pEventHandlerList.contains(pEventHandler)) {
        return pEventHandlerList.remove(pEventHandler);
      }
    }
    return false;
  }
  
  public void clearEventHandlers() {
    pEventHandlerList.clear();
  }

  private void callInitialiseToViewHandlers() {
  	// Handlers must not add or remove handlers from inside a callback. Changing the list during
  	// this for-each loop makes ArrayList throw ConcurrentModificationException.
  	for (EventHandlerInterface pEventHandler : pEventHandlerList) {
  		pEventHandler.handleInitialiseToView(this);
  	}
  }

  private void callBeginDrawHandlers() {
  	for (EventHandlerInterface pEventHandler : pEventHandlerList) {
  		pEventHandler.handleBeginDraw(this, pCanvas);
  	}
  }

  // ///////////////////////////////////////////////////////////////////////////////////////
  // 
  // Publicly usable constants
  // 
  // ///////////////////////////////////////////////////////////////////////////////////////
  
	public static final int XFORM_Matrix = -1;
	public static final int XFORM_Move = 0;
	public static final int XFORM_Rotate = 1;
	public static final int XFORM_Scale = 2;
	public static final int XFORM_Polar = 3;
	public static final int XFORM_PolarReverse = -3;
  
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

  /**
   * Handlers run in registration order, each given the current canvas.
   */
  private void callRenderHandlers(int iDrawableType, int iRenderType)
  {
  	for (EventHandlerInterface ehi: pEventHandlerList)
    	ehi.handleRender(this, pCanvas, iDrawableType, iRenderType);
  }
  
  private void callEndDrawHandlers()
  {
  	for (EventHandlerInterface ehi: pEventHandlerList)
    	ehi.handleEndDraw(this, pCanvas);
  }

  //===================================== GEOMETRY SUPPORT CLASSES ====================================

  // 9 | triangles, 10 | trianglestrip, 11 | trianglefan, 16 | quads, 17 | quadstrip, 20 | polygon
  // ********************************************************************************************************************************************************************************************************
  // The Facet class holds a list of vertices and a shape type, and draws them as draft outlines, sketch outlines,
  // plain outlines or surfaces.
  // ********************************************************************************************************************************************************************************************************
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
    /**
     * With the default type 20, a facet is drawn as its vertices in order, closed back to vertex
     * 0. Type 0 makes every draw method return at once.
     */
    protected int iShapeType = 20;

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
	  		case PApplet.POINTS:
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case PApplet.LINES:
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case PApplet.TRIANGLES:
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case PApplet.TRIANGLE_STRIP:
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case PApplet.TRIANGLE_FAN:
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case PApplet.QUADS:
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case PApplet.QUAD_STRIP:
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case PApplet.POLYGON:
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case PApplet.PATH:
	  	  	PApplet.println("Shape type (" + iShapeType + ") not yet implemented in setShapeType().");
	  	  	break;
	  		case PApplet.RECT:
	  	  	PApplet.println("Shape type (" + iShapeType + ") not yet implemented in setShapeType().");
	  	  	break;
	  		case PApplet.ELLIPSE:
	  	  	PApplet.println("Shape type (" + iShapeType + ") not yet implemented in setShapeType().");
	  	  	break;
	  		case PApplet.ARC:
	  	  	PApplet.println("Shape type (" + iShapeType + ") not yet implemented in setShapeType().");
	  	  	break;
	  		case PApplet.SPHERE:
	  	  	this.iShapeType = iShapeType;
	  	  	break;
	  		case PApplet.BOX:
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
  	  if ((iShapeType > PApplet.LINES) && (iShapeType < 50))
  	  	return true;
  	  else
  	  	return false;
		}

		//------------------------------------------------- Validation Methods --------------------------------------------------

		private BitSet pFacetFlags = new BitSet(FACET_MAX_FLAGS);    // default is all clear

		public boolean isValidFacetFlag(int iFacetFlag)
		{
			if ((iFacetFlag < 0) || (iFacetFlag >= FACET_MAX_FLAGS))    // number of flags available
				return false;
			else
				return true;
		}

		public void setSelectable(boolean selectionFlag)
		{
			// Bit 0 holds "not selectable", so the all-clear default means selectable.
			pFacetFlags.set(FACET_NotSelectable, !selectionFlag);
		}

		public boolean isSelectable()
		{
			return !pFacetFlags.get(FACET_NotSelectable);
		}

		public void setClosedLoop(boolean closeLoopFlag)
		{
			pFacetFlags.set(FACET_ClosedLoop, closeLoopFlag);
		}

		public boolean isClosedLoop()
		{
			return pFacetFlags.get(FACET_ClosedLoop);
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
    		case PApplet.QUADS:          // 16
    		case PApplet.QUAD_STRIP:     // 17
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
        	  		// Once a plane is found, every vertex from index 1, apart from index cP, must
        	  		// lie on it. Any vertex off the plane clears the stored plane and reports
        	  		// non-planar.
        	  		for (int cPt = 1; cPt < cV; cPt++)
    	    	  	{
    	    	  		if ((cPt != cP) && !newPlane.isCoPlanar(VertexList.get(cPt)))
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
  	  	  	case PApplet.TRIANGLES:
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
  	  	  	case PApplet.TRIANGLE_STRIP: // (every vertex connects to the previous two vertices)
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
  	  	  	case PApplet.TRIANGLE_FAN: // (every vertex connects to previous and to vertex 0)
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
  	  	  	case PApplet.QUADS:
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
  	  	  	case PApplet.QUAD_STRIP: // (every vertex connects to the previous two vertices)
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
    	  	case PApplet.QUADS:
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
    	  	case PApplet.QUAD_STRIP:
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
      pCanvas.beginShape(PApplet.LINES);

      switch (iShapeType)
      {
      case PApplet.LINES: // Separate segments, one per pair of vertices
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

      case PApplet.TRIANGLES: // Separate triangles, three vertices each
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

      case PApplet.TRIANGLE_STRIP: // Odd vertices run along one side, even vertices run back along the other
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

      case PApplet.TRIANGLE_FAN: // Connects the vertices in order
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

      case PApplet.QUADS: // Groups of four vertices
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

      case PApplet.QUAD_STRIP: // Odd vertices along one side, even vertices along the other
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

      case PApplet.SPHERE: // A cross of three axis lines through vertex 0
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
      case PApplet.LINES: // Separate segments, one per pair of vertices
        for (int i=1; i<iVertices; i+=2)
        {
          PVector v0 = VertexList.get(i);
          PVector v1 = VertexList.get(i-1);
          drawSketchLine3D(v0, v1);
        }
        break;

      case PApplet.TRIANGLES: // Separate triangles, three vertices each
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

      case PApplet.TRIANGLE_STRIP: // Odd vertices run along one side, even vertices run back along the other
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

      case PApplet.TRIANGLE_FAN: // Connects the vertices in order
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

      case PApplet.QUADS: // Groups of four vertices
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

      case PApplet.QUAD_STRIP: // Odd vertices along one side, even vertices along the other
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

      case PApplet.POLYGON:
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
        case PApplet.POINTS:
        case PApplet.LINES:
        case PApplet.TRIANGLES: // Drawn directly with their own shape type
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

        case PApplet.TRIANGLE_STRIP: // Odd vertices run along one side, even vertices run back along the other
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
              pCanvas.endShape(PApplet.CLOSE);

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
            pCanvas.endShape(PApplet.CLOSE);
          }
          break;

        case PApplet.TRIANGLE_FAN:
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
            pCanvas.endShape(PApplet.CLOSE);
          }
          break;

        case PApplet.QUADS: // Groups of four vertices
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
              pCanvas.endShape(PApplet.CLOSE);
              break;
            }
            // Otherwise the groups go to the canvas with type 16, and vertices past the last full
            // group of four are not sent.
            pCanvas.beginShape(PApplet.QUADS);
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

        case PApplet.QUAD_STRIP: // Odd vertices along one side, even vertices along the other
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
              pCanvas.endShape(PApplet.CLOSE);

              pCanvas.beginShape();
              for (int k=iVertices-2; k>=0; k-=2)
              {
                PVector v1 = VertexList.get(k);
                pCanvas.vertex(v1.x, v1.y, v1.z);
              }
              pCanvas.endShape(PApplet.CLOSE);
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
            pCanvas.endShape(PApplet.CLOSE);
          }
          break;

        case PApplet.POLYGON:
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
              pCanvas.endShape(PApplet.CLOSE);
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

      if (iShapeType == PApplet.SPHERE)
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
      } else if (iVertices > 2 && iShapeType > PApplet.LINES && iShapeType <= PApplet.POLYGON)
      {
        // Types below 20 pass their number to beginShape, while 20 uses the default shape and is
        // closed at the end.
        if (iShapeType < PApplet.POLYGON)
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
        if (iShapeType == PApplet.POLYGON)
        {
          pCanvas.endShape(PApplet.CLOSE);
        } else
          pCanvas.endShape();
      }
    }

	}   // end Facet class
  
  public class Vertex3D extends PVector     // variation to PVector which includes link flags to parent line or surface
  {
		//------------------------- Vertex Reference -----------------------

		public PVector   ptRef = null;

	  //------------------------- Vertex Flags -----------------------

  	private BitSet pBitFlags = new BitSet(VERTEX_MAX_FLAGS);    // default is all clear

  	public boolean isValidStatus(int iVtxFlag)
  	{
  		if ((iVtxFlag < 0) || (iVtxFlag >= VERTEX_MAX_FLAGS))    // number of flags available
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
  		return pBitFlags.get(VERTEX_IsDuplicate);
  	}

  	// Vertex is shared with other objects, so it is not transformed
  	public void setShared(boolean bCommonVertex)
  	{
      pBitFlags.set(VERTEX_SharedPosition, bCommonVertex);
  	}

  	public boolean isShared()
  	{
  		return pBitFlags.get(VERTEX_SharedPosition);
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
  	  if (pBitFlags.get(VERTEX_IsDuplicate) || pBitFlags.get(VERTEX_SharedPosition))    // if duplicate or shared, then
      {
      	ptRef = new PVector(ptRef.x, ptRef.y, ptRef.z);    // detach from the main set of points and create this as a new independent point
        pBitFlags.set(VERTEX_SharedPosition, false);
        pBitFlags.set(VERTEX_IsDuplicate, false);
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
  
  //---------------------------------------------------------------------------------
  // GEOMETRY UPDATE CALLBACK INTERFACE
  // A class may use to implement update routine upon geometry update
  //---------------------------------------------------------------------------------  
  public interface GeometryUpdateCallback {
    public void handleUpdate(Geometry geometry, boolean isFinal);
  }
  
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
    private BitSet  pBitFlags                = new BitSet(STATUS_MAX_FLAGS);
    
    protected ArrayList<Facet>    FacetList  = new ArrayList<Facet>();
    
    private BaseGeometry() { }
    
    // Status
    public boolean isValidStatus(int iStatus) {
      if ((iStatus >= 0) && (iStatus < STATUS_MAX_FLAGS)) {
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
      setStatus(STATUS_Hidden, !isVisible);
    }
    
    public boolean isVisible() {
      return !getStatus(STATUS_Hidden);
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
      setStatus(STATUS_Modified, isModified);
    }
    
    public boolean isShapeModified() {
      return getStatus(STATUS_Modified);
    }
    
    // Updating
    public void setUpdating(boolean isUpdating) {
      setStatus(STATUS_Updating, isUpdating);
    }
    
    public boolean isUpdating() {
      return getStatus(STATUS_Updating);
    }
    
    // Duplicates
    public void setCheckDuplicates(boolean checkDuplicates) {
      setStatus(STATUS_CheckDuplicates, checkDuplicates);
    }
    
    public boolean getCheckDuplicates() {
      return getStatus(STATUS_CheckDuplicates);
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
        if (((_type == PApplet.TRIANGLE_STRIP) ||
             (_type == PApplet.QUAD_STRIP)) &&
             (iVertexIndexes.length > 3) &&
             (iVertexIndexes[0] == iVertexIndexes[iVertexIndexes.length-2]) &&
             (iVertexIndexes[1] == iVertexIndexes[iVertexIndexes.length-1])){
             
          fac.setClosedLoop(true); // autoclosed if last two vertexes same as first two
        }
        
        if ((_type == PApplet.TRIANGLE_FAN) &&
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
      if (i == LAST_FACET) {
        i = FacetList.size()-1;
      }
      
      if (validFacetIndex(i)) {
        return FacetList.get(i);
      }
      return null;
    }
    
    public void setFacetSelectable(int i, boolean isSelectable) {
      if (i == LAST_FACET) {
        i = FacetList.size()-1;
      }
      
      if (validFacetIndex(i)) {
        Facet fac = FacetList.get(i);
        fac.setSelectable(isSelectable);
      }
    }
    
    public boolean getFacetSelectable(int i) {
      if (i == LAST_FACET) {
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
            vx.setStatus(VERTEX_IsDuplicate, false);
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
                    vxN.setStatus(VERTEX_IsDuplicate, true); // Set as duplicate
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
    protected int                  iElementType    = ELEMENT_None;
    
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
      // POLYGON is the default shape type for children added without one.
      return addChildAsGeometry(PApplet.POLYGON, this);
    }
    
    @Override
    public Geometry addChildAsGeometry(int shapeType) {
      return addChildAsGeometry(shapeType, this);
    }
    
    // Color
    public void setColor(int _elColor) {
      iColor = _elColor;
    }
    
    public boolean isTransparent() {
      // The rule is an alpha below 255 in the color the geometry is drawn with.
      if (pApplet.alpha(getColor()) < 255) {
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
      if (iElType < ELEMENT_None) {
        iElType = ELEMENT_None;
      } else if (iElType > ELEMENT_MaxIndex) {
        iElType = ELEMENT_MaxIndex;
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
        case COLOR_ByAttribute:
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
      case RENDER_DraftLines:
      case RENDER_Silhouette:
        drawDraftOutline();
        break;
      case RENDER_Outline:
        drawOutline();
        break;
      case RENDER_TransparentOnly:
        // Modes 4 and 5 split surfaces on isTransparent, so drawing both passes draws each surface
        // exactly once. Children are drawn in both passes.
        if (isTransparent()) {
          // Color mode 3 leaves the canvas fill untouched, so whatever fill the caller set is
          // used.
          if (colorMode != COLOR_None) {
            pCanvas.fill(getCanvasColor(colorMode));
          }
          drawSurface();
        }
        break;
      case RENDER_OpaqueOnly:
        if (!isTransparent()) {
          if (colorMode != COLOR_None) {
            pCanvas.fill(getCanvasColor(colorMode));
          }
          drawSurface();
        }
        break;
      default:
        if (colorMode != COLOR_None) {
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
      set(azimuth3D(ptNormal1, ptNormal2) + PApplet.HALF_PI,
          PApplet.HALF_PI - altitude3D(ptNormal1, ptNormal2));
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
	
	//Transformation
	public class Transform3D{
		
		//types of transforms available
		// -3 = reverse rotation using polar matrix about origin
		// 0 = translate using data vector
		// 2 = scale using data vector about origin
		// 3 = rotation using polar matrix about origin
		// any other value = apply pMatrix (setMatrix uses -1)
		
		//constructor
		public Transform3D(int iType, PVector data){
			// Only the components are copied, so later changes to the caller's vector do not
			// affect this transform.
			ptData.set(data.x, data.y, data.z);
			this.iType = iType;
		}
		
		//constructor using a polar rotation matrix
		public Transform3D(float theta, float phi){
			pPolarMatrix = new PolarMatrix3D(theta, phi);
			iType = XFORM_Polar;
		}
		
        //constructor
		public Transform3D(int iType, float fData1, float fData2, float fData3){
			ptData.set(fData1, fData2, fData3);
			this.iType = iType;
		}
		
		//type of transform
		private int iType=XFORM_Move; //0=translate, 2=scale, 3=polar rotation
		public void setType(int iType){
			this.iType = iType;
		}
		
		public int getType(){
			return iType;
		}
		
		//matrix
		private PMatrix3D pMatrix = null;
		public PMatrix3D getMatrix(){
			return pMatrix;
		}
		
		/**
		 * A null matrix is ignored, and the current type and matrix are kept.
		 */
		public void setMatrix(PMatrix3D matrix){
			if (matrix != null){
				iType = XFORM_Matrix;
				pMatrix = matrix;
			}
		}
		
		//polar matrix
		private PolarMatrix3D pPolarMatrix = null;
		
		public PolarMatrix3D getPolarMatrix(){
			return pPolarMatrix;
		}
		
		/**
		 * A null argument is ignored. Otherwise this switches the type to forward rotation (3),
		 * even if it was -3.
		 */
		public void setPolarMatrix(PolarMatrix3D pMatrix){
			if (pMatrix != null){
				pPolarMatrix = pMatrix;
				iType = 3;
			}
		}
		
		//origin
		private PVector ptOrigin = new PVector();
		public void setOrigin(PVector origin){
			ptOrigin.set(origin.x, origin.y, origin.z);
		}
		
		public PVector getOrigin(){
			return ptOrigin;
		}
		
		//position
		private PVector ptData = new PVector();
		public void setData(PVector data){
			ptData.set(data.x, data.y, data.z);
		}
		
		public PVector getData(){
			return ptData;
		}
		
		/**
		 * Vertices marked as shared are left unchanged by this overload.
		 */
		public void applyTo(Vertex3D vertex){
			if (!vertex.isShared()){
				applyTo((PVector)vertex);
			}
		}
		
		/**
		 * Changes the point in place. Rotation and matrix results go into a temporary vector first
		 * and are then copied back. A missing polar matrix or matrix leaves the point unchanged.
		 * Type 1 and any unlisted type take the matrix branch.
		 */
		public void applyTo(PVector point){
			if (point != null){
				switch(iType){
					case XFORM_PolarReverse: //reverse rotation according to polar matrix, about origin
						if (pPolarMatrix != null){
							PVector vector = new PVector();
							pPolarMatrix.rotateReverse3D(point, ptOrigin, vector);
							point.set(vector.x, vector.y, vector.z);
						}
						break;
					case XFORM_Move: //translate
						point.add(ptData);
						break;
					case XFORM_Scale: //scale
						// Scaling about the origin: origin (1,0,0), data (2,2,2) and point (3,1,0)
						// give (5,2,0).
						point.x = ptOrigin.x+ptData.x*(point.x-ptOrigin.x);
						point.y = ptOrigin.y+ptData.y*(point.y-ptOrigin.y);
						point.z = ptOrigin.z+ptData.z*(point.z-ptOrigin.z);
						break;
					case XFORM_Polar: //rotate according to polar matrix, about origin
						if (pPolarMatrix != null){
							PVector vector = new PVector();
							pPolarMatrix.rotate(point, ptOrigin, vector);
							point.set(vector.x, vector.y, vector.z);
						}
						break;
					default: //matrix set by user
						if (pMatrix != null){
							PVector vector = new PVector();
							pMatrix.mult(point, vector);
							point.set(vector.x, vector.y, vector.z);
						}
						break;
				}
			}	
		}
	}
	
	//Test Ray for hit-testing objects
	public class HitTestRay3D{
		public PVector ptStartPos = new PVector();
		public PVector ptEndPos = new PVector();
		public PVector ptDirectionVector = new PVector();
		public PVector ptInvDirection = new PVector(); // inverse vector
		public boolean[] bSign = new boolean[3]; // true if inverse vector components are negative
		protected ArrayList<HitTestResult3D> pHitList = new ArrayList<HitTestResult3D>();
		
		public int getHitCount(){
			return pHitList.size();
		}
		
		/**
		 * Out-of-range indices return null instead of throwing.
		 */
		public HitTestResult3D getHitResult(int iHit){
			if ((iHit >= 0) && (iHit < pHitList.size())){
				return pHitList.get(iHit);
			}else{
				return null;
			}
		}
		
		public HitTestRay3D(){
			
		}
		
		public HitTestRay3D(PVector startPos, PVector endPos){
			set(startPos, endPos);
		}
		
		/**
		 * Reusing a ray discards all earlier hit results.
		 */
		public void set(PVector startPos, PVector endPos){
			
			//copy start position and derive the normalised direction
			ptStartPos.set(startPos);
			ptDirectionVector.set(endPos.x - startPos.x, endPos.y - startPos.y, endPos.z - startPos.z);
			normalise(ptDirectionVector);
			
			ptEndPos.set(endPos);
			
			//clear result list
			pHitList.clear();
			
			//initialise inverse directions
			ptInvDirection.set(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
			// A component within tolerance of zero keeps the largest float instead of dividing, so
			// on that axis the slab test spans the whole ray when the start lies inside the slab,
			// and none of it otherwise. For example, direction (0.6, 0, 0.8) gives inverse
			// (1.667, MAX_VALUE, 1.25).
			if (veryClose(ptDirectionVector.x, 0.0f) == false){
				ptInvDirection.x = 1/ptDirectionVector.x;
			}
			if (veryClose(ptDirectionVector.y, 0.0f) == false){
				ptInvDirection.y = 1/ptDirectionVector.y;
			}
			if (veryClose(ptDirectionVector.z, 0.0f) == false){
				ptInvDirection.z = 1/ptDirectionVector.z;
			}
			
			//axis signs
			bSign[0] = (ptInvDirection.x < 0);
			bSign[1] = (ptInvDirection.y < 0);
			bSign[2] = (ptInvDirection.z < 0);
		}
		
		public boolean isInFront(PVector aPVector){
			
			// A point is behind the start only when, on some axis, the direction and the offset to
			// the point have opposite signs beyond 0.0001. Axes whose direction is within 0.0001
			// of zero never reject.
			float fVectorLength = aPVector.x - ptStartPos.x;
			if ((ptDirectionVector.x < -0.0001f) && (fVectorLength > 0.0001f)){
				return false;
			}
			if ((ptDirectionVector.x > 0.0001f) && (fVectorLength < -0.0001f)){
				return false;
			}
			fVectorLength = aPVector.y - ptStartPos.y;
			if ((ptDirectionVector.y < -0.0001f) && (fVectorLength > 0.0001f)){
				return false;
			}
			if ((ptDirectionVector.y > 0.0001f) && (fVectorLength < -0.0001f)){
				return false;
			}
			fVectorLength = aPVector.z - ptStartPos.z;
			if ((ptDirectionVector.z < -0.0001f) && (fVectorLength > 0.0001f)){
				return false;
			}
			if ((ptDirectionVector.z > 0.0001f) && (fVectorLength < -0.0001f)){
				return false;
			}
			
			return true;
		}
		
		public boolean addHit(PVector aPVector, int iIndex, Facet aFacet, Geometry aMesh){
			
			float fDistance = ptStartPos.dist(aPVector);
			// Hits within 0.0001 of the ray start are dropped, along with hits behind it. Returns
			// whether the hit was kept.
			if (fDistance > 0.0001f){
				if (isInFront(aPVector) == true){
					pHitList.add(new HitTestResult3D(aPVector, iIndex, aFacet, aMesh, fDistance));
					return true;
				}
			}
			
			return false;
		}
		
		public void recalculateDistances(){
			int iCount = pHitList.size();
			int iCtr;
			HitTestResult3D aHit;
			
			for(iCtr = 0; iCtr < iCount; ++iCtr){
				if (null != (aHit = pHitList.get(iCtr)) ){
					// Only entries whose distance is below 0.0001 are recomputed from the current
					// start position.
					if (aHit.fDistance < 0.0001f){
						aHit.fDistance = ptStartPos.dist(aHit.ptHitPos);
					}
				}
			}
		}
		
		public void sortByDistance(){
			Collections.sort(pHitList, new Comparator(){
				public int compare(Object d1, Object d2){
					HitTestResult3D hitFirst = (HitTestResult3D)d1;
					HitTestResult3D hitSecond = (HitTestResult3D)d2;
					
					return Float.compare(hitFirst.fDistance, hitSecond.fDistance);
				}
			});
		}
		
		//returns the next hit result in the list, cycles at end
		public HitTestResult3D getNextHitResult(int iCurrent, boolean bForwards){
			int iCount = pHitList.size();
			
			if (bForwards){
				// Forwards from the last index, or from an index below -1, restarts at index 0.
				// With 3 hits, forwards from 2 gives 0. An empty list returns null.
				if ((iCurrent < -1) || (iCurrent >= iCount - 1)){
					iCurrent = -1;
				}
				return getHitResult(iCurrent + 1);
			}else{
				// Backwards from 0 or below, or from past the end, restarts at the last hit. With
				// 3 hits, backwards from 0 gives 2.
				if ((iCurrent <= 0) || (iCurrent > iCount)){
					iCurrent = iCount;
				}
				return getHitResult(iCurrent - 1);
			}
		}
		
	}
	
	public class SelectionSettings extends HitTestRay3D{
		
		//default settings
		public SelectionSettings(){
			
		}
		
		//use the mouse position
		public int pickSelect(){
			// Requires pApplet to have been assigned.
			return pickSelect(pApplet.mouseX, pApplet.mouseY);
		}
		
		//use a specific position
		public int pickSelect(int iMouseX, int iMouseY){
			//reset
			pHitList.clear();
			
			// The ray must be set up before the scene is tested, and the sort must come last so
			// that index 0 is the nearest hit.
			View.getPickRay(iMouseX, iMouseY, this);  //sets up hit-test ray info in base class
			Scene.pickSelect(this); //fills pHitList with hit results
			
			//sort list by distance from ray start
			sortByDistance();
			
			return pHitList.size();
		}
			
		public void clear(){
			pHitList.clear();
		}
	}
	
	public SelectionSettings Selection = new SelectionSettings();
	
	//bounding box
	public class BoundingBox3D{
		/**
		 * Axis coding used throughout: 1 ignores z, 2 ignores x, 3 ignores y.
		 */
		public int iAxis=1; //the axis we can ignore for 2D calculations
		
		public PVector ptMin=new PVector(0,0,0);
		public PVector ptMax=new PVector(1,1,1);
		
		/**
		 * Bit 0 marks the axis as derived and bit 1 marks the box as valid. A new box is invalid,
		 * so its 0..1 defaults are replaced by the first update.
		 */
		private BitSet pBitFlags = new BitSet(2);
		
		//axis info calculated flag
		public void setAxisInitialised(boolean value){
			pBitFlags.set(BBOX_AxisInitialised, value);
		}
		
		public boolean isAxisInitialised(){
			return pBitFlags.get(BBOX_AxisInitialised);
		}
		
		//validity
		public void setValid(boolean value){
			pBitFlags.set(BBOX_IsValid, value);
		}
		
		public boolean isValid(){
			return pBitFlags.get(BBOX_IsValid);
		}
		
		public void reset(){
			// Only the validity flag is cleared. The next update overwrites both corners.
			setValid(false);
		}
		
		//modifies the bounding box by vertex coordinates
		public void update(float fX, float fY, float fZ){
			//if the box is not yet valid, this is the first point
			if (!isValid()){
				// The first point after a reset seeds both corners. The axis flag is cleared so
				// that the next 2D query derives it again.
				ptMax.set(fX, fY, fZ);
				ptMin.set(fX, fY, fZ);
				setAxisInitialised(false);
				setValid(true);
			}else{ //compare x, y and z coordinates to find the largest and smallest values
				if (fX > ptMax.x){
					ptMax.x = fX;
				}
				if (fY > ptMax.y){
					ptMax.y = fY;
				}
				if (fZ > ptMax.z){
					ptMax.z = fZ;
				}
				if (fX < ptMin.x){
					ptMin.x = fX;
				}
				if (fY < ptMin.y){
					ptMin.y = fY;
				}	
				if (fZ < ptMin.z){
					ptMin.z = fZ;
				}
			}
		}
		
		//modifies the bounding box by vector
		public void update(PVector aPVector){
			if (aPVector != null){
				update(aPVector.x, aPVector.y, aPVector.z);
			}
		}
		
		//modifies the bounding box by bounding box
		public void update(BoundingBox3D aBBox){
			if (aBBox != null){
				update(aBBox.ptMin.x, aBBox.ptMin.y, aBBox.ptMin.z);
				update(aBBox.ptMax.x, aBBox.ptMax.y, aBBox.ptMax.z);
			}
		}
		
		//SETS coordinates
		public void set(PVector ptMin, PVector ptMax, int iAxis){
			//normalise our min and max values
			if (ptMin.x > ptMax.x){
				this.ptMin.x = ptMax.x;
				this.ptMax.x = ptMin.x;
			}else{
				this.ptMin.x = ptMin.x;
				this.ptMax.x = ptMax.x;
			}
			
			if (ptMin.y > ptMax.y){
				this.ptMin.y = ptMax.y;
				this.ptMax.y = ptMin.y;
			}else{
				this.ptMin.y = ptMin.y;
				this.ptMax.y = ptMax.y;
			}
			
			if (ptMin.z > ptMax.z){
				this.ptMin.z = ptMax.z;
				this.ptMax.z = ptMin.z;
			}else{
				this.ptMin.z = ptMin.z;
				this.ptMax.z = ptMax.z;
			}
			
			this.iAxis = iAxis;
			// Only 1, 2 or 3 are kept as given. Any other value is replaced by the axis with the
			// shortest extent.
			if ((iAxis >= 1) && (iAxis <= 3)){
				setAxisInitialised(true);
			}else{ //if not properly specified, use the shortest extent
				deriveAxis();
			}
			
			setValid(true);		
		}
		
		public void set(BoundingBox3D aBBox){
			if (aBBox != null){
				ptMin.set(aBBox.ptMin);
				ptMax.set(aBBox.ptMax);
				setAxisInitialised(aBBox.isAxisInitialised());
				setValid(aBBox.isValid());
				iAxis = aBBox.iAxis;
			}
		}
		
		//MODIFIES the bounding box BY TRANSFORMING coordinates
		public void transform(Transform3D aTransform){
			if (aTransform != null){
				aTransform.applyTo(ptMin);
				aTransform.applyTo(ptMax);	
				// The axis is derived again because the transform may have changed the extents.
				deriveAxis();
			}
		}

		//CALCULATES the axis that should be ignored for 2D calculations
		private void deriveAxis(){
			// Ignores the axis with the smallest extent. Ties keep the earlier choice in the order
			// x, y, z. For example, extents (4,1,1) give 3 (y), because z is not strictly smaller.
			float fDiffX = PApplet.abs(ptMax.x - ptMin.x);
			float fDiffY = PApplet.abs(ptMax.y - ptMin.y);
			float fDiffZ = PApplet.abs(ptMax.z - ptMin.z);
			
			iAxis = 2; //x-axis ignored by default
			//if the y extent is smaller than the x extent, ignore y
			if (fDiffY < fDiffX){
				iAxis = 3; //y-axis
				fDiffX = fDiffY;
			}
			//if the z extent is the smallest, ignore z
			if (fDiffZ < fDiffX){
				iAxis = 1; //z-axis
			}

			setAxisInitialised(true);
		}
		
		public float getMaxRadius(){
			//get the longest dimension
			return (PApplet.max(PApplet.max(getSizeX(), getSizeY()), getSizeZ()))/2;
		}
		
		public PVector getGeometricCentre(){
			return new PVector((ptMax.x + ptMin.x)/2,(ptMax.y + ptMin.y)/2,(ptMax.z + ptMin.z)/2);
		}

		public float getCentreX(){
			return (ptMax.x + ptMin.x)/2;
		}
		
		public float getCentreY(){
			return (ptMax.y + ptMin.y)/2;
		}
		
		public float getCentreZ(){
			return (ptMax.z + ptMin.z)/2;
		}
	
		public float getSizeX(){
			return PApplet.abs(ptMax.x - ptMin.x);
		}
		
		public float getSizeY(){
			return PApplet.abs(ptMax.y - ptMin.y);
		}
		
		public float getSizeZ(){
			return PApplet.abs(ptMax.z - ptMin.z);
		}
		
		//MOVES the reference POINT to the nearest point within the bounding box, inset by the padding
		public void clip(PVector pReferencePoint, float fPadding){
			if (pReferencePoint != null){
				
				//x-axis clipping
				if (PApplet.abs(ptMax.x - ptMin.x) > fPadding){
					if (pReferencePoint.x < ptMin.x + fPadding){
						pReferencePoint.x = ptMin.x + fPadding;
					}
			
					if (pReferencePoint.x > ptMax.x - fPadding){
						pReferencePoint.x = ptMax.x - fPadding;
					}
				}
				
				//y-axis clipping
				if (PApplet.abs(ptMax.y - ptMin.y) > fPadding){
					if (pReferencePoint.y < ptMin.y + fPadding){
						pReferencePoint.y = ptMin.y + fPadding;
					}
				
					if (pReferencePoint.y > ptMax.y - fPadding){
						pReferencePoint.y = ptMax.y - fPadding;
					}
				}
				
				//z-axis clipping
				if (PApplet.abs(ptMax.z - ptMin.z) > fPadding){
					if (pReferencePoint.z < ptMin.z + fPadding){
						pReferencePoint.z = ptMin.z + fPadding;
					}
				
					if (pReferencePoint.z > ptMax.z - fPadding){
						pReferencePoint.z = ptMax.z - fPadding;
					}
				}
			}
		}
		
		/**
		 * No extent check is made and null is not handled, so both points must be non-null.
		 */
		public void clip(PVector pMinPoint, PVector pMaxPoint, float fPadding){
			
			//raise the minimum point
			if (pMinPoint.x < ptMin.x + fPadding){
				pMinPoint.x = ptMin.x + fPadding;
			}

			if (pMinPoint.y < ptMin.y + fPadding){
				pMinPoint.y = ptMin.y + fPadding;
			}
			
			if (pMinPoint.z < ptMin.z + fPadding){
				pMinPoint.z = ptMin.z + fPadding;
			}
			
			//lower the maximum point
			if (pMaxPoint.x > ptMax.x - fPadding){
				pMaxPoint.x = ptMax.x - fPadding;
			}
		
			if (pMaxPoint.y > ptMax.y - fPadding){
				pMaxPoint.y = ptMax.y - fPadding;
			}
				
			if (pMaxPoint.z > ptMax.z - fPadding){
				pMaxPoint.z = ptMax.z - fPadding;
			}
		}
		
		//CLIPS the reference bounding box BY THIS bounding box
		public void clip(BoundingBox3D boundingBox, float fPadding){
			clip(boundingBox.ptMin, boundingBox.ptMax, fPadding);
		}
		
		//SHIFTS the given extent towards the inside of the bounding box, keeping its size
		public void constrain(PVector pMinPoint, PVector pMaxPoint, float fPadding){
			// Sizes are taken before any corner moves, so every adjustment uses the original
			// extent.
			float fDiffX = pMaxPoint.x - pMinPoint.x;
			float fDiffY = pMaxPoint.y - pMinPoint.y;
			float fDiffZ = pMaxPoint.z - pMinPoint.z;
			
			//minimum point below the box
			if (pMinPoint.x < ptMin.x + fPadding){
				pMinPoint.x = ptMin.x + fPadding;
				pMaxPoint.x = ptMin.x + fDiffX + fPadding;
			}

			if (pMinPoint.y < ptMin.y + fPadding){
				pMinPoint.y = ptMin.y + fPadding;
				pMaxPoint.y = ptMin.y + fDiffY + fPadding;
			}

			if (pMinPoint.z < ptMin.z + fPadding){
				pMinPoint.z = ptMin.z + fPadding;
				pMaxPoint.z = ptMin.z + fDiffZ + fPadding;
			}
	
			//maximum point above the box
			if (pMaxPoint.x > ptMax.x - fPadding){
				pMaxPoint.x = ptMax.x - fPadding;
				pMinPoint.x = ptMax.x - fDiffX - fPadding;
			}
	
	
			if (pMaxPoint.y > ptMax.y - fPadding){
				pMaxPoint.y = ptMax.y - fPadding;
				pMinPoint.y = ptMax.y - fDiffY - fPadding;
			}
	
			if (pMaxPoint.z > ptMax.z - fPadding){
				pMaxPoint.z = ptMax.z - fPadding;
				pMinPoint.z = ptMax.z - fDiffZ - fPadding;
			}
		}

		//CONSTRAINS the reference bounding box BY THIS bounding box
		public void constrain(BoundingBox3D boundingBox, float fPadding){
			constrain(boundingBox.ptMin, boundingBox.ptMax, fPadding);
		}
	
		//returns "true" if the point lies within the bounding box
		public boolean inside(PVector point){
			if (point != null){
				if ((point.x >= ptMin.x) && (point.x <= ptMax.x)){
					if ((point.y >= ptMin.y) && (point.y <= ptMax.y)){
						if ((point.z >= ptMin.z) && (point.z <= ptMax.z)){
							return true;
						}
					}
				}	
			}
			
			return false;
		}
		
		/**
		 * The axis is derived on first use. Bounds are inclusive. Axis 1, or any unknown value,
		 * compares x and y.
		 */
		public boolean inside2D(PVector point){
			if (point != null){
				if (!isAxisInitialised()){
					deriveAxis();
				}
				
				switch (iAxis){
					case 2: //x-axis ignored
						if ((point.y >= ptMin.y) && (point.y <= ptMax.y)){
							if ((point.z >= ptMin.z) && (point.z <= ptMax.z)){
								//point inside 2D rectangle
								return true;
							}
						}
						break;
					case 3: //y axis ignored
						if ((point.x >= ptMin.x) && (point.x <= ptMax.x)){
							if ((point.z >= ptMin.z) && (point.z <= ptMax.z)){
								return true;
							}
						}
						break;
					default: //z-axis ignored is included here
						if ((point.x >= ptMin.x) && (point.x <= ptMax.x)){
							if ((point.y >= ptMin.y) && (point.y <= ptMax.y)){
								return true;
							}
						}
						break;
				}
			}
			
			return false;
		}
		
		private PVector getExtentFromRay(boolean bSign){
			if (bSign){
				return ptMax;
			}else{
				return ptMin;
			}
		}
		
		//returns true if the bounding box is intersected by the ray
		public boolean intersect(HitTestRay3D aRay){
		 	//the interval of the ray that lies inside the bounding box slab
			float t0, t1;
			float fDistMin, fDistMax;
			
			if (isValid()){
				//axis 1 (x)
				fDistMin = (getExtentFromRay(aRay.bSign[0]).x - aRay.ptStartPos.x) * aRay.ptInvDirection.x;
				fDistMax = (getExtentFromRay(!aRay.bSign[0]).x - aRay.ptStartPos.x) * aRay.ptInvDirection.x;
				
				//axis 2 (y)
				t0 = (getExtentFromRay(aRay.bSign[1]).y - aRay.ptStartPos.y) * aRay.ptInvDirection.y;
				t1 = (getExtentFromRay(!aRay.bSign[1]).y - aRay.ptStartPos.y) * aRay.ptInvDirection.y;
				
				// If the interval so far and this axis's interval do not overlap, no point of the
				// ray is inside all slabs at once.
				if ((fDistMin > t1) || (t0 > fDistMax)){
					return false;
				}
				if (t0 > fDistMin){
					fDistMin = t0;
				}
				if (t1 < fDistMax){
					fDistMax = t1;
				}
				
				//axis 3 (z)
				t0 = (getExtentFromRay(aRay.bSign[2]).z - aRay.ptStartPos.z) * aRay.ptInvDirection.z;
				t1 = (getExtentFromRay(!aRay.bSign[2]).z - aRay.ptStartPos.z) * aRay.ptInvDirection.z;
				
				if ((fDistMin > t1) || (t0 > fDistMax)){
					return false;
				}
				if (t0 > fDistMin){
					fDistMin = t0;
				}
				if (t1 < fDistMax){
					fDistMax = t1;
				}
			}
			
			// A box that is not valid is reported as intersected rather than missed.
			return true;
		}
		
		//returns true if the line passes through this 2D bounding rectangle
		public boolean passesThrough(PVector ptStart, PVector ptEnd, int iAxis){
			if (ptStart != null){
				if (ptEnd != null){
					float fStartPos = 0;
					float fEndPos = 1;
					float fX = ptEnd.x - ptStart.x;
					float fY = ptEnd.y - ptStart.y;
					float fZ = ptEnd.z - ptStart.z;
					PVector ptReference=new PVector();
					float fMinimum=0, fMaximum=0, fVigour=0, fDirection=0;
					
					if (!isAxisInitialised()){
						deriveAxis();
					}

					switch(iAxis){
						case 1: //z-axis
						default:
							fMinimum = -ptStart.z + ptMin.z;
							fMaximum = -ptStart.z + ptMax.z;
							fVigour = PApplet.abs(ptMax.z - ptMin.z);
							fDirection = fZ;
							break;
						case 2: //x-axis
							fMinimum = -ptStart.x + ptMin.x;
							fMaximum = -ptStart.x + ptMax.x;
							fVigour = PApplet.abs(ptMax.x - ptMin.x);
							fDirection = fX;
							break;
						case 3: //y-axis
							fMinimum = -ptStart.y + ptMin.y;
							fMaximum = -ptStart.y + ptMax.y;
							fVigour = PApplet.abs(ptMax.y - ptMin.y);
							fDirection = fY;
							break;
					}
					
					//point where the line crosses the minimum plane of the chosen axis
					float fFraction = safeDivide(fMinimum, fDirection);
					ptReference.set(fFraction * fX+ptStart.x, fFraction * fY+ptStart.y, fFraction * fZ+ptStart.z);
					if (inside2D(ptReference)){
						// A box thinner than fModelTolerance on the chosen axis counts as flat, so
						// one in-rectangle check is enough.
						if (fVigour < fModelTolerance){
							return true;
						}
						
						//point where the line crosses the maximum plane of the chosen axis
						fFraction = safeDivide(fMaximum, fDirection);
						ptReference.set(fFraction * fX + ptStart.x, fFraction * fY + ptStart.y, 
								fFraction * fZ + ptStart.z);
						if (inside2D(ptReference)){
							return true;
						}
					}
				}
			}
			
			return false;
		}
		
		public void expandByFraction(float fraction){
			// The fraction is added on each side. For example, 0.1 on a width of 10 grows each
			// side by 1, giving a width of 12.
			PVector ptPadding = new PVector(fraction*(ptMax.x - ptMin.x), fraction*(ptMax.y - ptMin.y), fraction*(ptMax.z - ptMin.z));
			ptMax.add(ptPadding);
			ptMin.sub(ptPadding);
		}
		
		public void expandBy(float fPadding){
			// The padding is added on every side, so each size grows by twice fPadding.
			PVector ptPadding = new PVector(fPadding, fPadding, fPadding);
			ptMax.add(ptPadding);
			ptMin.sub(ptPadding);
		}
		
		public void drawOutline(float fExtra){
			PVector ptStartPos = new PVector(ptMin.x - fExtra, ptMin.y - fExtra, ptMin.z - fExtra);		
			PVector ptEndPos = new PVector(ptMax.x + fExtra, ptMax.y + fExtra, ptMax.z + fExtra);
			// Corner ticks are five times the outline offset. Requires pCanvas to have been
			// assigned.
			float fEdgeLength = 5 * fExtra;
			float fLoopStart = 0;
			float fLoopEnd = 0;
			
			pCanvas.beginShape(PApplet.LINES);
			//draw short edge lines at each corner of the box, low z then high z
			for(int iCtr = 0; iCtr < 2; ++iCtr){
				if (iCtr == 0){
					fLoopStart = ptStartPos.z;
					fLoopEnd = extend(ptStartPos.z, ptEndPos.z, fEdgeLength);
				}else{
					fLoopStart = ptEndPos.z;
					fLoopEnd = extend(ptEndPos.z, ptStartPos.z, fEdgeLength);
				}
				
				//low x, low y corner
				pCanvas.vertex(ptStartPos.x, ptStartPos.y, fLoopStart);
				pCanvas.vertex(extend(ptStartPos.x, ptEndPos.x, fEdgeLength), ptStartPos.y, fLoopStart);
				pCanvas.vertex(ptStartPos.x, ptStartPos.y, fLoopStart);
				pCanvas.vertex(ptStartPos.x, extend(ptStartPos.y, ptEndPos.y, fEdgeLength), fLoopStart);			
				pCanvas.vertex(ptStartPos.x, ptStartPos.y, fLoopStart);
				pCanvas.vertex(ptStartPos.x, ptStartPos.y, fLoopEnd);
				
				//high x, low y corner
				pCanvas.vertex(ptEndPos.x, ptStartPos.y, fLoopStart);
				pCanvas.vertex(extend(ptEndPos.x, ptStartPos.x, fEdgeLength), ptStartPos.y, fLoopStart);
				pCanvas.vertex(ptEndPos.x, ptStartPos.y, fLoopStart);
				pCanvas.vertex(ptEndPos.x, extend(ptStartPos.y, ptEndPos.y, fEdgeLength), fLoopStart);
				pCanvas.vertex(ptEndPos.x, ptStartPos.y, fLoopStart);
				pCanvas.vertex(ptEndPos.x, ptStartPos.y, fLoopEnd);
				
				//high x, high y corner
				pCanvas.vertex(ptEndPos.x, ptEndPos.y, fLoopStart);
				pCanvas.vertex(extend(ptEndPos.x, ptStartPos.x, fEdgeLength), ptEndPos.y, fLoopStart);
				pCanvas.vertex(ptEndPos.x, ptEndPos.y, fLoopStart);
				pCanvas.vertex(ptEndPos.x, extend(ptEndPos.y, ptStartPos.y, fEdgeLength), fLoopStart);
				pCanvas.vertex(ptEndPos.x, ptEndPos.y, fLoopStart);
				pCanvas.vertex(ptEndPos.x, ptEndPos.y, fLoopEnd);
				//low x, high y corner
				pCanvas.vertex(ptStartPos.x, ptEndPos.y, fLoopStart);
				pCanvas.vertex(extend(ptStartPos.x, ptEndPos.x, fEdgeLength), ptEndPos.y, fLoopStart);
				pCanvas.vertex(ptStartPos.x, ptEndPos.y, fLoopStart);
				pCanvas.vertex(ptStartPos.x, extend(ptEndPos.y, ptStartPos.y, fEdgeLength), fLoopStart);
				pCanvas.vertex(ptStartPos.x, ptEndPos.y, fLoopStart);
				pCanvas.vertex(ptStartPos.x, ptEndPos.y, fLoopEnd);
			}

			pCanvas.endShape();
		}
    }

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
                len = PApplet.sqrt(len);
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
                angle = PApplet.acos(v);

            float dist = 0.0f;
            if (angle > (PApplet.PI / 2.0f))
                dist = d1;
            else {
                if (d1 > d3)
                    dist = d2;
                else // distance to hypotenuse
                    dist = d1 * PApplet.sin(angle);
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
            float div = PApplet.sqrt((A * A) + (B * B) + (C * C));
            // A normal shorter than 0.0001 makes the distance 0.
            val = safeDivide(val, div);
            return (PApplet.abs(val));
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
        if (num < -snapUnit / 2) return ((int) ((num - snapUnit / 2) / snapUnit)) * snapUnit;
        else return ((int) ((num + snapUnit / 2) / snapUnit)) * snapUnit;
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
            return (PApplet.atan2(dy, dx));
        }
    }

    // the 3D altitude of a line (anchored from horizontal axis at ptS)
    public float altitude3D(PVector ptS, PVector ptC) {
        float dz = (ptC.z - ptS.z);
        // length of the vector projected on the x/y plane
        float len = PApplet.sqrt(((ptC.x - ptS.x) * (ptC.x - ptS.x)) + ((ptC.y - ptS.y) * (ptC.y - ptS.y)));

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
                return (PApplet.atan2(dz, len));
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
        else _angle = PApplet.acos(_angle);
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

    // extends the line from Start through End by fDistance beyond End
    public void extend3D(PVector Start, PVector End, float fDistance, PVector Result) {
        // Result is used as scratch before End is read again, so it must not be the same object
        // as End.
        Result.x = End.x - Start.x;
        Result.y = End.y - Start.y;
        Result.z = End.z - Start.z;
        Result.normalize();
        Result.x = End.x + (Result.x * fDistance);
        Result.y = End.y + (Result.y * fDistance);
        Result.z = End.z + (Result.z * fDistance);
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
        else angle = PApplet.acos(fCosine);
        // An obtuse angle at pl1 returns the distance to pl1. When the foot of the perpendicular
        // lies beyond pl2, the distance to pl2 is returned.
        if (angle > PApplet.PI / 2.0f) return (ca);
        if (ca * fCosine > ab) return (cb);
        return (ca * PApplet.sin(angle));
    }

    // rotate a point around a given origin, using the azimuth angle 
    public void rotateAzi3D(PVector formerPosition, PVector Centre, float angle, PVector newPosition) {
        // Turns about the vertical line through Centre, keeping z. Positive angles turn x toward y,
        // so (1,0) about the origin by PI/2 becomes (0,1). formerPosition and newPosition may be
        // the same object.
        float dx = PApplet.cos(angle);
        float dy = PApplet.sin(angle);

        float x2 = ((formerPosition.x - Centre.x) * dx) - ((formerPosition.y - Centre.y) * dy) + Centre.x;
        float y2 = ((formerPosition.y - Centre.y) * dx) + ((formerPosition.x - Centre.x) * dy) + Centre.y;
        newPosition.set(x2, y2, formerPosition.z);
    }
    
    // rotate a point around a given origin, using the altitude angle
    public void rotateAlt3D(PVector formerPosition, PVector Centre, float angle, PVector newPosition) {
        // rotation by altitude turns in the y/z plane, leaving x alone
        float dx = PApplet.cos(angle);
        float dy = PApplet.sin(angle);

        // Keeping x makes this a turn about the line through Centre parallel to x.
        float x2 = formerPosition.x; // x is unchanged
        float y2 = ((formerPosition.y - Centre.y) * dx) - ((formerPosition.z - Centre.z) * dy) + Centre.y;
        float z2 = ((formerPosition.z - Centre.z) * dx) + ((formerPosition.y - Centre.y) * dy) + Centre.z;
        newPosition.set(x2, y2, z2);
    }

    // rotate a point by altitude then azimuth
    public void rotate3D(PVector formerPosition, PVector Centre, float azi, float alt, PVector newPosition) {
        // Altitude goes first. Rotations do not commute, so swapping the order gives a different
        // point.
        rotateAlt3D(formerPosition, Centre, alt, newPosition);
        rotateAzi3D(newPosition, Centre, azi, newPosition);
    }

    // rotate a point by azimuth then altitude, skipping rotations that are near zero
    public void rotateReverse3D(PVector formerPosition,
                                PVector Centre, float azi, float alt, PVector newPosition) {
        // Angles within 0.0001 of zero are skipped entirely, not applied.
        if (veryClose(azi, 0.0f) == false) rotateAzi3D(formerPosition, Centre, azi, newPosition);
        else newPosition.set(formerPosition);
        if (veryClose(alt, 0.0f) == false) rotateAlt3D(newPosition, Centre, alt, newPosition);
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
                                     PVector Centre, float radius, boolean nearest, PVector Point) {
        PVector Direction = new PVector(End.x - Start.x, End.y - Start.y, End.z - Start.z);
        // t = (-b +/- sqrt(b^2 - 4ac)) / 2a
        // a = dot(D,D)
        // b = 2*dot(D, S-Centre)
        // c = dot(S-Centre,S-Centre) - r^2
        float a = (Direction.x * Direction.x) + (Direction.y * Direction.y) + (Direction.z * Direction.z);
        float b = 2 * ((Direction.x * (Start.x - Centre.x)) +
                (Direction.y * (Start.y - Centre.y)) +
                (Direction.z * (Start.z - Centre.z)));
        // This is |Start - Centre|^2 - radius^2 written out term by term.
        float c = (Centre.x * Centre.x) + (Centre.y * Centre.y) + (Centre.z * Centre.z) +
                ((Start.x * Start.x) + (Start.y * Start.y) + (Start.z * Start.z)) -
                2.0f * ((Centre.x * Start.x) + (Centre.y * Start.y) + (Centre.z * Start.z)) -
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
        // Only interior points are jittered.
        pCanvas.vertex(p1.x, p1.y, p1.z);
        pCanvas.endShape();
    }

}
