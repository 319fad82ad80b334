import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PMatrix3D;
import processing.core.PVector;

public class lib3D{
	
	//initial setup
	private PGraphics pCanvas = null;
	private PApplet pApplet = null;
	/**
	 * Extent below which a box counts as flat in passesThrough.
	 */
	private float fModelTolerance=0.001f;
	public GeometryList Scene = new GeometryList(); //comprised of all Geometry objects
	public View3D View = new View3D();	
	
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
			iType = 3;
		}
		
        //constructor
		public Transform3D(int iType, float fData1, float fData2, float fData3){
			ptData.set(fData1, fData2, fData3);
			this.iType = iType;
		}
		
		//type of transform
		private int iType=0; //0=translate, 2=scale, 3=polar rotation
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
				iType = -1;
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
					case -3: //reverse rotation according to polar matrix, about origin
						if (pPolarMatrix != null){
							PVector vector = new PVector();
							pPolarMatrix.rotateReverse3D(point, ptOrigin, vector);
							point.set(vector.x, vector.y, vector.z);
						}
						break;
					case 0: //translate
						point.add(ptData);
						break;
					case 2: //scale
						// Scaling about the origin: origin (1,0,0), data (2,2,2) and point (3,1,0)
						// give (5,2,0).
						point.x = ptOrigin.x+ptData.x*(point.x-ptOrigin.x);
						point.y = ptOrigin.y+ptData.y*(point.y-ptOrigin.y);
						point.z = ptOrigin.z+ptData.z*(point.z-ptOrigin.z);
						break;
					case 3: //rotate according to polar matrix, about origin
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
			ptInvDirection.set(0, 0, 0);
			// A component within tolerance of zero keeps an inverse of 0 instead of dividing, so
			// the slab test multiplies by 0 on that axis. For example, direction (0.6, 0, 0.8)
			// gives inverse (1.667, 0, 1.25).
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
			pBitFlags.set(0, value);
		}
		
		public boolean isAxisInitialised(){
			return pBitFlags.get(0);
		}
		
		//validity
		public void setValid(boolean value){
			pBitFlags.set(1, value);
		}
		
		public boolean isValid(){
			return pBitFlags.get(1);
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
				pMaxPoint.x = ptMin.x + fDiffX + fPadding;
			}

			if (pMinPoint.y < ptMin.y + fPadding){
				pMaxPoint.y = ptMin.y + fDiffY + fPadding;
			}

			if (pMinPoint.z < ptMin.z + fPadding){
				pMaxPoint.z = ptMin.z + fDiffZ + fPadding;
			}
	
			//maximum point above the box
			if (pMaxPoint.x > ptMax.x - fPadding){
				pMinPoint.x = ptMax.x - fDiffX - fPadding;
			}
	
	
			if (pMaxPoint.y > ptMax.y - fPadding){
				pMinPoint.y = ptMax.y - fDiffY - fPadding;
			}
	
			if (pMaxPoint.z > ptMax.z - fPadding){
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
						
						fFraction = safeDivide(fMinimum, fDirection);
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
			
			pCanvas.beginShape(4);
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
}
