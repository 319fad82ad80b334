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

}
