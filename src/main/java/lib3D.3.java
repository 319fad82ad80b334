import java.util.ArrayList;
import java.util.HashMap;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class lib3D
{
  public interface EventHandlerInterface {
    public void handleInitialiseToView(lib3D lib3D);
    public void handleBeginDraw(lib3D lib3D,PGraphics pCanvas);
    public void handleRender(lib3D lib3D,PGraphics pCanvas,int iDrawableType,int iRenderType);
    public void handleEndDraw(lib3D lib3D,PGraphics pCanvas);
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

  public DisplaySettings DefaultSettings = new DisplaySettings();

  // API Properties
  
  private PGraphics pCanvas = null;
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

  private PApplet pApplet = null;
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

  private float fModelExtentsDistance = 100; // Diagonal distance between pExtents corners
  private float fModelTolerance = 0.001F;

  /**
   * These initial values hold only until the first beginDraw overwrites them.
   */
  private float fViewModifiedLineSegmentSize = 250;    // Portion of the model view distance used to scale line segment tessellation, as affected by zoom factor
  private float fViewModifiedLineExtension = 75;      // Portion of the model view distance used to scale outline extensions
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

  // ///////////////////////////////////////////////////////////////////////////////////////
  //
  // Scene Properties
  //
  // ///////////////////////////////////////////////////////////////////////////////////////
  
  public PVector ptWorldOrigin = new PVector(0,0,0);
  public GeometryList Scene = new GeometryList();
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
      fViewModifiedLineSegmentSize = DefaultSettings.fSketchSegmentSize;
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
      pCanvas.hint(-5);
      pCanvas.hint(4);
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
      render(3, 3);  // Render a 'phantom' 3D wireframe
      fViewModifiedLineExtension = fLineExtension;
      pCanvas.noStroke();
      pCanvas.fill(DefaultSettings.getBackgroundColor());
      render(0, 3);  // Render a 'phantom' 3D solid model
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
      pCanvas.hint(-5);
    }
    pCanvas.hint(4);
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
      pCanvas.hint(5);
    }
    pCanvas.hint(-4);
  }
  
  public void disableDepthTest() {
    if (DefaultSettings.getDepthSort()) {
      pCanvas.hint(-5);
    }
    pCanvas.hint(4);
    // Applies the same hints as endDraw, then reissues the depth-sort hint when depth sorting is
    // on.
    if (DefaultSettings.getDepthSort()) {
      pCanvas.hint(5);
    }
  }
  
  public void render(int iDrawableType, int iRenderType) {
    switch (iDrawableType) {
    	// Set up default for drawing different entity types
      case 0:
      case 4:
      case 5:
        pCanvas.noStroke();
        if (iRenderType != 3){
          pCanvas.fill(DefaultSettings.getSurfaceColor());
        }
        else {
          // Leave the default silhouette fill color in place to blank out the model
        }
        break;
      case 1:
        pCanvas.noFill();
        if (iRenderType != 3){
          pCanvas.stroke(DefaultSettings.getDraftOutlineColor());
          pCanvas.strokeWeight(1);
        }
        else {
          // Leave the default silhouette stroke color & weight in place
        }
        break;
      // These types get no default style. The silhouette wireframe pass relies on the stroke set
      // in beginDraw.
      case 3:
      case 10:
      case 11:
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
    render(2, 1);
    // Render the stuff that's 'alpha-able'
    if (DefaultSettings.getBetterOpacity()) {
      render(5, 1);
      render(4, 1);
    }
    else {
    	render(0, 1);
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
      render(1, 1);  // Render the 'line drawing' over everything physical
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
  
} // class lib3D
