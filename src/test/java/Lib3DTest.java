import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

/**
 * lib3D's calls as the program uses them, on a model built the way the sketch builds its own:
 * new lib3D(applet, canvas), with plain geometries and facets in its Scene.
 */
public class Lib3DTest {
  PApplet pApplet;
  PGraphics pCanvas;
  lib3D Model;

  @Before
  public void buildModel() {
    pApplet = new PApplet();
    pCanvas = pApplet.createGraphics(400, 300, PApplet.P3D);
    pApplet.g = pCanvas; // the model draws on its applet's own canvas, as in the sketch
    Model = new lib3D(pApplet, pCanvas);
  }

  /**
   * A square facet of the given half size at height z, centred on x, y.
   */
  lib3D.Geometry addSquare(float x, float y, float z, float fHalf) {
    lib3D.Geometry pGeometry = Model.Scene.addChildAsGeometry();
    int iFirst = pGeometry.getVertexCount();
    pGeometry.addVertex(x - fHalf, y - fHalf, z);
    pGeometry.addVertex(x + fHalf, y - fHalf, z);
    pGeometry.addVertex(x + fHalf, y + fHalf, z);
    pGeometry.addVertex(x - fHalf, y + fHalf, z);
    pGeometry.addFacet(20, iFirst, iFirst + 1, iFirst + 2, iFirst + 3);
    pGeometry.update(true);
    return pGeometry;
  }

  int drawnPixels() {
    pCanvas.beginDraw();
    pCanvas.background(255);
    Model.draw();
    pCanvas.endDraw();
    pCanvas.loadPixels();
    int iCount = 0;
    for (int iPixel : pCanvas.pixels) if ((iPixel & 0xffffff) != 0xffffff) iCount++;
    return iCount;
  }

  static void assertVector(float x, float y, float z, PVector pt) {
    assertEquals(x, pt.x, 0.001f);
    assertEquals(y, pt.y, 0.001f);
    assertEquals(z, pt.z, 0.001f);
  }

  @Test
  public void pickSelectReturnsTheHitsOnGeometriesAndFacetsNearestFirst() {
    lib3D.Geometry pLow = addSquare(0, 0, 0, 100);
    lib3D.Geometry pHigh = addSquare(0, 0, 50, 300);
    Model.initialiseModelInView();
    drawnPixels();
    assertEquals(2, Model.Selection.pickSelect(200, 150));
    lib3D.HitTestResult3D pNear = Model.Selection.getHitResult(0), pFar = Model.Selection.getHitResult(1);
    assertSame(pHigh, pNear.pHitGeometry);
    assertSame(pHigh.getFacet(0), pNear.pHitFacet);
    assertEquals(50, pNear.ptHitPos.z, 0.01f);
    assertSame(pLow, pFar.pHitGeometry);
    assertSame(pLow.getFacet(0), pFar.pHitFacet);
    assertTrue(pNear.fDistance < pFar.fDistance);
    assertEquals(pNear.fDistance, Model.Selection.ptStartPos.dist(pNear.ptHitPos), 0.01f);
    // A geometry that is not selectable is passed over, and the empty corner hits nothing.
    pHigh.setSelectable(false);
    assertEquals(1, Model.Selection.pickSelect(200, 150));
    assertSame(pLow, Model.Selection.getHitResult(0).pHitGeometry);
    assertEquals(0, Model.Selection.pickSelect(2, 2));
    // In the plan view the pick ray runs straight down the z axis.
    Model.View.initialise(2, 0, 0, 1);
    drawnPixels();
    assertEquals(1, Model.Selection.pickSelect((int) Model.View.ptOriginScreenCoords.x, (int) Model.View.ptOriginScreenCoords.y));
  }

  @Test
  public void facetsBoxesAndLinesWeighEveryVertexEndAndFace() {
    // A quad whose fourth vertex is off the plane of the first three is not planar.
    lib3D.Geometry pQuad = Model.Scene.addChildAsGeometry();
    pQuad.addVertex(0, 0, 0);
    pQuad.addVertex(10, 0, 0);
    pQuad.addVertex(10, 10, 0);
    pQuad.addVertex(0, 10, 5);
    pQuad.addFacet(16, 0, 1, 2, 3);
    pQuad.update(true);
    assertFalse(pQuad.getFacet(0).isPlanar());
    // Only a color with some alpha missing is transparent, once the canvas has its color mode.
    drawnPixels();
    pQuad.setColor(0xffaaaaaa);
    assertFalse(pQuad.isTransparent());
    pQuad.setColor(0x80aaaaaa);
    assertTrue(pQuad.isTransparent());
    // A point beside a short segment is as far as its perpendicular.
    assertEquals(100, Model.distanceToLine3D(new PVector(5, 100, 0), new PVector(0, 0, 0), new PVector(10, 0, 0)), 0.001f);
    // A line passes through a box when it crosses both its floor and its roof inside it.
    lib3D.BoundingBox3D pBox = Model.new BoundingBox3D();
    pBox.update(0, 0, 0);
    pBox.update(10, 10, 5);
    assertTrue(pBox.passesThrough(new PVector(5, 5, -10), new PVector(5, 5, 30), 1));
    assertFalse(pBox.passesThrough(new PVector(4, 5, -10), new PVector(24, 5, 30), 1));
    // Constraining shifts an extent inside the box and keeps its size, from either side.
    PVector ptMin = new PVector(-10, 2, 1), ptMax = new PVector(0, 4, 3);
    pBox.constrain(ptMin, ptMax, 0);
    assertVector(0, 2, 1, ptMin);
    assertVector(10, 4, 3, ptMax);
    ptMin.set(8, 2, 1);
    ptMax.set(14, 4, 3);
    pBox.constrain(ptMin, ptMax, 0);
    assertVector(4, 2, 1, ptMin);
    assertVector(10, 4, 3, ptMax);
  }

  @Test
  public void movingTheSceneMovesItsGeometriesAndTheExtentsFollow() {
    lib3D.Geometry pSquare = addSquare(50, 60, 5, 10);
    Model.Scene.updateChildren(false);
    Model.TransformScene(Model.new Transform3D(lib3D.XFORM_Move, 1, 2, 3));
    assertVector(41, 52, 8, pSquare.getVertex(0));
    assertVector(41, 52, 8, Model.Scene.pExtents.ptMin);
    assertVector(61, 72, 8, Model.Scene.pExtents.ptMax);
    // Centring moves x and y only.
    Model.centreModelInView();
    assertVector(-10, -10, 8, Model.Scene.pExtents.ptMin);
    assertVector(10, 10, 8, Model.Scene.pExtents.ptMax);
    pSquare.transform(Model.new Transform3D(lib3D.XFORM_Scale, 2, 2, 2));
    assertVector(-20, -20, 16, pSquare.getBoundingBox().ptMin);
    pSquare.moveBy(5, 0, 0);
    assertVector(-15, -20, 16, pSquare.getBoundingBox().ptMin);
    pSquare.moveObject(0, 5, 0);
    assertVector(-15, -15, 16, pSquare.getBoundingBox().ptMin);
    assertVector(25, 25, 16, pSquare.getBoundingBox().ptMax);
    pSquare.rescale(new PVector(0, 0, 0), new PVector(100, 50, 1));
    assertVector(0, 0, 0, pSquare.getBoundingBox().ptMin);
    assertVector(100, 50, 0, pSquare.getBoundingBox().ptMax);
    assertVector(100, 50, 0, pSquare.getVertex(2));
    // Moving one facet moves only its own vertices.
    pSquare.addVertex(200, 0, 0);
    pSquare.addVertex(210, 0, 0);
    pSquare.addVertex(210, 10, 0);
    lib3D.Facet pSecond = pSquare.addFacet(20, 4, 5, 6);
    pSquare.moveFacet(pSecond, 0, 0, 7);
    assertVector(200, 0, 7, pSquare.getVertex(4));
    assertVector(100, 50, 0, pSquare.getVertex(2));
    assertEquals(7, pSquare.getBoundingBox().ptMax.z, 0.001f);
    Model.Scene.updateChildren(false);
    assertVector(210, 50, 7, Model.Scene.pExtents.ptMax);
  }

  @Test
  public void theIdMapFindsElementsByIdAndByType() {
    lib3D.Geometry pSquare = addSquare(0, 0, 0, 10);
    Model.addIdToMap("wall-01", pSquare);
    Model.addIdToMap("note", "text");
    assertSame(pSquare, Model.getById("wall-01"));
    assertSame(pSquare, Model.getById("wall-01", "lib3D$Geometry"));
    assertNull(Model.getById("wall-01", "lib3D$Facet"));
    assertEquals("text", Model.getById("note", "java.lang.String"));
    assertNull(Model.getById("missing"));
    // An Id used again replaces the element, and initialise() forgets them all.
    Model.addIdToMap("note", "other");
    assertEquals("other", Model.getById("note"));
    Model.initialise();
    assertNull(Model.getById("wall-01"));
  }

  @Test
  public void eventHandlersAreCalledUntilRemoved() {
    final ArrayList<String> pCalls = new ArrayList<String>();
    lib3D.EventHandlerInterface pHandler = new lib3D.EventHandlerInterface() {
      public void handleInitialiseToView(lib3D canvas) { pCalls.add("init"); }
      public void handleBeginDraw(lib3D canvas, PGraphics g) { pCalls.add("begin"); }
      public void handleRender(lib3D canvas, PGraphics g, int iDrawable, int iRender) { pCalls.add("render " + iDrawable); }
      public void handleEndDraw(lib3D canvas, PGraphics g) { pCalls.add("end"); }
    };
    addSquare(0, 0, 0, 10);
    assertTrue(Model.addEventHandler(pHandler));
    assertFalse(Model.addEventHandler(pHandler));
    Model.initialiseModelInView();
    assertEquals("[init]", pCalls.toString());
    pCalls.clear();
    Model.DefaultSettings.setStrokeWeight(1);
    Model.DefaultSettings.setShowSilhouette(false);
    drawnPixels();
    assertEquals("begin", pCalls.get(0));
    assertTrue(pCalls.contains("render 2"));
    assertTrue(pCalls.contains("render 0"));
    assertTrue(pCalls.contains("render 1"));
    assertEquals("end", pCalls.get(pCalls.size() - 1));
    pCalls.clear();
    assertTrue(Model.removeEventHandler(pHandler));
    assertFalse(Model.removeEventHandler(pHandler));
    Model.initialiseModelInView();
    drawnPixels();
    assertTrue(pCalls.isEmpty());
  }

  @Test
  public void aSceneOfFacetsIsDrawnWithEachKindOfLine() {
    addSquare(0, 0, 0, 100);
    addSquare(40, 40, 60, 30);
    Model.initialiseModelInView();
    Model.DefaultSettings.setShowSilhouette(false).setShowDraftOutline(false).setShowGroundGrid(false).setStrokeWeight(0);
    int iSurfaces = drawnPixels();
    assertTrue(iSurfaces > 1000);
    int[] aiSurfaces = pCanvas.pixels.clone();
    Model.DefaultSettings.setStrokeWeight(2).setOutlineColor(0xffff0000);
    drawnPixels();
    int iOutline = countDiffering(aiSurfaces);
    assertTrue(iOutline > 100);
    Model.DefaultSettings.setShowSketchLines(true);
    drawnPixels();
    assertTrue(countDiffering(aiSurfaces) != iOutline);
    Model.DefaultSettings.setShowSketchLines(false).setStrokeWeight(0).setShowDraftOutline(true).setDraftOutlineColor(0xff0000ff);
    drawnPixels();
    assertTrue(countDiffering(aiSurfaces) > 100);
    Model.DefaultSettings.setShowDraftOutline(false).setShowSilhouette(true).setSilhouetteStrokeWeight(8);
    drawnPixels();
    assertTrue(countDiffering(aiSurfaces) > 100);
    Model.DefaultSettings.setShowSilhouette(false).setShowGroundGrid(true);
    drawnPixels();
    assertTrue(countDiffering(aiSurfaces) > 100);
  }

  int countDiffering(int[] aiOther) {
    int iCount = 0;
    for (int i = 0; i < aiOther.length; i++) if (pCanvas.pixels[i] != aiOther[i]) iCount++;
    return iCount;
  }
}
