import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PMatrix3D;
import processing.core.PVector;

public class lib3D
{
    
    /**
     * Its point size scales the pick direction in getBestPickPlaneForView.
     */
    public DisplaySettings  DefaultSettings = new DisplaySettings();	
    
	//target canvas that the view transforms are applied to
	private PGraphics pCanvas = null;
	
	
	/**
	 * pCanvas and pApplet start null. View3D dereferences them when drawing, picking and handling
	 * input.
	 */
	private PApplet   pApplet = null;
	
	//size of the model space used to derive camera distance and ortho bounds
	private float fModelExtentsDistance	 = 100f;
	
		
	/**
	 * Centre the virtual eye is rotated about.
	 */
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
			initialise(0, PApplet.PI / 18, PApplet.PI / 3, 0.85f);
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
				case 0: fCameraAzimuth  = anAzimuth; 
						fCameraAltitude = anAltitude;
						break;

				case 1: fCameraAzimuth  = PApplet.PI / 4;
						fCameraAltitude = PApplet.PI / 4;
						fZoomFactor *= 0.9f;
						break;

				case 2: fCameraAzimuth  = 0; 
						fCameraAltitude = 0; 
						break;

				case 3: fCameraAzimuth  = 0; 
						fCameraAltitude = PApplet.HALF_PI; 
						break;

				case 4: fCameraAzimuth  = PApplet.HALF_PI; 
						fCameraAltitude = PApplet.HALF_PI; 
						break;

				case 5: fCameraAzimuth  = PApplet.PI; 
						fCameraAltitude = PApplet.HALF_PI; 
						break;

				case 6: fCameraAzimuth  = PApplet.PI + PApplet.HALF_PI; 
						fCameraAltitude = PApplet.HALF_PI; 
						break;
			}

		}

		protected boolean bLookingDown = false;  
		public boolean isLookingDown() { return bLookingDown; } 
		
		protected int iMajorAxis = 1; 
		public int getMajorAxis() { return iMajorAxis; }		

		public boolean isPlanView() 
		{ 
			// iMajorAxis is updated only in setViewMatrix, so this reflects the last drawn frame.
			if(iProjection==2 && iMajorAxis==1) 
				return true;
			else
				return false;
		}

		public boolean isPerspectiveView()
		{ 
			if(iProjection==0) 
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
			if(iProjection==0 && aProjection!=0)
			{
				fLastStoredAlt = fCameraAltitude;
				fLastStoredAzi = fCameraAzimuth;
			}
			else if(iProjection!=0 && aProjection==0)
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
			   || ((pTweenTo.iProjection != 0) && (pTweenFrom.iProjection != 0)))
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
			
			
			if(iProjection != 0)
			{
				// Ortho and perspective use different factors to place the pick plane, and the
				// pick matrix and eye both use them.
				scale = 1.03f; //offset the pick plane by scaling 1.03 times
				
				//the ortho function does not support zooming well or panning like perspective, so we do this manually		
			    float maxSize1 = fModelExtentsDistance/2.0f;
				aspect = (float)pCanvas.height/(float)pCanvas.width;
			  	float maxSize2 = maxSize1 * aspect;

				// Ortho bounds come from the model extents: extents 100 give ±50 across, and on an
				// 800x600 canvas ±37.5 vertically. Depth runs from 0 to twice the camera distance.
				pCanvas.ortho(-maxSize1, maxSize1, -maxSize2, maxSize2, -0.0f, fCameraDistance*2);
				pCanvas.translate(ptPanOffset.x + (pCanvas.width*ptOrthoCentringFactor.x), ptPanOffset.y + (pCanvas.height*ptOrthoCentringFactor.y), ptPanOffset.z - (maxSize1)); 
			}
			else
			{
				scale = 1.15f; 

				aspect = (float)pCanvas.width/(float)pCanvas.height;
				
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
				iMajorAxis = 1;	//XY
		    else
			{
				if(PApplet.abs(PApplet.sin(fCameraAzimuth))<0.707f)
					iMajorAxis	= 3;//XZ
				else
					iMajorAxis	= 2;//YZ
			}


		    pPickMatrix.reset();
			
			if(iProjection != 0)
			{
			  //ortho mouse position to eye		
			  pPickMatrix.scale(((scale*fCameraDistance)/pCanvas.height)/fZoomFactor, ((scale*fCameraDistance)*aspect/pCanvas.height)/fZoomFactor, ((scale*fCameraDistance)/pCanvas.height)/fZoomFactor);
			}
			else
			{
				//perspective mouse position to eye
			    pPickMatrix.scale((scale*fCameraDistance/(float)pCanvas.height)/fZoomFactor);
			}
			// Undoes the canvas rotations: they applied X then Z, so these apply Z then X with
			// negated angles.
			pPickMatrix.rotateZ(fCameraAzimuth);	
			pPickMatrix.rotateX(-fCameraAltitude); 	

			//model to view
			
			ptVirtualEye.set(-ptPanOffset.x * scale, -ptPanOffset.y * scale, (float)(fCameraDistance/fZoomFactor) - (ptPanOffset.z * scale));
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

			if(iProjection != 0) 
				pv.y *= ((float)pCanvas.width/(float)pCanvas.height)*PApplet.abs(PApplet.cos(fCameraAltitude));
				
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
			if(iProjection != 0) 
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
			else if(iMajorAxis==2 && PApplet.abs(pPickPos.x) < 0.75f)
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
        		if(iProjection==2) virtualKeyCode = 3; //pan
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
				default: if(iProjection != 2) fCameraAzimuth  += (deltaX * rotateFactor);
						 fCameraAltitude -= (deltaY * rotateFactor);
						 break;
			
				case  -99:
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
				case PConstants.UP: if(iProjection > 2)
										ptPanOffset.y += (fCameraDistance/100f);
									else
									{
					  					fCameraAltitude -= incAngle;
					  					
										if (!bMaccommand) 
				  							fCameraAltitude = snapTo(fCameraAltitude, incAngle);
									}
									bModifiedView = true;
									break;
	   							   
				case PConstants.DOWN: if(iProjection > 2) 
				  							ptPanOffset.y -= (fCameraDistance/100f);
											else
											{
											fCameraAltitude += incAngle;
											if (!bMaccommand) 
			  									fCameraAltitude = snapTo(fCameraAltitude, incAngle);
											}
					  						bModifiedView = true;
					  						break;
	
				case PConstants.LEFT: if(iProjection > 2) 
				  							ptPanOffset.x -= (fCameraDistance/100f);
											else
											{
											fCameraAzimuth  += incAngle;
											if (!bMaccommand) 
			  									fCameraAzimuth  = snapTo(fCameraAzimuth,  incAngle);
											}
					  						bModifiedView = true;
					  						break;
	
				case PConstants.RIGHT: if(iProjection > 2) 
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
			if(shiftKey) amount *= 0.25f; //reduced step
			else if(commandkey) amount *= 0.01f; //finer step

			// One wheel notch changes zoom by 0.05. Zoom never goes below 0.1.
			fZoomFactor -= amount * 0.05f;
			if(fZoomFactor < 0.1f) fZoomFactor = 0.10f;

			bModified = true; 		
			pApplet.redraw();
		}  
		


	}

}
