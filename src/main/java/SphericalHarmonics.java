/*
 * Displays a surface whose radius is a sum of four powered sine and cosine terms of the two
 * spherical angles, and lets the user reshape, recolour and view it in a Processing window. The
 * sketch callbacks pass mouse and key input to a myGui object, which owns the lib3D model, the
 * ajmSpheroid shape and every widget. MyEventHandler reacts to widget events by changing the
 * spheroid's eight parameters or the model's DefaultSettings, then calls updateInterfaceItems so
 * that the widgets show the new state. The spheroid rebuilds its vertex, normal and colour grids
 * inside its own draw method whenever a flag asks for it. A shape change is animated by blending
 * the old vertex grid into a newly computed mesh grid, one step per frame, with each step driven
 * from the sketch's draw method.
 */
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

/**
 * Main sketch class. The {@link #setup} method creates the window, the 3D canvas and the
 * {@link myGui} user interface, while the Processing callbacks below forward mouse and keyboard
 * events to that interface.
 */
@SuppressWarnings("serial")
public class SphericalHarmonics extends PApplet {
  // Global objects and functions
  /**
   * This is an instance of the myGui class, used to hold the user interface objects.
   */
  myGui gui = null;
  
  /**
   * The setup() method is called automatically once when the program is first run. It is typically
   * used to define initialisation data and create objects.
   */
  public void setup() {
    // Create the applet window and set rendering hints.
    if (!online) frame.setTitle("Spherical Harmonics Demo - © Dr. Jane Doe, 2011");
    // The P3D canvas is fixed at 1024 by 700 pixels, and createInterfaceItems computes every
    // widget position from width and height once, when it builds the widgets. For example, the
    // Display and Help buttons are placed against the right edge by subtracting from the width.
    size(1024, 700, PApplet.P3D);
    hint(DISABLE_OPENGL_2X_SMOOTH);
    hint(DISABLE_OPENGL_ERROR_REPORT);
    hint(ENABLE_NATIVE_FONTS);
    // This detail only affects Processing's own sphere() primitive. The spheroid builds its own
    // quad strips, so its resolution comes from iResolutionTheta and iResolutionPhi instead.
    sphereDetail(8, 8);
    noSmooth();
    // Create the user interface object(s).
    gui = new myGui(this, g);
    // The gui field stays null until the myGui constructor returns, which is why every input
    // callback below tests it first. The fonts are loaded afterwards, through the finished object.
    gui.loadSmallFont("ArialMT-11.vlw", "Arial-BoldMT-11.vlw", 11, 2);
    gui.loadMainFont("ArialMT-12.vlw", "Arial-BoldMT-12.vlw", 12, 2);
  }
  
  /**
   * The draw() method is called automatically each time the screen window needs to be repainted.
   * It advances any running shape animation, then redraws the model and the user interface.
   */
  public void draw() {
    // The animation is advanced before anything is drawn, so this frame already shows the new
    // blend fraction. On its last step, updateAnimation regenerates the full surface and calls
    // noLoop.
    if (gui.Spheroid.isAnimating()) gui.Spheroid.updateAnimation();
    // While a modal widget is open, the background and the 3D model are not repainted, so only the
    // interface layer is drawn over the previous frame.
    if (!gui.isModal()) {
      background(gui.Model.DefaultSettings.getBackgroundColor());
      gui.Model.draw();
    }
    // The interface is drawn last so that it stays on top of the rendered model.
    gui.draw();
  }
  
  /**
   * This callback handles mouse movement events and forwards them to the libGui object, e.g. to
   * display tool-tips.
   */
  public void mouseMoved() {
    if (gui != null) {
      // No button is held during a move, so -1 is passed where a mouse button is expected.
      gui.handlePointerEvent(MouseEvent.MOUSE_MOVED, -1);
    }
  }
  
  /**
   * This callback handles the mouse press event, passing it to the gui to process.
   */
  public void mousePressed() {
    if (gui != null) {
      // A true result means a widget consumed the press. A false result leaves it to the sketch,
      // which does nothing with it here.
      if (!gui.handlePointerEvent(MouseEvent.MOUSE_PRESSED, mouseButton)) {
        // Add code here if you need to process the mouse event.
      }
    }
  }
  
  /**
   * This callback handles the mouse released event, passing it to the gui to process. If the gui
   * does not consume it, the cursor is reset and a mouse move is simulated.
   */
  public void mouseReleased() {
    if (gui != null) {
      // When no widget takes the release, the arrow cursor is restored.
      if (!gui.handlePointerEvent(MouseEvent.MOUSE_RELEASED, mouseButton)) {
        cursor(ARROW);
        // mouseMoved is called directly so that hover state and tool-tips are worked out again for
        // the current pointer position.
        mouseMoved();
      }
    }
  }
  
  /**
   * This callback handles mouse dragging operations for adjusting sliders or, if the gui does not
   * consume the event, controlling the viewpoint of the scene.
   */
  public void mouseDragged() {
    if (gui != null) {
      // Drags that no widget consumes go to the model view. The view receives the pointer movement
      // since the last frame (mouseX - pmouseX, mouseY - pmouseY) and the Shift and Ctrl states.
      // Those states default to false while keyEvent is still null because no key has been pressed
      // yet.
      if (!gui.handlePointerEvent(MouseEvent.MOUSE_DRAGGED, mouseButton)) {
        // Left-button drags rotate the view just like right-button drags.
        if (gui.Model.View.handleMouseDrag((mouseButton == LEFT) ? RIGHT  : mouseButton, mouseX - pmouseX, mouseY - pmouseY, (keyEvent != null) ? keyEvent.isShiftDown() : false, (keyEvent != null) ? keyEvent.isControlDown() : false)) {
          // handleMouseDrag returns true only when the view changed, so the scene is redrawn only
          // in that case.
          gui.redraw(0);
        }
        // Focus is cleared on every drag that no widget consumes, not only on drags that moved the
        // view.
        gui.setFocus(null);   // Remove focus from any GTextField you may have been editing.
      }
    }
  }
  
  /**
   * This callback forwards keyboard key presses, with their modifier flags, to the libGui object.
   */
  public void keyPressed() {
    if (gui != null) {
      // keyCode is forwarded, not the typed character, together with the three modifier flags.
      // This is why handleKeyEvent compares against upper-case letters and VK_ constants.
      gui.handleKeyPressedEvent(keyCode, keyEvent.isShiftDown(), keyEvent.isControlDown(), keyEvent.isAltDown());
    }
  }
  
  /**
   * This callback forwards keyboard key releases, with their modifier flags, to the libGui object.
   */
  public void keyReleased() {
    if (gui != null) {
      gui.handleKeyReleasedEvent(keyCode, keyEvent.isShiftDown(), keyEvent.isControlDown(), keyEvent.isAltDown());
    }
  }
  
  /**
   * The myGui class contains and manages all the user interface components, such as the buttons,
   * menus, sliders and panels, as well as the 3D model that is being displayed.
   */
  class myGui extends libGui {
    
    /**
     * Global lib3D object.
     */
    public lib3D Model = null;
    
    /**
     * This a pointer to the ajmSpheroid object we are rendering.
     */
    public ajmSpheroid Spheroid = null;
    
    // Buttons all on one line so they are easy to find and edit.
    public GButton buttonOptions = null; public GButton buttonShading = null; public GButton buttonExamples = null; public GButton buttonView = null; public GButton buttonDisplay = null; public GButton buttonHelp = null;
    /**
     * The bottom-bar buttons are the second row. Each button field is filled in by
     * createInterfaceItems and compared by identity in MyEventHandler.handleWidgetEvent.
     */
    public GButton buttonSliders = null; public GButton buttonRandomSimple = null; public GButton buttonRandomComplex = null; public GButton buttonLuminosityMap = null; public GButton buttonWidth = null;
    
    // Popup menus for various options.
    public GMenu menuOptions = null;  public int iMenuItemOptionsCalc = -1;  public int iMenuItemOptionsCmds = -1;
    public GMenu menuShading = null;
    /**
     * This holds the index that addItem returned for the first display preset. The handler treats
     * lower indices as shape examples and subtracts this value from higher ones to pick a preset.
     */
    public GMenu menuExamples = null; public int iMenuItemExamplesDisplay = -1;
    public GMenu menuView = null;
    
    // Sliders in the SliderPanel to control the model variables.
    public GSimplePanel panelSliders = null; GSlider []pSliderList = null; int iSliderCount = 8;
    
    // Modal panel for display settings.
    public GSimplePanel panelDisplay = null;
    /**
     * The display panel controls each map to one DefaultSettings property. They are written by
     * MyEventHandler and read back in updateInterfaceItems.
     */
    public GButton toggleDepth = null; public GButton toggleOpacity = null; public GButton toggleLights = null; public GButtonSlider sliderDirect = null; public GButtonSlider sliderAmbient = null; public GButtonSlider sliderGlobalTransparency = null;
    public GButton toggleSilhouette = null; public GButtonSlider sliderSilhouetteWeight = null; public GButtonSlider sliderStrokeWeight = null;
    public GButton toggleDrafting = null; public GButton toggleDraftOverlay = null;  public GButtonSlider sliderDraftExtensions = null; public GButtonSlider sliderDraftOpacity = null;
    public GButton toggleSketch = null; public GButtonSlider sliderSegments = null; public GButtonSlider sliderJitter = null;
    public GButton toggleGndGrid = null; public GButtonSlider sliderGndGrid = null;
    
    // Panel and text labels to provide help.
    public GSimplePanel panelHelp = null;
    public GLabel labelHelpMain = null; public GLabel labelHelpKeybd = null; public GLabel labelHelpMouse = null;
    public GImage imageHelpMouse = null;
    
    /**
     * This remembers the colour mode in use before the luminosity map was switched on, so that
     * switching the map off can restore it.
     */
    public int iLastColorMode = ajmSpheroid.COLOR_GreyScale;
    /**
     * This flag is the single source for the slider width. The Wide button, the Options menu item
     * and updateInterfaceItems all go through setFullWidthSliders.
     */
    public boolean bFullWidthSliders = false;
    /**
     * This is the margin in pixels used throughout the layout arithmetic in createInterfaceItems.
     */
    public int iEdgeOffset = 5;
    
    /**
     * updateInterfaceItems checks this flag so that it never touches widget fields before they
     * exist.
     */
    private boolean bInterfaceItemsCreated = false;             // Set when all items are created.
    
    /**
     * Creates the 3D model with its spheroid, sets the default display options and then builds
     * the user interface widgets.
     * @param p      The current PApplet object, so that we can setup and use Processing calls.
     * @param canvas The current Processing three-dimensional canvas.
     */
    public myGui(PApplet p, PGraphics canvas) {
      // The event handler reads the sketch's gui field, which is assigned only after this
      // constructor finishes.
      super(p, canvas, new MyEventHandler());
      // Create the objects we need for this application, followed by any sub-objects they require.
      Model = new lib3D(p, p.g);
      Model.View.initialise(lib3D.VIEW_Persp, 0.35f, 1.05f, 1);
      // The spheroid starts centred at (0, -150, 925) with radius 750. Its constructor already
      // builds a first surface from random integer parameters.
      Spheroid = new ajmSpheroid(Model, 0, -150, 925, 750);
      // Adding the spheroid to the scene is what makes Model.draw and Model.render reach its draw
      // method.
      Model.Scene.addChild(Spheroid);
      // Set any default options.
      Model.DefaultSettings.setWindowColor(0x448888ff);
      Model.DefaultSettings.setSurfaceColor(0xffaaaaaa);
      Model.DefaultSettings.setDraftOutlineColor(0x20000000);
      Model.DefaultSettings.setBackgroundColor(0xffffffff);
      Model.DefaultSettings.setStrokeWeight(0);
      Model.DefaultSettings.setShowSilhouette(true);
      Model.DefaultSettings.setShowDraftOutline(true);
      Model.DefaultSettings.setDraftOutlinesAsOverlay(false);
      Model.DefaultSettings.setLightDirectVector(-0.5f, -0.5f, -1);
      Model.DefaultSettings.setGlobalTransparency(0);
      Model.DefaultSettings.setDepthSort(false);
      Model.DefaultSettings.setUseLights(true);
      // Now create the GUI interface object(s).
      createInterfaceItems();
      // The projection value is used directly as an index into menuView. The View button therefore
      // shows the icon of the menu item that matches the current projection. This call needs the
      // widgets created on the line above.
      updateViewItems(Model.View.getProjection());
      updateInterfaceItems();
    }
    
    /**
     * This method clears any existing widgets and creates the menu bar, the bottom button bar, the
     * shape parameter sliders panel, the display settings panel and the help panel.
     */
    public void createInterfaceItems() {
      GLabel pLabText;
      GLabel labelHelpCopy = null;
      // Styles for checkbox and menu check images.
      GStateImage imgSlider = new GStateImage(4);
      GStateImage imgCheckOn = null, imgCheckOff = null;
      GStateImage imgOptions, imgColorGray, imgColorNormD, imgColorNormL, imgColorQuilt, imgSettings;
      GStateImage imgViewPersp, imgViewAxon, imgViewPlan, imgViewFront , imgViewRight, imgViewRear, imgViewLeft, imgViewLookDown, imgViewAll;
      // Menu item flags.
      if (iCanvasType >= 4) {
        imgCheckOn = new libGui.GStateImage(3);
        imgCheckOff = new libGui.GStateImage(1);
        imgOptions = new libGui.GStateImage(10);
        imgColorGray = new libGui.GStateImage(12);  // Gray color.
        imgColorNormD = new libGui.GStateImage(13); // Deep norm.
        imgColorNormL = new libGui.GStateImage(13); // Light norm.
        imgColorQuilt = new libGui.GStateImage(12);  // Quilt.
        imgSettings = new libGui.GStateImage(11);   // Gear wheel.
        imgViewPersp = new libGui.GStateImage(17);
        imgViewAxon = new libGui.GStateImage(18);
        imgViewPlan = new libGui.GStateImage(19);
        imgViewFront = new libGui.GStateImage(20);
        imgViewRight = new libGui.GStateImage(21);
        imgViewLeft = new libGui.GStateImage(22);
        imgViewRear = new libGui.GStateImage(23);
        imgViewLookDown = new libGui.GStateImage(24);
        imgViewAll = new libGui.GStateImage(25);
        new libGui.GStateImage(26);
      } else {
        imgCheckOff = new libGui.GStateImage("menu_check.png", 4, 0);
        imgCheckOn = new libGui.GStateImage("menu_tick.png", 4, 0);
        // Buttons and menu icons.
        imgOptions = new libGui.GStateImage("options.png", 0, 0);
        imgColorGray = new libGui.GStateImage("color_gray.png", 0, 0);
        imgColorNormD = new libGui.GStateImage("color_normal2.png", 0, 0);
        imgColorNormL = new libGui.GStateImage("color_normal1.png", 0, 0);
        imgColorQuilt = new libGui.GStateImage("color_quilt.png", 0, 0);
        imgViewPersp = new libGui.GStateImage("view_persp.png", 0, 0);
        imgViewAxon = new libGui.GStateImage("view_ortho.png", 0, 0);
        imgViewPlan = new libGui.GStateImage("view_plan.png", 0, 0);
        imgViewFront = new libGui.GStateImage("view_front.png", 0, 0);
        imgViewRight  = new libGui.GStateImage("view_right.png", 0, 0);
        imgViewRear  = new libGui.GStateImage("view_rear.png", 0, 0);
        imgViewLeft = new libGui.GStateImage("view_left.png", 0, 0);
        imgViewLookDown = new libGui.GStateImage("look_down_icon.png", 0, 0);
        imgViewAll = new libGui.GStateImage("fit_icon.png", 0, 0);
        imgSettings = new libGui.GStateImage("settings.png", 0, 0);
        new libGui.GStateImage("play.png", 0, 0);
      }
      // Clear any existing widgets in case we ever decide to create new widgets when something changes.
      clearWidgets();
      //== APPLICATION MENU BAR ======================================================================
      // Now create all the elements required in this interface page/panel.
      buttonOptions = new GButton("\fOptions", LEFT, CENTER, 4, 0);
      // Each top-bar button is 100 pixels wide and 32 high, separated by iEdgeOffset. With an
      // offset of 5, the Options, Colour, Examples and View buttons span x 5-105, 110-210, 215-315
      // and 320-420.
      super.addWidget(buttonOptions, 0 + iEdgeOffset, iEdgeOffset, 0 + iEdgeOffset + 100, iEdgeOffset + 32);
      buttonOptions.setToolTip("Choose calculations options.\nShortcut: F3 or O");
      buttonOptions.setGlyph(imgOptions, LEFT, CENTER, 4, 0);
      buttonOptions.setBackgroundStyle(0, 1);
      buttonShading = new GButton("\fColour", LEFT, CENTER, 4, 0);
      super.addWidget(buttonShading, 0 + iEdgeOffset + 100 + iEdgeOffset, iEdgeOffset, 0 + iEdgeOffset + 100 + iEdgeOffset + 100, iEdgeOffset + 32);
      buttonShading.setToolTip("Choose how the shape is coloured.\nShortcut: F4 or C");
      buttonShading.setBackgroundStyle(0, 1);
      buttonExamples = new GButton("\fExamples", LEFT, CENTER, 16, 0);
      super.addWidget(buttonExamples, 0 + iEdgeOffset + 100 + iEdgeOffset + 100 + iEdgeOffset, iEdgeOffset, 0 + iEdgeOffset + 100 + iEdgeOffset + 100 + iEdgeOffset + 100, iEdgeOffset + 32);
      buttonExamples.setToolTip("Select from a range of example shapes.\nShortcut: F5 or E");
      buttonExamples.setBackgroundStyle(0, 1);
      buttonView = new GButton("\fView", LEFT, CENTER, 4, 0);
      super.addWidget(buttonView, 0 + iEdgeOffset + 100 + iEdgeOffset + 100 + iEdgeOffset + 100 + iEdgeOffset, iEdgeOffset, 0 + iEdgeOffset + 100 + iEdgeOffset + 100 + iEdgeOffset + 100 + iEdgeOffset + 100, iEdgeOffset + 32);
      buttonView.setToolTip("Change model view projection.\nShortcut: F6 or V");
      buttonView.setBackgroundStyle(0, 1);
      // Display settings button.
      buttonDisplay = new GButton("\fDisplay", LEFT, CENTER, 4, 0);
      // In a 1024-pixel-wide window this places the Display button at x 899-982. The Help button
      // below takes x 987-1019, which ends iEdgeOffset pixels from the right edge.
      super.addWidget(buttonDisplay, width - iEdgeOffset - 120, iEdgeOffset, width - iEdgeOffset - 37, iEdgeOffset + 32);
      buttonDisplay.setToolTip("Show the display settings panel.\nShortcut: F2 or D");
      buttonDisplay.setGlyph(imgSettings, LEFT, CENTER, 4, 0);
      buttonDisplay.setBackgroundStyle(0, 1);
      // Help button.
      buttonHelp = new GButton("?", 3, 3, 0, 0);
      super.addWidget(buttonHelp, width - 32 - iEdgeOffset, iEdgeOffset, width - iEdgeOffset, iEdgeOffset + 32);
      buttonHelp.setToolTip("Toggle help and instructions panel.\nShortcut: F1 or H");
      buttonHelp.setBackgroundStyle(0, 1);
      
      // Options popup menu for calculations options.
      this.menuOptions = new GMenu(buttonOptions);
      // The menu opens directly below its button, starting at y 37.
      super.addWidget(menuOptions, buttonOptions.Left, iEdgeOffset + 32, buttonOptions.Left + 255, iEdgeOffset + 170);
      // addItem returns the new item's index, and separators use up an index as well. The items
      // here therefore sit at 0, 2, 3, 5, 6, 7, 9 and 10, with separators at 1, 4 and 8. These are
      // the exact case values that the Options switch in handleWidgetEvent uses, so inserting an
      // item shifts every later case.
      this.iMenuItemOptionsCalc = this.menuOptions.addItem(imgCheckOn, "Show Shape Parameters {F7 or P}", 0, 32);
      this.menuOptions.addItem("--", 1, 12);
      this.menuOptions.addItem("Simple Random Values {F8 or R}", 0, 32);
      this.menuOptions.addItem("Fully Random Values {F9 or T}", 0, 32);
      menuOptions.addItem("--", 1, 12);
      // This stores index 5. updateInterfaceItems reads the Full Width Sliders item as
      // iMenuItemOptionsCmds + 1, so the two items must stay next to each other.
      this.iMenuItemOptionsCmds = this.menuOptions.addItem(imgCheckOn, "Use High Resolution Model", 0, 32);
      this.menuOptions.addItem(imgCheckOn, "Full Width Sliders {W}", 0, 32);
      this.menuOptions.addItem("Reset Model", 0, 32);
      menuOptions.addItem("--", 1, 12);
      this.menuOptions.addItem("Save as Image File...", 0, 32);
      this.menuOptions.addItem("Save as DXF File...", 0, 32);
      // Add the menu to the button it is associated with.
      buttonOptions.setPopupMenu(menuOptions);
      
      // Shading colour popup menu.
      this.menuShading = new GMenu(buttonShading);
      super.addWidget(menuShading, buttonShading.Left, iEdgeOffset + 32, buttonShading.Left + 200, iEdgeOffset + 120);
      // The item order must match the COLOR_ constants 0 to 3. The handler uses the selected index
      // directly as the colour mode, and updateInterfaceItems fetches the button glyph with
      // getItemImage(getColorMode()).
      this.menuShading.addItem(imgColorGray, "Gray Scale", 0, 32);
      this.menuShading.addItem(imgColorNormD, "Surface Normal - Deep", 0, 32);
      this.menuShading.addItem(imgColorNormL, "Surface Normal - Light", 0, 32);
      this.menuShading.addItem(imgColorQuilt, "Facet Quilting", 0, 32);
      // Add the menu to the button it is associated with.
      buttonShading.setPopupMenu(menuShading);
      
      menuView = new GMenu(buttonView);
      // Items 0 to 6 are turned into projections by adding the index to lib3D.VIEW_Persp. The
      // separator is at 7, Looking Down at 8 and Fit View at 9, which match the indices that
      // handleKeyEvent selects for '9' and 'F'.
      super.addWidget(menuView, iEdgeOffset, iEdgeOffset + 32, iEdgeOffset + 180, iEdgeOffset + 327);
      this.menuView.addItem(imgViewPersp, "Perspective View{1}", 0, 32);
      menuView.addItem(imgViewAxon, "Axonometric View{2}", 0, 32);
      menuView.addItem(imgViewPlan, "Plan View{3}", 0, 32);
      menuView.addItem(imgViewFront, "Front View{4}", 0, 32);
      menuView.addItem(imgViewRight, "Right View{5}", 0, 32);
      menuView.addItem(imgViewRear, "Rear View{6}", 0, 32);
      menuView.addItem(imgViewLeft, "Left View{7}", 0, 32);
      menuView.addItem("--", 1, 12);
      menuView.addItem(imgViewLookDown, "Looking Down{9}", 0, 32);
      menuView.addItem(imgViewAll, "Fit View{F}", 0, 32);
      // Add the menu to the button it is associated with.
      this.buttonView.setPopupMenu(menuView);

      menuExamples = new GMenu(buttonExamples);
      super.addWidget(menuExamples, buttonExamples.Left, iEdgeOffset + 32, buttonExamples.Left + 180, iEdgeOffset + 120);
      // The eight shape examples take indices 0 to 7, and the separator after them takes 8.
      menuExamples.addItem("Simple Face", 0, 32);
      menuExamples.addItem("Face With Long Nose", 0, 32);
      menuExamples.addItem("Beak With Cheeks", 0, 32);
      menuExamples.addItem("Bird of Paradise", 0, 32);
      menuExamples.addItem("Sand Crawler", 0, 32);
      menuExamples.addItem("Spaceship", 0, 32);
      menuExamples.addItem("Pine Cone", 0, 32);
      menuExamples.addItem("Gearbox", 0, 32);
      menuExamples.addItem("--", 1, 12);
      // This item lands at index 9. Everything from here down is a display preset chosen by its
      // offset from this index.
      iMenuItemExamplesDisplay = menuExamples.addItem("Slightly Transparent", 0, 32);
      menuExamples.addItem("Architectural Drafting Style", 0, 32);
      menuExamples.addItem("Show Without Grid Lines", 0, 32);
      menuExamples.addItem("Slightly X-Ray Vision", 0, 32);
      menuExamples.addItem("Default Settings", 0, 32);
      // Add the menu to the button it is associated with.
      buttonExamples.setPopupMenu(menuExamples);

      //== BOTTOM PANEL BAR ==========================================================================
      int iLeft = iEdgeOffset;
      // Show modal sliders controls button.
      buttonSliders = new GButton("Shape Params", 3, 3, 0, 1);
      // Java evaluates the arguments from left to right, so iLeft += 110 gives the right edge
      // while the left edge already received the old value. The bottom buttons come out at x
      // 5-115, 120-245 and 250-375, all 32 pixels tall above the bottom margin.
      super.addWidget(buttonSliders, iLeft, height - iEdgeOffset - 32, iLeft += 110, height - iEdgeOffset);
      buttonSliders.setToolTip("Toggle display of shape parameters panel.\nShortcut: F6 or P");
      buttonSliders.setBackgroundStyle(0, 1);
      buttonRandomSimple = new GButton("Simple Random", 3, 3, 0, 1);
      super.addWidget(buttonRandomSimple, iLeft += 5, height - iEdgeOffset - 32, iLeft += 125, height - iEdgeOffset);
      buttonRandomSimple.setToolTip("Generate a relatively simple random shape.\nThis uses only a small range of parameter values.\nShortcut: F7 or R");
      buttonRandomSimple.setBackgroundStyle(0, 1);
      buttonRandomComplex = new GButton("Fully Random", 3, 3, 0, 1);
      super.addWidget(buttonRandomComplex, iLeft += 5, height - iEdgeOffset - 32, iLeft += 125, height - iEdgeOffset);
      buttonRandomComplex.setToolTip("Generate random shapes over full parameter range.\nYou will get many weird shapes, but also some real gems.\nShortcut: F8 or T");
      // The Fully Random button takes its style from Simple Random instead of setting its own
      // background.
      buttonRandomComplex.copyStyleFrom(buttonRandomSimple, 1);
      // In a 1024-pixel window the right-hand group starts at 1024 - 5 - 55 - 5 - 160 = 799. The
      // Wide button then spans 804-859 and the Luminosity button 864-1019, which ends at width -
      // iEdgeOffset.
      iLeft = width - iEdgeOffset - 55 - 5 - 160;
      buttonWidth = new GButton("Wide", 3, 3, 0, 0);
      super.addWidget(buttonWidth, iLeft += 5, height - iEdgeOffset - 32, iLeft += 55, height - iEdgeOffset);
      buttonWidth.setToolTip("Use full width sliders\nShortcut: W");
      buttonWidth.setBackgroundStyle(0, 1);
      buttonLuminosityMap = new GButton("Show As Luminosity Map", 3, 3, 0, 1);
      super.addWidget(buttonLuminosityMap, iLeft += 5, height - iEdgeOffset - 32, iLeft += 155, height - iEdgeOffset);
      buttonLuminosityMap.setToolTip("Display spherical harmonics as colours on sphere surface.\nShortcut: F10 or M");
      buttonLuminosityMap.copyStyleFrom(buttonRandomSimple, 1);
      
      //== SLIDERS PANEL =============================================================================
      int iSliderHeight, iPanelHeight, iYPos;
      iSliderHeight = 40;
      // Eight 40-pixel rows plus 15 and 25 pixels of padding give a panel height of 360.
      iPanelHeight = 8 * iSliderHeight + 15 + 25;
      panelSliders = new GSimplePanel("\bShape Parameters");
      // The panel sits just above the bottom bar, from buttonSliders.Top - 360 down to iEdgeOffset
      // above that button.
      addWidget(panelSliders, 0, buttonSliders.Top - iPanelHeight, 250, buttonSliders.Top - iEdgeOffset);
      panelSliders.setVisible(true);
      iYPos = 25;
      pSliderList = new GSlider[iSliderCount];
      for (int i = 0; i < iSliderCount; i++) {
        // Even slots hold the integer exponents and odd slots the frequency modifiers used by
        // ajmSpheroid.eval, so the constructor arguments alternate with the index parity. The slot
        // numbers match the parameter indices passed to Spheroid.setParameter.
        pSliderList[i] = new GSlider(CENTER, 0, 10, ((i % 2) == 0) ? 1 : 0.25f, ((i % 2) == 0) ? 1 : 2, BOTTOM);
        panelSliders.addChild(pSliderList[i], iEdgeOffset + 3, iYPos, panelSliders.Width() - iEdgeOffset, iYPos + iSliderHeight);
        // Each exponent and its modifier share a number. Index 0 is labelled "Harmonic 01" and
        // index 1 "Harmonic Modifier 01", then index 2 "Harmonic 03" and index 3 "Harmonic
        // Modifier 03", and so on.
        if ((i % 2) != 0) pSliderList[i].setFormat("Harmonic Modifier 0" + i + ": %.2f", 0.01f, DefaultColours.TextNormal, DefaultColours.TextActive);
        else pSliderList[i].setFormat("Harmonic 0" + (i + 1) + ": %.0f", 1.0f, DefaultColours.TextNormal, DefaultColours.TextActive);
        pSliderList[i].setStateImage(imgSlider);
        pSliderList[i].setTextRenderer(pTextSmall);
        pSliderList[i].bShowLabel = true;
        pSliderList[i].bShowHint = false;
        pSliderList[i].setVisible(true);
        // Five extra pixels after each modifier separate the pairs, so the slider tops fall at 25,
        // 65, 110, 150, 195, 235, 280 and 320.
        if ((i % 2) != 0) iYPos += 5;
        iYPos += iSliderHeight;
      }
      
      //== DISPLAY MODAL PANEL =======================================================================
      // Display settings panel.
      panelDisplay = new GSimplePanel("\bSurface Rendering");
      // The panel hangs below the Display button on the right side. setParent ties it to that
      // button, and it starts hidden.
      addWidget(panelDisplay, width - iEdgeOffset - 240, iEdgeOffset + 32, width - iEdgeOffset, iEdgeOffset + 575);
      panelDisplay.setParent(buttonDisplay);
      panelDisplay.setVisible(false);
      int iCWidth, iSWidth, iVOffset = 18;
      iCWidth = 5; iSWidth = panelDisplay.Width() - 6;
      // On canvas types 4 and above the checkboxes are indented by 7 pixels instead of 5.
      if (iCanvasType >= 4) iCWidth += 2;
      // Option toggles.
      toggleDepth = new GButton("Depth Sorting", imgCheckOff, LEFT, CENTER, 2, 1);
      // iVOffset += 20 inside the call gives the toggle its old offset as top and a bottom 20
      // pixels lower, so the rows stack without separate bookkeeping. Sliders use 22-pixel rows
      // with 4-pixel gaps, and each section adds 8 more pixels.
      panelDisplay.addChild(toggleDepth, iCWidth, iVOffset, iSWidth, iVOffset += 20);
      toggleDepth.setAutoToggle(true);
      // Depth sorting cannot be chosen on canvas types 4 and above. The See-through preset follows
      // the same rule by enabling depth sort only below type 4.
      if (iCanvasType >= 4) toggleDepth.setEnabled(false);
      toggleOpacity = new GButton("Optimise Transparency", imgCheckOff, LEFT, CENTER, 2, 1);
      panelDisplay.addChild(toggleOpacity, iCWidth, iVOffset, iSWidth, iVOffset += 20);
      toggleOpacity.copyStyleFrom(toggleDepth);
      toggleOpacity.setAutoToggle(true);
      toggleLights = new GButton("Show Lighting Effects", imgCheckOff, LEFT, CENTER, 2, 1);
      panelDisplay.addChild(toggleLights, iCWidth, iVOffset, iSWidth, iVOffset += 20);
      toggleLights.copyStyleFrom(toggleDepth);
      toggleLights.setAutoToggle(true);
      iVOffset += 2;
      // Light levels are shown as percentages. The handler multiplies by 2.55 to get the 0-255
      // intensity stored in DefaultSettings, and updateInterfaceItems divides by 2.55 when reading
      // it back.
      sliderDirect = new GButtonSlider("Direct Light Level", "%.1f%%", 25, 0, 100, 0.5f, 5, 20, false);
      panelDisplay.addChild(sliderDirect, 7, iVOffset, iSWidth, iVOffset += 22);
      sliderDirect.setBackgroundStyle(0, 1);
      sliderDirect.setCaptionOffset(6, 1, 0);
      iVOffset += 4;
      sliderAmbient = new GButtonSlider("Ambient Light Level", "%.1f%%", 25, 0, 100, 0.5f, 5, 20, false);
      panelDisplay.addChild(sliderAmbient, 7, iVOffset, iSWidth, iVOffset += 22);
      sliderAmbient.copyStyleFrom(sliderDirect);
      iVOffset += 4;
      // Global transparency is shown and stored as the raw 0-255 value, with no conversion.
      sliderGlobalTransparency = new GButtonSlider("Global Transparency", "%.0f", 32, 0, 255, 1, 16, 64, false);
      panelDisplay.addChild(sliderGlobalTransparency, 7, iVOffset, iSWidth, iVOffset += 22);
      sliderGlobalTransparency.copyStyleFrom(sliderDirect);
      iVOffset += 4 + 8;
      // Outline settings.
      pLabText = new GLabel("\bObject Outlines", DefaultColours.TextActive, LEFT, TOP, 32, true);
      panelDisplay.addChild(pLabText, 7, iVOffset, iSWidth, iVOffset + 20);
      iVOffset += 15;
      toggleSilhouette = new GButton("Show Silhouette", imgCheckOff, LEFT, CENTER, 2, 1);
      panelDisplay.addChild(toggleSilhouette, iCWidth, iVOffset, iSWidth, iVOffset += 20);
      toggleSilhouette.copyStyleFrom(toggleDepth);
      toggleSilhouette.setAutoToggle(true);
      iVOffset += 2;
      sliderSilhouetteWeight = new GButtonSlider("Silhouette Stroke Weight", "%.0f ", 25, 0, 100, 0.5f, 5, 20, false);
      panelDisplay.addChild(sliderSilhouetteWeight, 7, iVOffset, iSWidth, iVOffset += 22);
      sliderSilhouetteWeight.setRange(5, 0, 20);
      sliderSilhouetteWeight.copyStyleFrom(sliderDirect);
      iVOffset += 4;
      sliderStrokeWeight = new GButtonSlider("Outline Stroke Weight", "%.0f ", 25, 0, 100, 0.5f, 5, 20, false);
      panelDisplay.addChild(sliderStrokeWeight, 7, iVOffset, iSWidth, iVOffset += 22);
      sliderStrokeWeight.setRange(3, 0, 10);
      sliderStrokeWeight.copyStyleFrom(sliderDirect);
      iVOffset += 4 + 8;
      // Drafting line settings.
      pLabText = new GLabel("\bDrafting Lines", DefaultColours.TextActive, LEFT, TOP, 32, true);
      panelDisplay.addChild(pLabText, 6, iVOffset, iSWidth, iVOffset + 20);
      iVOffset += 15;
      toggleDrafting = new GButton("Show Drafting Lines", imgCheckOff, LEFT, CENTER, 2, 1);
      panelDisplay.addChild(toggleDrafting, iCWidth, iVOffset, iSWidth, iVOffset += 20);
      toggleDrafting.copyStyleFrom(toggleDepth);
      toggleDrafting.setAutoToggle(true);
      toggleDraftOverlay = new GButton("Drafting Lines Always on Top", imgCheckOn, LEFT, CENTER, 2, 1);
      panelDisplay.addChild(toggleDraftOverlay, iCWidth, iVOffset, iSWidth, iVOffset += 20);
      toggleDraftOverlay.copyStyleFrom(toggleDepth);
      toggleDraftOverlay.setAutoToggle(true);
      iVOffset += 2;
      sliderDraftExtensions = new GButtonSlider("Crossover Line Extensions", "%.1f%%", 25, 0, 100, 0.5f, 5, 20, false);
      panelDisplay.addChild(sliderDraftExtensions, 7, iVOffset, iSWidth, iVOffset += 22);
      sliderDraftExtensions.copyStyleFrom(sliderDirect);
      iVOffset += 4;
      sliderDraftOpacity = new GButtonSlider("Drafting Line Opacity", "%.0f", 32, 0, 255, 1, 16, 64, false);
      panelDisplay.addChild(sliderDraftOpacity, 7, iVOffset, iSWidth, iVOffset += 22);
      sliderDraftOpacity.copyStyleFrom(sliderDirect);
      iVOffset += 4 + 8;
      // Sketch line settings.
      pLabText = new GLabel("\bSketchiness", DefaultColours.TextActive, LEFT, TOP, 32, true);
      panelDisplay.addChild(pLabText, 6, iVOffset, iSWidth, iVOffset + 20);
      iVOffset += 15;
      toggleSketch = new GButton("Show Sketchy Lines", imgCheckOff, LEFT, CENTER, 2, 1);
      panelDisplay.addChild(toggleSketch, iCWidth, iVOffset, iSWidth, iVOffset += 20);
      toggleSketch.copyStyleFrom(toggleDepth);
      toggleSketch.setAutoToggle(true);
      iVOffset += 2;
      sliderSegments = new GButtonSlider("Sketchy Segment Size", "%.1f%%", 25, 0, 100, 0.5f, 5, 20, false);
      panelDisplay.addChild(sliderSegments, 7, iVOffset, iSWidth, iVOffset += 22);
      sliderSegments.copyStyleFrom(sliderDirect);
      iVOffset += 4;
      sliderJitter = new GButtonSlider("Sketchy Jitter Amount", "%.1f%%", 25, 0, 100, 0.5f, 5, 20, false);
      panelDisplay.addChild(sliderJitter, 7, iVOffset, iSWidth, iVOffset += 22);
      sliderJitter.copyStyleFrom(sliderDirect);
      iVOffset += 4 + 8;
      // Ground grid settings.
      pLabText = new GLabel("\bGround Grid", DefaultColours.TextActive, LEFT, TOP, 32, true);
      panelDisplay.addChild(pLabText, 6, iVOffset, iSWidth, iVOffset + 20);
      iVOffset += 15;
      toggleGndGrid = new GButton("Show Ground Grid", imgCheckOff, LEFT, CENTER, 2, 1);
      panelDisplay.addChild(toggleGndGrid, iCWidth, iVOffset, iSWidth, iVOffset += 20);
      toggleGndGrid.copyStyleFrom(toggleDepth);
      toggleGndGrid.setAutoToggle(true);
      iVOffset += 2;
      // The grid size slider starts disabled. updateInterfaceItems enables it only while the Show
      // Ground Grid toggle is checked.
      sliderGndGrid = new GButtonSlider("Ground Grid Size", "%.1f%%", 15, 0, 100, 0.5f, 5, 20, false);
      panelDisplay.addChild(sliderGndGrid, 7, iVOffset, iSWidth, iVOffset += 22);
      sliderGndGrid.copyStyleFrom(sliderDirect);
      sliderGndGrid.setEnabled(false);
      iVOffset += 4;
      
      //== HELP PANEL ================================================================================
      // Help panel text.
      String strHelpMain, strHelpKeybd, strHelpMouse;
      // The label renderer reads \b in these strings as bold on and off, and \t as a column step.
      strHelpMain = "This applet allows you to generate and view shapes \n" +
                    "based on spherical harmonics. These are basically \n" +
                    "wave interference patterns mapped over the surface \n" +
                    "of a sphere.\n" +
                    "Use the Examples menu and 'Random Shape' buttons to \n" +
                    "generate options, and the sliders to manipulate the \n" +
                    "transfer matrix values. Use the middle and right \n" +
                    "mouse buttons to adjust the current model view.";
      strHelpKeybd = "\bKeyboard Shortcuts:\b\n" +
                     "  \bF1\b\tToggle this Help panel.\n" +
                     "  \bF2\b\tToggle Display panel.\n" +
                     "  \bF3\b\tDisplay Options menu.\n" +
                     "  \bF4\b\tDisplay Colour menu.\n" +
                     "  \bF5\b\tDisplay View menu.\n" +
                     "    \bf\b\tFit current view.\n" +
                     "    \bc\b\tCycle surface colour.\n" +
                     "    \bp\b\tToggle param sliders.\n" +
                     "    \br\b\tGenerate random shape.\n" +
                     "    \bt\b\tGenerate more complex shape.\n" +
                     "    \bm\b\tToggle luminosity map.\n" +
                     " \b1-9\b\tChange view.";
      strHelpMouse = "\bMouse Control:\b\n" +
                     "\bLeft\b\t\bMiddle\b\n" +
                     "Drag sliders.\tWheel: Zoom.\n" +
                     "Rotate view.\tPress: Pan.\n" +
                     "\n" +
                     "\t\bRight\b\n" +
                     "\tDrag: Rotate.\n" +
                     "\tShift: Zoom.\n" +
                     "\tCtrl: Pan.\n";
      
      // Help panel.
      panelHelp = new GSimplePanel("\bHelp");
      // The help panel is 300 pixels wide on the right side, sharing the space below the Help
      // button with the display panel. The handler keeps only one of the two open at a time.
      super.addWidget(panelHelp, width - 300 - iEdgeOffset, iEdgeOffset + 32, width - iEdgeOffset, iEdgeOffset + 402);
      labelHelpMain = new GLabel(strHelpMain, DefaultColours.TextNormal, 99, TOP, 32, true);
      labelHelpKeybd = new GLabel(strHelpKeybd, DefaultColours.TextNormal, LEFT, TOP, 28, false);
      labelHelpMouse = new GLabel(strHelpMouse, DefaultColours.TextNormal, LEFT, TOP, 68, false);
      imageHelpMouse = new GImage("mouse.png");
      labelHelpCopy = new GLabel("Dr.J.Doe, 2011 - http://janedoe.example", DefaultColours.TextNormal, LEFT, TOP, 64, false);
      panelHelp.addChild(labelHelpMain, 8, 20, 292, 40);
      panelHelp.addChild(labelHelpKeybd, 8, 152, 146, 190);
      panelHelp.addChild(labelHelpMouse, 160, 152, 292, 190);
      panelHelp.addChild(imageHelpMouse, 160, 212);
      panelHelp.addChild(labelHelpCopy, 8, 355, 292, 375);
      panelHelp.setParent(buttonHelp);
      // The help panel starts hidden and parented to the Help button.
      panelHelp.setVisible(false);
      
      // Use the small text renderer for the help labels.
      labelHelpKeybd.setTextRenderer(pTextSmall);
      labelHelpMouse.setTextRenderer(pTextSmall);
      labelHelpMain.setTextRenderer(pTextSmall);
      labelHelpCopy.setTextRenderer(pTextSmall);
      
      // This is set last, so updateInterfaceItems does nothing until every widget above exists.
      bInterfaceItemsCreated = true;
    }

    /**
     * This method forces the appearance of all buttons, panels (pop-up windows), sliders, and
     * check boxes to be refreshed from the current model state.
     */
    public void updateInterfaceItems() {
      // The method also returns without doing anything if the spheroid is missing.
      if (bInterfaceItemsCreated && (Spheroid != null)) {
        // Toolbar.
        this.buttonSliders.setChecked(this.panelSliders.isVisible());
        this.buttonDisplay.setChecked(this.panelDisplay.isVisible());
        this.buttonHelp.setChecked(this.panelHelp.isVisible());
        this.buttonWidth.setChecked(bFullWidthSliders);
        // The Illuminance mode has no entry in the shading menu, so while the luminosity map is
        // on, the Colour button drops its glyph and shifts its caption. Otherwise the glyph is the
        // menu image at the index of the current colour mode.
        this.buttonLuminosityMap.setChecked((Spheroid.getColorMode() == ajmSpheroid.COLOR_Illuminance));
        if (buttonLuminosityMap.isChecked()) {
          buttonShading.setGlyph(null, LEFT, CENTER, 16, 0);
          buttonShading.setCaptionOffset(25, 0, 0);
        } else {
          buttonShading.setGlyph(menuShading.getItemImage(Spheroid.getColorMode()), LEFT, CENTER, 4, 0);
          buttonShading.setCaptionOffset(0, 0, 0);
        }
        // Slider parameters.
        for (int i = 0; i < iSliderCount; i++) {
          // getParameter returns afParams, which updateAnimation overwrites on the sliders each
          // frame with blended values. This call snaps the sliders back to the target values.
          pSliderList[i].setValue(Spheroid.getParameter(i));
        }
        for (int i = 0; i < iSliderCount; i += 2) {                     // Enable depending on previous fValue.
          // A modifier slider is enabled only when the exponent before it is above 0.1. An
          // exponent of 0 turns its term into pow(x, 0) = 1 whatever the frequency, so the
          // modifier would have no effect. For example, parameter 0 set to 0 disables slider 1.
          this.pSliderList[i+1].enable(pSliderList[i].fValue > 0.1f);
        }
        // Options menu.
        this.menuOptions.setItemChecked(this.iMenuItemOptionsCalc, this.panelSliders.isVisible());
        this.menuOptions.setItemChecked(this.iMenuItemOptionsCmds, Spheroid.isHighResolution());
        this.menuOptions.setItemChecked(this.iMenuItemOptionsCmds + 1, this.bFullWidthSliders);
        // The width is applied again on every refresh, so the panel and slider edges always follow
        // bFullWidthSliders.
        setFullWidthSliders(this.bFullWidthSliders);
        // Display settings.
        toggleDepth.setChecked(Model.DefaultSettings.getDepthSort());
        toggleOpacity.setChecked(Model.DefaultSettings.getBetterOpacity());
        toggleLights.setChecked(Model.DefaultSettings.getUseLights());
        // The intensity is stored as 0-255 and shown as a percentage. The Default preset's direct
        // level of 204 appears as 204 / 2.55, about 80.
        sliderDirect.setValue(Model.DefaultSettings.getLightIntensityDirect()/2.55f);
        // The light level sliders are disabled while lighting is off, and the same pattern follows
        // every other toggle below.
        sliderDirect.setEnabled(toggleLights.isChecked());
        sliderAmbient.setValue(Model.DefaultSettings.getLightIntensityAmbient()/2.55f);
        sliderAmbient.setEnabled(toggleLights.isChecked());
        sliderGlobalTransparency.setValue(Model.DefaultSettings.getGlobalTransparency());
        toggleSilhouette.setChecked(Model.DefaultSettings.getShowSilhouette());
        sliderSilhouetteWeight.setValue(Model.DefaultSettings.getSilhouetteStrokeWeight());
        sliderSilhouetteWeight.setEnabled(toggleSilhouette.isChecked());
        sliderStrokeWeight.setValue(Model.DefaultSettings.getStrokeWeight());
        toggleGndGrid.setChecked(Model.DefaultSettings.getShowGroundGrid());
        sliderGndGrid.setEnabled(toggleGndGrid.isChecked());
        toggleDrafting.setChecked(Model.DefaultSettings.getShowDraftOutline());
        toggleDraftOverlay.setChecked(Model.DefaultSettings.getDraftOutlinesAsOverlay());
        toggleDraftOverlay.setEnabled(toggleDrafting.isChecked());
        // Draft extensions are stored ten times larger than they are shown, so a stored 250
        // appears as 25 and the handler multiplies by 10 on the way back.
        sliderDraftExtensions.setValue(Model.DefaultSettings.getDraftOutlineExtension()/10.0f);
        sliderDraftExtensions.setEnabled(toggleDrafting.isChecked());
        // The opacity slider shows only the alpha channel of the draft outline colour. Changing it
        // rewrites that alpha and keeps the RGB part.
        sliderDraftOpacity.setValue(alpha(Model.DefaultSettings.getDraftOutlineColor()));
        sliderDraftOpacity.setEnabled(toggleDrafting.isChecked());
        
        toggleSketch.setChecked(Model.DefaultSettings.getShowSketchLines());
        // The segment size also uses the factor of ten, while jitter is shown unscaled.
        sliderSegments.setValue(Model.DefaultSettings.getSketchSegmentSize()/10.0f);
        sliderSegments.setEnabled(toggleSketch.isChecked());
        sliderJitter.setValue(Model.DefaultSettings.getSketchLineJitter());
        sliderJitter.setEnabled(toggleSketch.isChecked());
      }
    }
    
    /**
     * This method updates the View button glyph to match the given projection.
     * @param iView The current view projection.
     */
    public void updateViewItems(int iView) {
      // This relies on projection values and View menu indices coinciding, as the VIEW_Persp +
      // index mapping in handleWidgetEvent does too.
      buttonView.setGlyph(menuView.getItemImage(iView), LEFT, CENTER, 4, 0);
    }
    
    /**
     * The method moves the panel's right edge to the window edge or back to Left + 250, and ends
     * each slider 8 pixels short of it. With the panel's left edge at 0, sliders end at x 242 when
     * narrow.
     */
    public void setFullWidthSliders(boolean bFlag) {
      this.bFullWidthSliders = bFlag;
      if (bFullWidthSliders) panelSliders.Right = width;
      else panelSliders.Right = panelSliders.Left + 250;
      for (int i = 0; i < iSliderCount; i++) pSliderList[i].Right = panelSliders.Right - iEdgeOffset - 3;
    }
    
    /**
     * This method forces all the menus for this interface except the one supplied to be closed.
     * @param pWidget The one top level menu you wish to keep open.
     */
    public void closeAllOtherMenus(libGui.GWidget pWidget) {
      // The menu whose button is passed in stays open and every other one is hidden. Passing any
      // other widget, or null, closes all four.
      if (pWidget != this.buttonOptions)   this.menuOptions.hide();
      if (pWidget != this.buttonShading)   this.menuShading.hide();
      if (pWidget != this.buttonExamples)   this.menuExamples.hide();
      if (pWidget != this.buttonView)    this.menuView.hide();
    }
  }


  /**
   * The callback event handling interface, giving the list of methods that are sent to the Processing sketch.
   */
  class MyEventHandler implements libGui.EventHandlerInterface {
    // This method overlays any 3D scene with any user interface drawing elements.
    public void handleDrawOverlay(PGraphics g) {
      // Add code here if you need to draw anything overlaid on the whole screen region.
    }
    
    // The user clicks on a button, menu item, etc.
    public void handleWidgetEvent(libGui.GWidget pWidget, int iEvent) {
      // Branches set this when the model or a setting changed. It triggers one widget refresh and
      // one redraw at the end.
      boolean bChanged = false;
      // Activate/hide panels for any buttons pressed on the main tool bar.
      if (pWidget.equals(gui.buttonHelp)) {                              // Toggle the help screen.
        // Opening or closing help always hides the display panel first, so the two panels never
        // overlap.
        gui.panelDisplay.hide();
        gui.panelHelp.setVisible(!gui.panelHelp.isVisible());
        bChanged = true;
      } else if (pWidget.equals(gui.buttonDisplay)) {                    // Toggle display options.
        gui.panelHelp.hide();
        gui.panelDisplay.setVisible(!gui.panelDisplay.isVisible());
        bChanged = true;
      } else if (pWidget.equals(gui.buttonSliders)) {                    // Toggle parameter sliders.
        // The sliders panel toggles on any event from its button, independently of the other
        // panels.
        gui.panelSliders.setVisible(!gui.panelSliders.isVisible());
        bChanged = true;
      } else if (pWidget.equals(gui.buttonRandomSimple)) {
        // Only click or release events create a new shape, so other events from the same button do
        // not. With a range of 0 to 4, the exponents come out as integers 0 to 3.
        if (libGui.isEventMouseClickOrRelease(iEvent)) {
          gui.Spheroid.randomize(0, 4);
          bChanged = true;
        }
      } else if (pWidget.equals(gui.buttonRandomComplex)) {
        if (libGui.isEventMouseClickOrRelease(iEvent)) {
          // The full range reaches 10, so the truncated exponents run from 0 to 9.
          gui.Spheroid.randomize(0, 10);
          bChanged = true;
        }
      } else if (pWidget.equals(gui.buttonWidth)) {                      // Toggle slider width.
        gui.setFullWidthSliders(!gui.bFullWidthSliders);
        bChanged = true;
      } else if (pWidget.equals(gui.buttonLuminosityMap)) {
        if (libGui.isEventMouseClickOrRelease(iEvent)) {
          // Leaving the luminosity map restores the mode saved when it was entered, and entering
          // it first saves the current mode.
          if (gui.Spheroid.getColorMode() == ajmSpheroid.COLOR_Illuminance) {
            gui.Spheroid.setColorMode(gui.iLastColorMode);
          } else {
            gui.iLastColorMode = gui.Spheroid.getColorMode();
            gui.Spheroid.setColorMode(gui.Spheroid.COLOR_Illuminance);
          }
          // A full regeneration is needed in both directions. The illuminance colouring measures
          // distances on a freshly generated surface, and it replaces the vertices with a sphere,
          // so the real shape must be rebuilt when leaving it.
          gui.Spheroid.setUpdateRequired(true);
          bChanged = true;
        }
      } else if (pWidget.equals(gui.panelHelp) || pWidget.equals(gui.panelDisplay)) {
        // Refresh all the widget states.
        gui.updateInterfaceItems();
      } else if (pWidget.equals(gui.menuOptions)) {
        if (libGui.isEventMouseClickOrRelease(iEvent)) {
          // The case values are menu indices that count separators, as listed where the menu is
          // built.
          switch (gui.menuOptions.getSelectedItem()) {
          case 0:                                // Show sliders panel.
            gui.panelSliders.setVisible(!gui.panelSliders.isVisible());
            bChanged = true;
            break;
          case 2:                                // Generate simple random.
            gui.Spheroid.randomize(0, 4);
            bChanged = true;
            break;
          case 3:                                // Generate complex random.
            gui.Spheroid.randomize(0, 10);
            bChanged = true;
            break;
          case 5:                                // Toggle high resolution model.
            // Changing resolution reallocates the vertex grids and regenerates the surface from
            // the current parameters.
            gui.Spheroid.setHighResolution(!gui.Spheroid.isHighResolution());
            bChanged = true;
            break;
          case 6:                                // Toggle sliders width.
            gui.setFullWidthSliders(!gui.bFullWidthSliders);
            bChanged = true;
            break;
          case 7:                                // Reset to default centre and radius.
            gui.Spheroid.setRadius(750);
            gui.Spheroid.setCentre(0, 0, 0);
            // generateSurface rebuilds vertices, normals and colours and clears the update flag.
            gui.Spheroid.generateSurface();
            bChanged = true;
            break;
          case 9:                                // Save as Image file.
            // Select file name to save image file as.
            String strSaveImage = gui.getFileDialogSelection("Save Image file as...", ".png", true);
            // The chosen path goes straight to saveImageAs. No bChanged is set, so no refresh
            // follows.
            gui.saveImageAs(strSaveImage);
            break;
          case 10:                               // Save as DXF file.
            try {
              // Select file name to save DXF file as.
              String strSaveDXF = gui.getFileDialogSelection("Save DXF file as...", ".dxf", true);
              // Nothing is recorded unless the dialog returned a non-empty path.
              if (strSaveDXF != null && strSaveDXF.length() > 0) {
                // Animation is switched off first. Otherwise the spheroid's draw would return
                // after the blended wireframe and never emit its surface for the DXF recorder.
                gui.Spheroid.setAnimating(false);
                // Processing's raw DXF recorder captures the geometry drawn between beginRaw and
                // endRaw.
                beginRaw("processing.dxf.RawDXF", strSaveDXF);
                pushMatrix();
                translate(0, 0, gui.Model.Scene.pExtents.ptMin.z);
                // Render the scene to the raw DXF recorder.
                gui.Model.render(lib3D.RENDER_ToDXF, lib3D.COLOR_ByFill);
                popMatrix();
                bChanged = true;
                endRaw();
              }
            } catch (Throwable e) { System.out.println("ERROR: " + e.getMessage()); }
            break;
          }
        }
      } else if (pWidget.equals(gui.menuShading)) {
        // The menu takes effect only when the chosen mode differs. If the map is currently
        // Illuminance, the vertices lie on a sphere, so a full regeneration is requested before
        // the new mode is set.
        if (libGui.isEventMouseClickOrRelease(iEvent) && (gui.menuShading.getSelectedItem() != gui.Spheroid.getColorMode())) {
          if (gui.Spheroid.getColorMode() == ajmSpheroid.COLOR_Illuminance) gui.Spheroid.setUpdateRequired(true);
          gui.Spheroid.setColorMode(gui.menuShading.getSelectedItem());
          bChanged = true;
        }
      } else if (pWidget.equals(gui.menuExamples)) {
        if (libGui.isEventMouseClickOrRelease(iEvent)) {
          int iSelected = gui.menuExamples.getSelectedItem();
          // Indices below iMenuItemExamplesDisplay are shapes, and indices from it upward are
          // display presets.
          if (iSelected < gui.iMenuItemExamplesDisplay) {
            switch (gui.menuExamples.getSelectedItem()) {
            case 0:                              // Simple Face.
              // setParams takes four exponent and frequency pairs in slot order. Here the last
              // exponent is 0, so that term is the constant 1 and its frequency of 1 has no
              // effect. Each example animates from the previous shape.
              gui.Spheroid.setParams(1, 1.45f,  2, 2.35f,  3, 1, 0, 1);
              bChanged = true;
              break;
            case 1:                              // Face With Long Nose.
              gui.Spheroid.setParams(3, 1, 1, 2.95f,  3, 1, 0, 1);
              bChanged = true;
              break;
            case 2:                              // Beak With Cheeks.
              gui.Spheroid.setParams(3, 1.2f, 1, 2.75f, 3, 1, 1, 2);
              bChanged = true;
              break;
            case 3:                              // Bird of Paradise
              gui.Spheroid.setParams(3, 1.25f, 1, 5, 3, 1, 0, 1);
              bChanged = true;
              break;
            case 4:                              // Sand crawler.
              // Both middle exponents are 0, so two terms contribute a constant 1 each, and
              // frequencies 0 and 1 there change nothing.
              gui.Spheroid.setParams(1, 2.6f,  0, 0, 1, 1, 2, 3);
              bChanged = true;
              break;
            case 5:                              // Space ship
              gui.Spheroid.setParams(0, 0, 1, 2.29f,  0, 6, 3, 2);
              bChanged = true;
              break;
            case 6:                              // Pine Cone
              gui.Spheroid.setParams(2, 8.5f,  0, 2, 0, 3,2, 3);
              bChanged = true;
              break;
            case 7:                              // GearBox
              gui.Spheroid.setParams(4, 2, 2, 6, 4, 7, 2, 7);
              bChanged = true;
              break;
            }
          } else {
            // The offset from the first preset picks the case. Offsets 0 and 1 share one block, so
            // indices 9 and 10 both land there.
            switch (iSelected - gui.iMenuItemExamplesDisplay) {
            case 0:                              // Slightly transparent display settings.
            case 1:                              // Architectural drafting style display settings.
              gui.Model.DefaultSettings.setDepthSort(false);
              gui.Model.DefaultSettings.setUseLights(true);
              gui.Model.DefaultSettings.setLightIntensityDirect(153);
              gui.Model.DefaultSettings.setLightIntensityAmbient(51);
              gui.Model.DefaultSettings.setGlobalTransparency(0);
              gui.Model.DefaultSettings.setShowSilhouette(true);
              gui.Model.DefaultSettings.setShowDraftOutline(true);
              gui.Model.DefaultSettings.setDraftOutlinesAsOverlay(true);
              // getTransparentColor re-applies an alpha of 20 to the current draft colour.
              gui.Model.DefaultSettings.setDraftOutlineColor(gui.Model.getTransparentColor(gui.Model.DefaultSettings.getDraftOutlineColor(), 20));
              // The stroke weight is 1 - |offset|, which gives 1 for offset 0 and 0 for offset 1.
              gui.Model.DefaultSettings.setStrokeWeight(1 - PApplet.abs(iSelected - gui.iMenuItemExamplesDisplay));
              // Only offset 1 also switches the shape to grey scale.
              if (iSelected != gui.iMenuItemExamplesDisplay) gui.Spheroid.setColorMode(ajmSpheroid.COLOR_GreyScale);
              bChanged = true;
              break;
            case 2:                              // Display settings without grid lines.
              gui.Model.DefaultSettings.setDepthSort(false);
              gui.Model.DefaultSettings.setUseLights(true);
              gui.Model.DefaultSettings.setLightIntensityDirect(127);
              gui.Model.DefaultSettings.setLightIntensityAmbient(25);
              gui.Model.DefaultSettings.setGlobalTransparency(0);
              gui.Model.DefaultSettings.setShowSilhouette(true);
              gui.Model.DefaultSettings.setShowDraftOutline(false);
              gui.Model.DefaultSettings.setDraftOutlinesAsOverlay(true);
              gui.Model.DefaultSettings.setDraftOutlineColor(gui.Model.getTransparentColor(gui.Model.DefaultSettings.getDraftOutlineColor(), 32));
              gui.Model.DefaultSettings.setStrokeWeight(0);
              bChanged = true;
              break;
            case 3:                              // See-through display settings.
              // Depth sorting is switched on only below canvas type 4, the same limit that
              // disables the toggle.
              if (gui.getCanvasType() < 4) gui.Model.DefaultSettings.setDepthSort(true);
              gui.Model.DefaultSettings.setUseLights(true);
              gui.Model.DefaultSettings.setLightIntensityDirect(255);
              gui.Model.DefaultSettings.setLightIntensityAmbient(4);
              // A global transparency of 96 makes drawSurface fill with an alpha of 255 - 96 =
              // 159.
              gui.Model.DefaultSettings.setGlobalTransparency(96);
              gui.Model.DefaultSettings.setShowSilhouette(false);
              gui.Model.DefaultSettings.setShowDraftOutline(false);
              gui.Model.DefaultSettings.setDraftOutlinesAsOverlay(true);
              gui.Model.DefaultSettings.setStrokeWeight(0);
              bChanged = true;
              break;
            case 4:                              // Default display settings.
              gui.Model.DefaultSettings.setDepthSort(false);
              gui.Model.DefaultSettings.setUseLights(true);
              gui.Model.DefaultSettings.setLightIntensityDirect(204);
              gui.Model.DefaultSettings.setLightIntensityAmbient(102);
              gui.Model.DefaultSettings.setGlobalTransparency(0);
              gui.Model.DefaultSettings.setShowSilhouette(true);
              gui.Model.DefaultSettings.setShowDraftOutline(true);
              gui.Model.DefaultSettings.setDraftOutlinesAsOverlay(false);
              // This restores the same draft colour that the myGui constructor sets at start-up.
              gui.Model.DefaultSettings.setDraftOutlineColor(0x20000000);
              gui.Model.DefaultSettings.setStrokeWeight(0);
              bChanged = true;
              break;
            }
          }
        }
      } else if (pWidget.equals(gui.menuView)) {
        if (libGui.isEventMouseClickOrRelease(iEvent)) {
          // Items 0 to 6 share one block, 7 is the separator and has no case, 8 is Looking Down
          // and 9 is Fit View.
          switch (gui.menuView.getSelectedItem()) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
            gui.Model.View.setModified(true);
            // The view constants are assumed to follow VIEW_Persp in menu order. Item 2 gives
            // VIEW_Persp + 2, and updateViewItems maps that value back to item 2's icon.
            int iProjection = lib3D.VIEW_Persp + gui.menuView.getSelectedItem();
            // Perspective resets the stored view angles to (0.5, 1) before animating, so it always
            // returns to the same framing.
            if (iProjection == lib3D.VIEW_Persp) gui.Model.View.setLastStoredAngles(0.5f, 1);
            // The glyph update, the redraw and loop() happen only when animateTo returns true.
            // loop() resumes continuous drawing so the view transition plays out.
            if (gui.Model.View.animateTo(iProjection, 0.25f, 0.75f, 1)) {
              gui.updateViewItems(iProjection);
              bChanged = true;
              gui.loop();
            }
            break;
          case 8:                                // Looking down.
            gui.Model.View.setModified(true);
            // Looking Down sets both stored angles to zero and animates to perspective with zero
            // angles.
            gui.Model.View.setLastStoredAngles(0, 0);
            if (gui.Model.View.animateTo(lib3D.VIEW_Persp, 0, 0, 1)) {
              gui.updateViewItems(lib3D.VIEW_Persp);
              bChanged = true;
              gui.loop();
            }
            break;
          case 9:                                // Fit view.
            // Fit View first sets the model up to fit the view, then animates the current
            // projection without changing it.
            gui.Model.initialiseModelInView();
            if (gui.Model.View.animateTo(gui.Model.View.getProjection(), 1)) gui.loop();
            break;
          }
        }
      } else if (pWidget.equals(gui.toggleDepth)) {
        if (libGui.isEventMouseClickOrRelease(iEvent)) {
          // The toggles auto-toggle, so isChecked already reflects the new state when the event
          // arrives. Only click or release events are copied into the settings.
          gui.Model.DefaultSettings.setDepthSort(gui.toggleDepth.isChecked());
          bChanged = true;
        }
      } else if (pWidget.equals(gui.toggleOpacity)) {
        if (libGui.isEventMouseClickOrRelease(iEvent)) {
          gui.Model.DefaultSettings.setBetterOpacity(gui.toggleOpacity.isChecked());
          bChanged = true;
        }
      } else if (pWidget.equals(gui.toggleLights)) {
        if (libGui.isEventMouseClickOrRelease(iEvent)) {
          gui.Model.DefaultSettings.setUseLights(gui.toggleLights.isChecked());
          bChanged = true;
        }
      } else if (pWidget.equals(gui.sliderDirect)) {
        // The percentage is converted back to 0-255 and truncated. For example, 50% becomes (int)
        // 127.5 = 127.
        gui.Model.DefaultSettings.setLightIntensityDirect((int) (gui.sliderDirect.getValue() * 2.55f));
        bChanged = true;
      } else if (pWidget.equals(gui.sliderAmbient)) {
        gui.Model.DefaultSettings.setLightIntensityAmbient((int) (gui.sliderAmbient.getValue() * 2.55f));
        bChanged = true;
      } else if (pWidget.equals(gui.sliderGlobalTransparency)) {
        // This stores the slider's raw 0-255 value, matching the alpha drawSurface subtracts from
        // 255.
        gui.Model.DefaultSettings.setGlobalTransparency((int) gui.sliderGlobalTransparency.getValue());
        bChanged = true;
      } else if (pWidget.equals(gui.toggleSilhouette)) {
        if (libGui.isEventMouseClickOrRelease(iEvent)) {
          gui.Model.DefaultSettings.setShowSilhouette(gui.toggleSilhouette.isChecked());
          bChanged = true;
        }
      } else if (pWidget.equals(gui.sliderSilhouetteWeight)) {
        // Stroke weights are truncated to whole numbers before they are stored.
        gui.Model.DefaultSettings.setSilhouetteStrokeWeight((int) gui.sliderSilhouetteWeight.getValue());
        bChanged = true;
      } else if (pWidget.equals(gui.sliderStrokeWeight)) {
        gui.Model.DefaultSettings.setStrokeWeight((int) gui.sliderStrokeWeight.getValue());
        bChanged = true;
      } else if (pWidget.equals(gui.toggleGndGrid)) {
        // Unlike the other toggles, this branch reacts to any event from the widget, not only
        // clicks and releases.
        gui.Model.DefaultSettings.setShowGroundGrid(gui.toggleGndGrid.isChecked());
        bChanged = true;
      } else if (pWidget.equals(gui.sliderGndGrid)) {
        // The grid size is the model's point size multiplied by the slider value.
        float fGridSize = gui.Model.DefaultSettings.getPointSize() * gui.sliderGndGrid.getValue();
        gui.Model.DefaultSettings.setGroundGridSize(fGridSize);
        bChanged = true;
      } else if (pWidget.equals(gui.toggleDrafting)) {
        if (libGui.isEventMouseClickOrRelease(iEvent)) {
          gui.Model.DefaultSettings.setShowDraftOutline(gui.toggleDrafting.isChecked());
          bChanged = true;
        }
      } else if (pWidget.equals(gui.toggleDraftOverlay)) {
        if (libGui.isEventMouseClickOrRelease(iEvent)) {
          gui.Model.DefaultSettings.setDraftOutlinesAsOverlay(gui.toggleDraftOverlay.isChecked());
          bChanged = true;
        }
      } else if (pWidget.equals(gui.sliderDraftExtensions)) {
        // This is the inverse of the division by 10 in updateInterfaceItems.
        gui.Model.DefaultSettings.setDraftOutlineExtension(gui.sliderDraftExtensions.getValue() * 10);
        bChanged = true;
      } else if (pWidget.equals(gui.sliderDraftOpacity)) {
        int iColor = gui.Model.DefaultSettings.getDraftOutlineColor();
        // Only the alpha of the existing draft colour is replaced with the slider value, so the
        // RGB part is kept.
        iColor = gui.Model.getTransparentColor(iColor, (int) gui.sliderDraftOpacity.getValue());
        gui.Model.DefaultSettings.setDraftOutlineColor(iColor);
        bChanged = true;
      } else if (pWidget.equals(gui.toggleSketch)) {
        if (libGui.isEventMouseClickOrRelease(iEvent)) {
          gui.Model.DefaultSettings.setShowSketchLines(gui.toggleSketch.isChecked());
          bChanged = true;
        }
      } else if (pWidget.equals(gui.sliderSegments)) {
        // Segment size uses the same factor of ten as draft extensions.
        gui.Model.DefaultSettings.setSketchSegmentSize(gui.sliderSegments.getValue() * 10);
        bChanged = true;
      } else if (pWidget.equals(gui.sliderJitter)) {
        gui.Model.DefaultSettings.setSketchLineJitter(gui.sliderJitter.getValue());
        bChanged = true;
      } else {
        // Any other widget is checked against the parameter sliders. setParameter marks the
        // surface for regeneration without animating, so the shape jumps to the slider value at
        // the next draw.
        for (int i = 0; i < gui.iSliderCount; i++) {
          if (pWidget.equals(gui.pSliderList[i])) {
            gui.Spheroid.setParameter(i, gui.pSliderList[i].fValue);
            bChanged = true;
          }
        }
      }
      // Rebuild anything that's changed.
      if (bChanged) {
        // After any change, the widgets are refreshed first so that they agree with the model, and
        // then a redraw is requested.
        gui.updateInterfaceItems();
        gui.redraw(1);
      }
    }
    
    // A key is pressed. The key code is provided and the modifier state is queried from the gui.
    // Returns true if the key was handled here, otherwise it is passed on to the model view.
    public boolean handleKeyEvent(int key) {
      // With Ctrl held, only Ctrl-F is handled. Any other Ctrl key reaches the final return false
      // without being passed to the view.
      if (gui.isModifierKeyPressed(CONTROL)) {       // Ctrl key.
        switch (key) {
          case 'F':  // Ctrl-F - Fit scene to screen.
            gui.menuView.setSelectedItem(9);
            gui.callbackEventHandler(gui.menuView, MouseEvent.MOUSE_CLICKED);
            return true;
        }
      } else {
        switch (key) {
          case '1':
          case '2':
          case '3':
          case '4':
          case '5':
          case '6':
          case '7':
            // Subtracting '1' maps keys '1' to '7' onto View menu items 0 to 6. A synthesised
            // click then runs the same handler branch as a menu choice.
            gui.menuView.setSelectedItem(key - '1');
            gui.callbackEventHandler(gui.menuView, MouseEvent.MOUSE_CLICKED);
            return true;  // Key handled, suppress further events.
          case '9':  // Looking down.
            // '9' selects item 8, Looking Down. There is no case for '8', whose index would be the
            // separator, so that key falls through to the default branch.
            gui.menuView.setSelectedItem(8);
            gui.callbackEventHandler(gui.menuView, MouseEvent.MOUSE_CLICKED);
            return true;
          case 'F':  // Fit view.
            gui.menuView.setSelectedItem(9);
            gui.callbackEventHandler(gui.menuView, MouseEvent.MOUSE_CLICKED);
            return true;
          case '?':  // Help.
          case 'H':  // Help.
          case KeyEvent.VK_F1:  // Help.
            // Help, like the other shortcuts, sends a MOUSE_CLICKED event for the widget to the
            // handler, so keyboard and mouse share one code path.
            gui.callbackEventHandler(gui.buttonHelp, MouseEvent.MOUSE_CLICKED);
            return true;
          case 'D':  // Display settings.
          case KeyEvent.VK_F2:  // Display settings.
            gui.callbackEventHandler(gui.buttonDisplay, MouseEvent.MOUSE_CLICKED);
            return true;
          case 'C':  // Cycle colour mode.
            // The colour mode advances by one and wraps after Quilting. Mode 3 or the luminosity
            // map's 4 both step to 5 and above, which is past Quilting, so they return to grey
            // scale 0.
            int iColorMode = gui.Spheroid.getColorMode() + 1;
            if (iColorMode > gui.Spheroid.COLOR_Quilting) iColorMode = gui.Spheroid.COLOR_GreyScale;
            gui.menuShading.setSelectedItem(iColorMode);
            if (gui.menuShading.isVisible()) gui.menuShading.setSelectedItem(iColorMode);
            // The synthesised menu click applies the selected mode only when it differs from the
            // current one.
            gui.callbackEventHandler(gui.menuShading, MouseEvent.MOUSE_CLICKED);
            return true;
          case 'O':  // Options menu.
          case KeyEvent.VK_F3:  // Options menu.
            // These keys open a popup menu instead of choosing an item.
            gui.buttonOptions.invokePopupMenu();
            return true;
          case KeyEvent.VK_F4:  // Shading colours.
            gui.buttonShading.invokePopupMenu();
            // After the colour menu opens, the current mode is preselected so the user starts from
            // it.
            if (gui.menuShading.isVisible()) {
              gui.menuShading.setSelectedItem(gui.Spheroid.getColorMode());
            }
            return true;
          case 'E':  // Examples.
          case KeyEvent.VK_F5:  // Examples.
            gui.buttonExamples.invokePopupMenu();
            return true;
          case 'V':  // View menu.
          case KeyEvent.VK_F6:  // View menu.
            gui.buttonView.invokePopupMenu();
            if (gui.menuView.isVisible()) {
              // The current projection is preselected, using the projection value as the menu
              // index.
              gui.menuView.setSelectedItem(gui.Model.View.getProjection());
            }
            return true;
          case 'P':  // Param Sliders.
          case KeyEvent.VK_F7:  // Param Sliders.
            gui.callbackEventHandler(gui.buttonSliders, MouseEvent.MOUSE_CLICKED);
            return true;
          case 'W':  // Sliders width.
            gui.callbackEventHandler(gui.buttonWidth, MouseEvent.MOUSE_CLICKED);
            return true;
          case 'M':  // Luminosity Map.
          case KeyEvent.VK_F10:  // Luminosity Map.
            gui.callbackEventHandler(gui.buttonLuminosityMap, MouseEvent.MOUSE_CLICKED);
            return true;
          case 'R':  // Random.
          case KeyEvent.VK_F8:  // Random.
            gui.callbackEventHandler(gui.buttonRandomSimple, MouseEvent.MOUSE_CLICKED);
            return true;
          case 'T':  // Random more.
          case KeyEvent.VK_F9:  // Random more.
            gui.callbackEventHandler(gui.buttonRandomComplex, MouseEvent.MOUSE_CLICKED);
            return true;
          default:
            // Every unmatched key goes to the model view with its Shift and Ctrl states. It is
            // still reported as unhandled.
            gui.Model.View.handleKeyEvent(key, gui.isModifierKeyPressed(SHIFT), gui.isModifierKeyPressed(CONTROL));
            return false;
        }
      }
      return false;
    }
    
    // The mouse wheel is scrolled. This is passed to the model view together with the Shift and
    // Ctrl modifier states.
    public void handleMouseWheelEvent(int rotations) {
      // The mouse wheel goes straight to the model view with the Shift and Ctrl states, and no
      // widget sees it.
      gui.Model.View.handleMouseWheel(rotations, gui.isModifierKeyPressed(SHIFT), gui.isModifierKeyPressed(CONTROL));
    }

    // The Processing canvas has been resized.
    public void handleResizeEvent(PGraphics g, int width, int height) {
      // Add any code to manage different window sizes here.
    }
  }


  /**
   * A surface generated by summing four powered sine/cosine terms of the spherical angles, drawn
   * as a mesh of quad strips that can be animated between shapes.
   */
  public class ajmSpheroid extends lib3D.Geometry {
    /**
     * The number of vertices along each meridian.
     */
    protected int iResolutionPhi = 72;
    /**
     * The number of vertices around each revolution.
     */
    protected int iResolutionTheta = 72;

    /**
     * Only the 128 setting of setHighResolution passes this threshold, so 72 reports false.
     */
    public boolean isHighResolution() { if (iResolutionPhi > 120) return true; return false; }
    
    public void setHighResolution(boolean bHigh) {
      // The flag makes draw return early while the grids are freed and reallocated at the new
      // size.
      bResizingArrays = true;
      if (bHigh && (this.iResolutionTheta != 128)) {
        // The old grids are cleared using the current resolution before it changes, because
        // freeArrays loops over the current sizes.
        freeArrays();
        iResolutionTheta = iResolutionPhi = 128;
        // Passing false keeps the current parameters, and the new grids are filled by
        // generateSurface.
        initialiseArrays(false);
      } else if (!bHigh && (this.iResolutionTheta != 72)) {
        freeArrays();
        iResolutionTheta = iResolutionPhi = 72;
        initialiseArrays(false);
      }
      bResizingArrays = false;
    }
    
    /**
     * Values 0 to 3 double as indices into the shading menu. COLOR_Illuminance is reached only
     * through the luminosity map button.
     */
    public static final int COLOR_GreyScale   = 0;
    public static final int COLOR_Normal_Deep  = 1;
    public static final int COLOR_Normal_Light  = 2;
    public static final int COLOR_Quilting    = 3;
    public static final int COLOR_Illuminance  = 4;
    
    /**
     * Set this to true when the definition parameters have changed, and false after they have been
     * used for regenerating the surface.
     */
    protected boolean bUpdateRequired = true;
    /**
     * Setting the flag to true makes the next draw call run generateSurface, which clears it
     * again.
     */
    public void setUpdateRequired(boolean bUpdate) {
      this.bUpdateRequired = bUpdate;
    }
    public boolean getUpdateRequired() {
      return this.bUpdateRequired;
    }
    
    /**
     * This flag is used to indicate when the surface is resizing, and prevent vertices being
     * accessed until the new resolution values have been updated.
     */
    protected boolean bResizingArrays = false;
    
    /**
     * This flag is used to indicate when the vertex list is animating
     * between old and new positions, and controls the {@link #updateAnimation()} method.
     */
    protected boolean bAnimating = false;
    /**
     * Clearing the flag makes draw render the surface instead of the blended wireframe. The DXF
     * export depends on this.
     */
    public void setAnimating(boolean bFlag) {
      bAnimating = bFlag;
    }
    public boolean isAnimating() {
      return bAnimating;
    }
    
    /**
     * This value indicates the current point of the animation between an old and new state. When
     * this value is 0, the previous position is shown. Increasing the value will blend the old and
     * new positions until at 1 the new state is reached.
     */
    protected float fAnimationFraction = 1;
    /**
     * Values outside 0 to 1 are ignored, and the old fraction stays.
     */
    public void setAnimationFraction(float fFraction) {
      if ((fFraction >= 0) && (fFraction <= 1)) fAnimationFraction = fFraction;
    }
    public float getAnimationFraction() {
      return fAnimationFraction;
    }
    
    /**
     * The current colour mode and the one requested for the next colour update.
     */
    protected int iColorMode = COLOR_Normal_Deep;
    /**
     * setColorMode only records a request. draw notices the difference from iColorMode and calls
     * generateColors, which copies the request across. getColorMode returns the request, which can
     * be ahead of what is drawn.
     */
    protected int iNewColorMode = COLOR_Normal_Deep;
    
    public void setColorMode(int iMode) {
      this.iNewColorMode = iMode;
    }
    public int getColorMode() {
      return this.iNewColorMode;
    }
    
    /**
     * The radius scaling applied to the evaluated vertex coordinates.
     */
    private float fRadius = 750;

    public float getRadius() {
      return fRadius;
    }
    
    /**
     * Radii below 50 are raised to 50. Note that generateSurface, generateMesh and the illuminance
     * colouring overwrite fRadius with their own scale factor.
     */
    public void setRadius(float fNewRadius) {
      if (fNewRadius < 50) fNewRadius = 50;
      this.fRadius = fNewRadius;
    }
    
    /**
     * The centre of the sphere.
     */
    private PVector ptCentre = null;

    public void setCentre(float x, float y, float z) {
      // The centre is the vertex that addVertex returned, so it is updated in place.
      ptCentre.set(x, y, z);
    }
    
    public void setCentre(PVector pt) {
      ptCentre.set(pt);
    }
    public PVector getCentre() {
      return ptCentre;
    }
    
    /**
     * Array of each harmonic parameter, for easier access.
     */
    protected float[] afParams = new float[8];
    /**
     * Array of old parameter values for blending and animating.
     */
    protected float[] afOldParams = new float[8];
    
    /**
     * Only indices 0 to 7 are valid. getParameter returns 0 for any other index, and setParameter
     * rejects it.
     */
    public boolean validParameter(int iParameter) {
      if ((iParameter >= 0) && (iParameter < 8)) return true;
      return false;
    }
    
    public float getParameter(int iParameter) {
      return (validParameter(iParameter)) ? afParams[iParameter] : 0;
    }
    
    /**
     * Negative values and bad indices are rejected. The update flag is set, and true returned,
     * only when the stored value actually changes, so repeated slider events with the same value
     * do no work.
     */
    public boolean setParameter(int iParameter, float fValue) {
      if ((fValue >= 0) && validParameter(iParameter)) {
        if (afParams[iParameter] != fValue) {
          afParams[iParameter] = fValue;
          bUpdateRequired = true;
          return true;
        }
      }
      return false;
    }
    
    /**
     * This flag is set by default to indicate that the modifier parameters should be truncated to
     * integers.
     */
    protected boolean bOnlyIntegers = true;
    
    /**
     * Switching integer-only mode on truncates the four frequency slots at once. Switching it off
     * leaves them as they are.
     */
    public void setOnlyIntegers(boolean bFlag) {
      this.bOnlyIntegers = bFlag;
      if (bOnlyIntegers) {
        afParams[1] = (int) afParams[1];
        afParams[3] = (int) afParams[3];
        afParams[5] = (int) afParams[5];
        afParams[7] = (int) afParams[7];
      }
    }
    /**
     * Pointer to the model, which gives access to the view and parent
     * canvas.
     */
    private lib3D pModel = null;
    /**
     * Pointer to the canvas.
     */
    private PGraphics pCanvas = null;
    /**
     * This is the 2D grid of mesh vertices, used for outlines and as the animation target.
     */
    protected PVector[][] aaptMesh = null;
    /**
     * This is the 2D grid of vertices on the current surface.
     */
    protected PVector[][] aaptVertex = null;
    /**
     * This is the 2D grid of surface normals at the current position.
     */
    protected PVector[][] aaptNormal = null;
    /**
     * This is the 2D grid of surface colours at the current position.
     */
    protected int[][] aaiColor = null;
    
    public ajmSpheroid(lib3D Model, float fX, float fY, float fZ, float fRadius) {
      // lib3D.Geometry is an inner class of lib3D, so the model must be given as the enclosing
      // instance for the superclass constructor.
      Model.super();
      if (Model == null) throw new NullPointerException("ERROR: ajmSpheroid() cannot have a null model pointer.");
      pModel = Model;
      pCanvas = Model.getGraphicsCanvas();
      // The centre is registered as one of the geometry's vertices and the returned vector is
      // kept.
      ptCentre = addVertex(fX, fY, fZ);
      setRadius(fRadius);
      // This allocates the grids, picks random integer parameters from 0 to 3 and generates the
      // first surface.
      initialiseArrays(true);
    }

    @Override
    public void update(boolean bRecursive) {
      // Update the extents to include all the surface vertices.
      pExtents.reset();
      // The extents are reset before the superclass update. Afterwards every surface vertex is
      // added to them, so the extents cover the whole grid.
      super.update(bRecursive);
      for (int iPhi = 0; iPhi < iResolutionPhi; iPhi++) {
        for (int iTheta = 0; iTheta < iResolutionTheta; iTheta++) {
          pExtents.update(aaptVertex[iTheta][iPhi]);
        }
      }
    }
    
    @Override
    public int intersect(lib3D.HitTestRay3D ray) {
      // Hit testing is not done for this shape, so 0 is returned for every ray.
      return 0;
    }
    
    @Override
    public void getSurfaceNormal(PVector ptResult) {
      ptResult.set(0, 0, 1);
    }
    
    @Override
    public boolean draw(int iDrawCtx, int iImageType) {
      // Nothing is drawn while hidden or while the grids are being reallocated, and false is
      // returned.
      if (!isVisible() || bResizingArrays) return false;
      // Regeneration happens lazily here, so any number of parameter changes between frames cost a
      // single surface rebuild.
      if (getUpdateRequired()) generateSurface();
      // Animate colour updates.
      if (iNewColorMode != iColorMode) generateColors();
      if (bAnimating) {
        int iStrokeWeight = pModel.DefaultSettings.getStrokeWeight();
        // During animation the blended wireframe is drawn in exactly one context per pass. It goes
        // in the Outline pass when the stroke weight is above 0, otherwise in the Surface pass.
        // Passes that use COLOR_None skip it.
        if (((iStrokeWeight > 0) && (iDrawCtx == lib3D.RENDER_Outline)) || ((iStrokeWeight < 1) && (iDrawCtx == lib3D.RENDER_Surface))) {
          if (iImageType != lib3D.COLOR_None) drawOutline();
        }
        return true;
      }
      // Renders the surface, outline or draft lines, in the requested context.
      switch (iDrawCtx) {
        // The DXF export draws the plain surface. Any other context draws nothing but still
        // reports true.
        case lib3D.RENDER_Surface:
        case lib3D.RENDER_OpaqueOnly:
          // Opaque-only passes draw the coloured surface just like normal surface passes.
          drawSurface(iImageType);
          break;
        case lib3D.RENDER_ToDXF:
          drawSurface(lib3D.COLOR_None);
          break;
        case lib3D.RENDER_DraftLines:
          drawDraftOutline();
          break;
        case lib3D.RENDER_Outline:
        case lib3D.RENDER_Silhouette:
          drawOutline();
          break;
        default:
          break;
      }
      return true;
    }
    
    /**
     * The method is called once per frame from the sketch's draw. The fraction is tested before it
     * is increased, so the final call regenerates the surface and stops looping only after a frame
     * at fraction 1 has been shown.
     */
    public boolean updateAnimation() {
      float fBlend;
      if (bAnimating) {
        if (fAnimationFraction > 0.9999f) {
          bAnimating = false;
          fAnimationFraction = 1;
          generateSurface();
          gui.noLoop();
        } else {
           // Each frame before the last requests another redraw to keep the animation running.
           gui.redraw(2);
        }
        // Steps of 0.05 take the fraction from 0 to 1 in about twenty calls. Any small overshoot
        // is capped at 1.
        fAnimationFraction += 0.05f;
        if (fAnimationFraction > 1.001f) fAnimationFraction = 1;
        // The blend follows an eased curve, (1 + sin(-pi/2 + f pi)) / 2. It is 0 at f = 0, about
        // 0.146 at f = 0.25, 0.5 at f = 0.5 and 1 at f = 1.
        if (fAnimationFraction >= 1) fBlend = 1;
        else fBlend = (1 + sin((-HALF_PI) + (fAnimationFraction * PI))) / 2;
        for (int i = 0; i < 8; i++) {
          // The parameter sliders follow the same eased blend, so they slide between the old and
          // new values in step with the shape.
          gui.pSliderList[i].setValue(((1 - fBlend) * afOldParams[i]) + (fBlend * afParams[i]));
        }
      }
      return bAnimating;
    }

    /**
     * Only the inner entries are set to null, using the current resolution. The grids themselves
     * are replaced by initialiseArrays.
     */
    private void freeArrays() {
      if (aaptVertex != null) {
        for (int i = 0; i < iResolutionTheta; i++) {
          aaiColor[i] = null;
          for (int j = 0; j < iResolutionPhi; j++) {
            aaptVertex[i][j] = null;
            aaptNormal[i][j] = null;
            aaptMesh[i][j] = null;
          }
        }
      }
    }
    
    /**
     * Each grid is indexed as [theta column][phi row], and every entry gets its own PVector so
     * later set calls never share objects.
     */
    private void initialiseArrays(boolean bRandom) {
      aaptMesh = new PVector[iResolutionTheta][iResolutionPhi];
      aaptVertex = new PVector[iResolutionTheta][iResolutionPhi];
      aaptNormal = new PVector[iResolutionTheta][iResolutionPhi];
      aaiColor = new int[iResolutionTheta][iResolutionPhi];
      for (int i = 0; i < iResolutionTheta; i++) {
        for (int j = 0; j < iResolutionPhi; j++) {
          aaptVertex[i][j] = new PVector();
          aaptNormal[i][j] = new PVector();
          aaptMesh[i][j] = new PVector();
        }
      }
      if (bRandom) {
        float r = 4;
        // (int) random(0, 4) gives whole numbers 0 to 3 for every slot, exponents and frequencies
        // alike.
        afParams[0] = (int) random(0, r);
        afParams[1] = (int) random(0, r);
        afParams[2] = (int) random(0, r);
        afParams[3] = (int) random(0, r);
        afParams[4] = (int) random(0, r);
        afParams[5] = (int) random(0, r);
        afParams[6] = (int) random(0, r);
        afParams[7] = (int) random(0, r);
      }
      // The surface is built immediately, so the grids always hold a valid shape once construction
      // ends.
      generateSurface();

    }
    
    /**
     * Sets all eight parameters to random values within the given range and starts animating
     * towards the new shape.
     *
     * @param start The minimum random value.
     * @param end The maximum random value.
     */
    public void randomize(float start, float end) {
      // The seed mixes the current hour, minute, second and the millisecond counter, so repeated
      // clicks produce different shapes.
      randomSeed(PApplet.hour() * 10 + PApplet.minute() * 25 + PApplet.second() * millis());
      // The previous values are kept so that updateAnimation can blend the sliders from them.
      for (int i = 0; i < 8; i++) afOldParams[i] = afParams[i];
      if (start < 0) start = 0;
      // Exponent slots are truncated at once. Frequency slots keep their fractions unless
      // bOnlyIntegers is set, in which case they are truncated below. A draw of 2.7 becomes 2.
      afParams[0] = (int) random(start, end);
      afParams[1] = random(start, end);
      afParams[2] = (int) random(start, end);
      afParams[3] = random(start, end);
      afParams[4] = (int) random(start, end);
      afParams[5] = random(start, end);
      afParams[6] = (int) random(start, end);
      afParams[7] = random(start, end);
      if (bOnlyIntegers) {
        afParams[1] = (int) afParams[1];
        afParams[3] = (int) afParams[3];
        afParams[5] = (int) afParams[5];
        afParams[7] = (int) afParams[7];
      }
      // In Illuminance mode the vertices lie on a sphere, so there is nothing to blend from. The
      // surface is simply regenerated at the next draw.
      if (iColorMode == COLOR_Illuminance) setUpdateRequired(true);
      else {
        // Otherwise only the mesh grid receives the new shape while the vertex grid keeps the old
        // one. Setting the fraction to 0 and the flag to true starts the wireframe blend between
        // them.
        generateMesh();
        fAnimationFraction = 0;
        bAnimating = true;
      }
    }
    
    /**
     * Sets all eight parameters and starts animating towards the new shape.
     */
    public void setParams(float p1, float p2, float p3, float p4, float p5, float p6, float p7, float p8) {
      // Exponent slots are truncated, but frequency slots keep their fractions even when
      // bOnlyIntegers is set. For example, Simple Face keeps 1.45.
      for (int i = 0; i < 8; i++) afOldParams[i] = afParams[i];
      // Negative values are raised to 0 before they are stored.
      if (p1 < 0) p1 = 0;  afParams[0] = (int) p1;
      if (p2 < 0) p2 = 0;  afParams[1] = p2;
      if (p3 < 0) p3 = 0;  afParams[2] = (int) p3;
      if (p4 < 0) p4 = 0;  afParams[3] = p4;
      if (p5 < 0) p5 = 0;  afParams[4] = (int) p5;
      if (p6 < 0) p6 = 0;  afParams[5] = p6;
      if (p7 < 0) p7 = 0;  afParams[6] = (int) p7;
      if (p8 < 0) p8 = 0;  afParams[7] = p8;
      // The branch here is the same as in randomize: Illuminance regenerates directly, and any
      // other mode animates from the old shape.
      if (iColorMode == COLOR_Illuminance) setUpdateRequired(true);
      else {
        generateMesh();
        fAnimationFraction = 0;
        bAnimating = true;
      }
    }
    
    /**
     * The normal is the normalised cross product (P2 - P1) x (P3 - P1). With P1 at the origin, P2
     * at (1, 0, 0) and P3 at (0, 1, 0), the result is (0, 0, 1). It follows the right-hand order
     * of the two edges.
     */
    protected PVector calcNormal(PVector P1, PVector P2, PVector P3) {
      PVector R = new PVector();
      PVector U = new PVector();
      PVector V = new PVector();
      U.x = P2.x - P1.x;  U.y = P2.y - P1.y;  U.z = P2.z - P1.z;
      V.x = P3.x - P1.x;  V.y = P3.y - P1.y;  V.z = P3.z - P1.z;
      R.x = U.y * V.z - U.z * V.y;
      R.y = U.z * V.x - U.x * V.z;
      R.z = U.x * V.y - U.y * V.x;
      R.normalize();
      return R;
    }
    
    /**
     * The radius sums four terms, each a sine or cosine of a frequency times one angle, raised to
     * an integer exponent. The first two terms use the second argument and the last two the first.
     * If all eight parameters are 0, each term is pow(x, 0) = 1, giving a sphere of radius 4.
     */
    protected PVector eval(float fPhi, float fTheta) {
      float fR = 0;
      fR += PApplet.pow(PApplet.sin(afParams[1] * fTheta), (int) afParams[0]);
      fR += PApplet.pow(PApplet.cos(afParams[3] * fTheta), (int) afParams[2]);
      fR += PApplet.pow(PApplet.sin(afParams[5] * fPhi),   (int) afParams[4]);
      fR += PApplet.pow(PApplet.cos(afParams[7] * fPhi),   (int) afParams[6]);
      PVector pt = new PVector();
      pt.x = fR * PApplet.sin(fTheta) * PApplet.cos(fPhi);
      pt.y = fR * PApplet.cos(fTheta);
      pt.z = fR * PApplet.sin(fTheta) * PApplet.sin(fPhi);
      // The result is a point in spherical coordinates: the second argument is the polar angle
      // from the y axis and the first the angle around it. It is then scaled by fRadius.
      pt.mult(fRadius);
      return pt;
    }
    
    protected PVector spherical(float fPhi, float fTheta) {
      PVector pt = new PVector();
      // The sphere radius is at least twice fRadius, and larger if the extents report a bigger
      // maximum radius.
      float fR = PApplet.max(pExtents.getMaxRadius(), 2 * fRadius);
      pt.x = fR * PApplet.sin(fTheta) * PApplet.cos(fPhi);
      pt.y = fR * PApplet.cos(fTheta);
      pt.z = fR * PApplet.sin(fTheta) * PApplet.sin(fPhi);
      return pt;
    }

    public void generateSurface() {
      // Dividing by resolution - 1 makes the last sample land exactly on 2 pi around and on pi
      // from pole to pole. With 72 samples the steps are 2 pi / 71 and pi / 71.
      float fThetaStep = TWO_PI / (iResolutionTheta - 1);
      float fPhiStep = PI / (iResolutionPhi - 1);
      // The tenth-of-a-step offsets give two nearby surface points for the finite-difference
      // normal.
      float fThetaFudge = fThetaStep / 10;
      float fPhiFudge = fPhiStep / 10;
      
      bUpdateRequired = false;
      // The surface is evaluated at scale 100, but fRadius is recomputed below as 4000 over the
      // maximum radius. The final size therefore does not depend on this starting value, as long
      // as the extents scale with the points.
      fRadius = 100;
      pExtents.reset();
      for (int iRev = 0; iRev < iResolutionPhi; iRev++) {
        float fPhi = iRev * fPhiStep;
        for (int i = 0; i < iResolutionTheta; i++) {
          float fTheta = i * fThetaStep;
          // Column i sweeps 0 to 2 pi and goes in as the first argument of eval. Row iRev sweeps 0
          // to pi and goes in as the second.
          aaptVertex[i][iRev].set(eval(fTheta, fPhi));
          // The normal uses the point itself and two points a tenth of a step further along each
          // direction. It is computed at raw scale, because the uniform scaling and translation
          // below leave normal directions unchanged.
          aaptNormal[i][iRev] = calcNormal(aaptVertex[i][iRev], eval(fTheta + fThetaFudge, fPhi), eval(fTheta, fPhi + fPhiFudge));
          pExtents.update(aaptVertex[i][iRev]);
        }
      }
      float fScaleRadius = pExtents.getMaxRadius();
      if (fScaleRadius < 1) fScaleRadius = 1;
      // All shapes are brought to a common size. If the extents report a maximum radius of 400,
      // fRadius becomes 10 and the shape grows tenfold. Values below 1 are raised to 1 to keep the
      // scale finite.
      fRadius = 4000 / fScaleRadius;
      // Offset that moves the scaled shape's centre to the origin.
      PVector ptFudge = new PVector(-((pExtents.ptMax.x + pExtents.ptMin.x)/2) * fRadius, -((pExtents.ptMax.y + pExtents.ptMin.y)/2) * fRadius, -((pExtents.ptMax.z + pExtents.ptMin.z)/2) * fRadius);
      // For canvas types 4 and above, the mesh used for outlines is an exact copy of the scaled
      // and centred surface.
      if ((gui != null) && (gui.getCanvasType() >= 4)) {
        for (int iRev = 0; iRev < iResolutionPhi; iRev++) {
          float fPhi = iRev * fPhiStep;
          for (int i = 0; i < iResolutionTheta; i++) {
            aaptVertex[i][iRev].mult(fRadius);
            aaptVertex[i][iRev].add(ptFudge);
            aaptMesh[i][iRev].set(aaptVertex[i][iRev]);
          }
        }
      } else {
        for (int iRev = 0; iRev < iResolutionPhi; iRev++) {
          float fPhi = iRev * fPhiStep;
          for (int i = 0; i < iResolutionTheta; i++) {
            aaptVertex[i][iRev].mult(fRadius);
            aaptVertex[i][iRev].add(ptFudge);
            aaptMesh[i][iRev].set(aaptVertex[i][iRev]);
            // On other canvas types, each mesh point is pushed 15 units out along its normal, so
            // the outlines drawn from the mesh sit slightly off the surface.
            aaptMesh[i][iRev].add(PVector.mult(aaptNormal[i][iRev], 15));
          }
        }
      }
      // Colours are rebuilt from the new normals, and the requested colour mode is applied at the
      // same time.
      generateColors();
    }
    
    /**
     * Only the mesh grid is rewritten, with the same scaling and centring as generateSurface. The
     * vertex grid keeps the previous shape as the starting point of the animation, and normals and
     * colours stay unchanged until generateSurface runs at the end.
     */
    public void generateMesh() {
      float fThetaStep = TWO_PI / (iResolutionTheta - 1);
      float fPhiStep = PI / (iResolutionPhi - 1);
      // Find maximum fRadius.
      fRadius = 100;
      pExtents.reset();
      for (int iRev = 0; iRev < iResolutionPhi; iRev++) {
        float fPhi = iRev * fPhiStep;
        for (int i = 0; i < iResolutionTheta; i++) {
          float fTheta = i * fThetaStep;
          aaptMesh[i][iRev].set(eval(fTheta, fPhi));
          pExtents.update(aaptMesh[i][iRev]);
        }
      }
      float fScaleRadius = pExtents.getMaxRadius();
      if (fScaleRadius < 1) fScaleRadius = 1;
      fRadius = 4000 / fScaleRadius;
      // Offset that moves the scaled shape's centre to the origin.
      PVector ptFudge = new PVector(-((pExtents.ptMax.x + pExtents.ptMin.x)/2) * fRadius, -((pExtents.ptMax.y + pExtents.ptMin.y)/2) * fRadius, -((pExtents.ptMax.z + pExtents.ptMin.z)/2) * fRadius);
      for (int iRev = 0; iRev < iResolutionPhi; iRev++) {
        for (int i = 0; i < iResolutionTheta; i++) {
          aaptMesh[i][iRev].mult(fRadius);
          aaptMesh[i][iRev].add(ptFudge);
        }
      }
    }
    
    /**
     * The requested mode is applied first, so draw stops calling this method once the two modes
     * match.
     */
    public void generateColors() {
      iColorMode = iNewColorMode;
      switch (iColorMode) {
      case COLOR_GreyScale:
        for (int iRev = 0; iRev < iResolutionPhi; iRev++) {
          for (int i = 0; i < iResolutionTheta; i++) {
            // Grey scale gives every vertex the same grey value, and all shading comes from the
            // lighting.
            aaiColor[i][iRev] = color(160);
          }
        }
        break;
      case COLOR_Normal_Light:
        for (int iRev = 0; iRev < iResolutionPhi; iRev++) {
          for (int i = 0; i < iResolutionTheta; i++) {
            PVector pN = aaptNormal[i][iRev];
            // Each normal component is mapped around mid-grey. A normal of (0, 0, 1) gives the
            // colour (128, 128, 224).
            aaiColor[i][iRev] = color(128 + (pN.x * 96), 128 + (pN.y * 96), 128 + (pN.z * 96));
          }
        }
        break;
      // default is placed before the Quilting case, but Java still matches Quilting and
      // Illuminance by their labels. Only Deep and any mode not listed land here, and the break
      // keeps this code from running into the Quilting case.
      default:                                   // COLOR_Normal_Deep and any other mode.
        for (int iRev = 0; iRev < iResolutionPhi; iRev++) {
          for (int i = 0; i < iResolutionTheta; i++) {
            PVector pN = aaptNormal[i][iRev];
            // Each component is (0.1 + n) * 255 with a floor of 16. A component of -1 gives
            // -229.5, which is raised to 16, so faces pointing away still keep a dark tint.
            aaiColor[i][iRev] = color(max(16, (0.1f + pN.x) * 255), max(16, (0.1f + pN.y) * 255), max(16, (0.1f + pN.z) * 255));
          }
        }
        break;
      case COLOR_Quilting:
        // Rows are coloured in pairs: even rows by the size of the normal's z and odd rows by its
        // y. With 72 or 128 rows, the steps of 2 cover every row.
        for (int iRev = 0; iRev < iResolutionPhi - 1; iRev += 2) {
          for (int i = 0; i < iResolutionTheta; i++) {
            PVector pN = aaptNormal[i][iRev];
            aaiColor[i][iRev] = color(128 + (abs(pN.z) * 96));
            PVector pNext = aaptNormal[i][iRev + 1];
            aaiColor[i][iRev + 1] = color(128 + (pNext.y * 48));
          }
        }
        break;
      case COLOR_Illuminance:
        float fR, fMaxDist = 0, fThetaStep, fPhiStep;
        fThetaStep = TWO_PI / (iResolutionTheta - 1);
        fPhiStep = PI / (iResolutionPhi - 1);
        for (int iRev = 0; iRev < iResolutionPhi; iRev++) {
          for (int i = 0; i < iResolutionTheta; i++) {
            // The first pass finds the largest distance of any vertex from the world origin. It is
            // at least 1, so the division below is never by zero.
            if ((fR = pModel.ptWorldOrigin.dist(aaptVertex[i][iRev])) > fMaxDist) fMaxDist = fR;
          }
        }
        if (fMaxDist < 1) fMaxDist = 1;
        // Setting fRadius to 2000 makes spherical use a radius of at least 4000 for the map.
        fRadius = 2000;
        for (int iRev = 0; iRev < iResolutionPhi; iRev++) {
          float fPhi = iRev * fPhiStep;
          for (int i = 0; i < iResolutionTheta; i++) {
            float fTheta = i * fThetaStep;
            float fI = pModel.ptWorldOrigin.dist(aaptVertex[i][iRev]);
            // The brightness is the distance as a share of the largest one. A vertex at half the
            // maximum distance gets grey 127.5.
            aaiColor[i][iRev] = color((fI / fMaxDist) * 255);
            // Re-set actual vertex onto a sphere.
            aaptVertex[i][iRev].set(spherical(fTheta, fPhi));
            aaptMesh[i][iRev].set(aaptVertex[i][iRev]);
            aaptNormal[i][iRev].set(0, 0, 0);
            // Normals are zeroed, and the outline mesh is pushed 0.4% outward so that it sits just
            // above the sphere.
            aaptMesh[i][iRev].mult(1.004f);
          }
        }
        break;
      }
    }
    
    @Override
    public void drawOutline() {
      // The style is saved and restored around the outline, so the fill and stroke changes here do
      // not leak into later drawing.
      pCanvas.pushStyle();
      pCanvas.noFill();
      if (bAnimating) {
        float fBlend;
        pCanvas.strokeWeight(1);
        pCanvas.stroke(0xff666666);
        if (fAnimationFraction >= 1) fBlend = 1;
        else fBlend = (1 + sin((-HALF_PI) + (fAnimationFraction * PI))) / 2;
        PVector ptA = new PVector();
        // The loop draws one quad strip for each pair of adjacent rows, stepping along the
        // columns.
        for (int iRev = 0; iRev < iResolutionPhi - 1; iRev++) {
          pCanvas.beginShape(QUAD_STRIP);
          for (int i = 0; i < iResolutionTheta; i++) {
            // Each point is blended linearly from the old shape in the vertex grid to the new
            // shape in the mesh grid, with the same eased factor as updateAnimation.
            ptA.set(((1 - fBlend) * aaptVertex[i][iRev].x) + (fBlend * aaptMesh[i][iRev].x), ((1 - fBlend) * aaptVertex[i][iRev].y) + (fBlend * aaptMesh[i][iRev].y), ((1 - fBlend) * aaptVertex[i][iRev].z) + (fBlend * aaptMesh[i][iRev].z));
            pCanvas.vertex(ptA.x, ptA.y, ptA.z);
            ptA.set(((1 - fBlend) * aaptVertex[i][iRev + 1].x) + (fBlend * aaptMesh[i][iRev + 1].x), ((1 - fBlend) * aaptVertex[i][iRev + 1].y) + (fBlend * aaptMesh[i][iRev + 1].y), ((1 - fBlend) * aaptVertex[i][iRev + 1].z) + (fBlend * aaptMesh[i][iRev + 1].z));
            pCanvas.vertex(ptA.x, ptA.y, ptA.z);
          }
          pCanvas.endShape();
        }
      } else {
        // When not animating, the outline follows the mesh grid in black.
        pCanvas.stroke(0xff000000);
        for (int iRev = 0; iRev < iResolutionPhi - 1; iRev++) {
          pCanvas.beginShape(QUAD_STRIP);
          for (int i = 0; i < iResolutionTheta; i++) {
            PVector ptA = aaptMesh[i][iRev];
            pCanvas.vertex(ptA.x, ptA.y, ptA.z);
            PVector ptB = aaptMesh[i][iRev + 1];
            pCanvas.vertex(ptB.x, ptB.y, ptB.z);
          }
          pCanvas.endShape();
        }
      }
      pCanvas.popStyle();
    }

    @Override
    public void drawDraftOutline() {
      // Draft lines use the same strips as the outline but set no style, so they are drawn with
      // whatever stroke the model's render pass has set.
      for (int iRev = 0; iRev < iResolutionPhi - 1; iRev++) {
        pCanvas.beginShape(QUAD_STRIP);
        for (int i = 0; i < iResolutionTheta; i++) {
          PVector ptA = aaptMesh[i][iRev];
          pCanvas.vertex(ptA.x, ptA.y, ptA.z);
          PVector ptB = aaptMesh[i][iRev + 1];
          pCanvas.vertex(ptB.x, ptB.y, ptB.z);
        }
        pCanvas.endShape();
      }
    }
    
    public void drawSurface(int iContext) {
      // The COLOR_None context, used for DXF export, emits bare geometry from the vertex grid with
      // a zero normal and no fills.
      if (iContext == lib3D.COLOR_None) {
        // DXF export: only the plain surface geometry, without fills or normals.
        for (int iRev = 0; iRev < iResolutionPhi - 1; iRev++) {
          pCanvas.beginShape(QUAD_STRIP);
          pCanvas.normal(0, 0, 0);
          for (int i = 0; i < iResolutionTheta; i++) {
            PVector ptA = aaptVertex[i][iRev];
            pCanvas.vertex(ptA.x, ptA.y, ptA.z);
            PVector ptB = aaptVertex[i][iRev + 1];
            pCanvas.vertex(ptB.x, ptB.y, ptB.z);
          }
          pCanvas.endShape();
        }
        return;
      }
      int iAlpha = 255 - pModel.DefaultSettings.getGlobalTransparency();
      // With a global transparency above 247 the alpha falls below 8, and the surface is skipped
      // entirely.
      if (iAlpha < 8) return;
      pCanvas.pushStyle();
      // Quilting works out its fills directly from the normals, using the same formulas as
      // generateColors.
      if (iColorMode == COLOR_Quilting) {
        for (int iRev = 0; iRev < iResolutionPhi - 1; iRev++) {
          pCanvas.beginShape(QUAD_STRIP);
          for (int i = 0; i < iResolutionTheta; i++) {
            PVector pN = aaptNormal[i][iRev];
            PVector pV = aaptVertex[i][iRev];
            pCanvas.fill(128 + (abs(pN.z) * 96), iAlpha);
            pCanvas.normal(pN.x, pN.y, pN.z);
            pCanvas.vertex(pV.x, pV.y, pV.z);
            PVector pNn = aaptNormal[i][iRev + 1];
            PVector pVn = aaptVertex[i][iRev + 1];
            pCanvas.fill(128 + (pNn.y * 48), iAlpha);
            pCanvas.normal(pNn.x, pNn.y, pNn.z);
            pCanvas.vertex(pVn.x, pVn.y, pVn.z);
          }
          pCanvas.endShape();
        }
      } else {
        for (int iRev = 0; iRev < iResolutionPhi - 1; iRev++) {
          pCanvas.beginShape(QUAD_STRIP);
          for (int i = 0; i < iResolutionTheta; i++) {
            PVector pN = aaptNormal[i][iRev];
            PVector pV = aaptVertex[i][iRev];
            // The other modes take each vertex's precomputed colour, with the global alpha applied
            // to it.
            pCanvas.fill(aaiColor[i][iRev], iAlpha);
            pCanvas.normal(pN.x, pN.y, pN.z);
            pCanvas.vertex(pV.x, pV.y, pV.z);
            PVector pNn = aaptNormal[i][iRev + 1];
            PVector pVn = aaptVertex[i][iRev + 1];
            pCanvas.fill(aaiColor[i][iRev + 1], iAlpha);
            pCanvas.normal(pNn.x, pNn.y, pNn.z);
            pCanvas.vertex(pVn.x, pVn.y, pVn.z);
          }
          pCanvas.endShape();
        }
      }
      pCanvas.popStyle();
    }
  }
  
  /**
   * The main method, which starts the sketch with a white background.
   *
   * @param args The command line arguments.
   */
  static public void main(String args[]) {
    // Processing is started with this sketch class and a white background.
    PApplet.main(new String[] { "--bgcolor=#FFFFFF", "SphericalHarmonics" });
  }
}
