/*
 * Checks SuperTri by rendering into a 100 by 100 offscreen graphics set as the applet's g, then
 * reading pixel colours at chosen spots. A model uses whatever g holds when it is constructed, so
 * model() swaps g first. draw() wraps one frame around any number of models and returns its
 * pixels.
 */
package com.cydero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import processing.core.PApplet;

public class SuperTriTest {

  private final PApplet applet = new PApplet();

  private SuperTri model(String renderer) {
    applet.g = applet.createGraphics(100, 100, renderer);
    return new SuperTri(applet);
  }

  private int[] draw(boolean lit, SuperTri... models) {
    applet.g.beginDraw();
    applet.g.background(0);
    if (lit) applet.g.directionalLight(255, 255, 255, -1, 0, 0);
    for (SuperTri model : models) model.draw();
    applet.g.endDraw();
    applet.g.loadPixels();
    // Cloned so a returned frame stays fixed while the same graphics draws further frames.
    return applet.g.pixels.clone();
  }

  private static int rgb(int[] pixels, int x, int y) {
    // Rows are 100 pixels wide, so (10, 90) reads index 9010; the mask drops alpha so tests
    // compare plain RGB.
    return pixels[y * 100 + x] & 0xffffff;
  }

  @Test
  public void refusesASketchThatIsNotOpenGL() {
    try {
      model(PApplet.P3D);
      // AssertionError is not a RuntimeException, so it escapes the catch and fails the test when
      // no refusal comes.
      throw new AssertionError("not refused");
    } catch (RuntimeException e) {
      assertEquals("This library requires OpenGL", e.getMessage());
    }
  }

  @Test
  public void drawsEachKindOfPointInItsColourAndPlace() {
    SuperTri model = model(PApplet.OPENGL);
    int[] ids = {
      model.addPointWithColour(0, 0, 0, 1, 0, 0, 1), model.addPointWithColour(50, 0, 0, 1, 0, 0, 1),
      model.addPointWithColour(0, 50, 0, 1, 0, 0, 1),
      model.addPointPlain(100, 0, 0), model.addPointPlain(100, 50, 0), model.addPointPlain(50, 0, 0),
      model.addPoint(0, 100, 0, 0, 0, 1, 0, 0, 1, 1), model.addPoint(0, 50, 0, 0, 0, 1, 0, 0, 1, 1),
      model.addPoint(50, 100, 0, 0, 0, 1, 0, 0, 1, 1),
      model.addPointWithNormal(100, 100, 0, 0, 0, 1), model.addPointWithNormal(50, 100, 0, 0, 0, 1),
      model.addPointWithNormal(100, 50, 0, 0, 0, 1)};
    for (int i = 0; i < ids.length; i++) assertEquals(i, ids[i]);
    for (int i = 0; i < ids.length; i += 3) model.addTri(ids[i], ids[i + 1], ids[i + 2]);

    int[] pixels = draw(false, model);
    assertEquals(0xff0000, rgb(pixels, 10, 10));
    assertEquals(0xffffff, rgb(pixels, 90, 10));
    assertEquals(0x0000ff, rgb(pixels, 10, 90));
    assertEquals(0xffffff, rgb(pixels, 90, 90));
    // (40, 40) lies past the long edge of every corner tri, so it keeps the black background.
    assertEquals(0x000000, rgb(pixels, 40, 40));
  }

  @Test
  public void normalsShadeTheModelUnderALight() {
    SuperTri model = model(PApplet.OPENGL);
    model.addTri(model.addPointWithNormal(0, 0, 0, 1, 0, 0), model.addPointWithNormal(50, 0, 0, 1, 0, 0),
        model.addPointWithNormal(0, 50, 0, 1, 0, 0));
    model.addTri(model.addPointWithNormal(100, 0, 0, 0, 0, 1), model.addPointWithNormal(100, 50, 0, 0, 0, 1),
        model.addPointWithNormal(50, 0, 0, 0, 0, 1));

    int[] pixels = draw(true, model);
    // The light points toward negative x, so the tri with normal (1, 0, 0) faces it and the one
    // with (0, 0, 1) is edge-on; the lit blue channel must win by over 128.
    assertTrue((rgb(pixels, 10, 10) & 0xff) > (rgb(pixels, 90, 10) & 0xff) + 128);
  }

  @Test
  public void growsPastTheFirstPointsAndTris() {
    SuperTri model = model(PApplet.OPENGL);
    for (int i = 0; i < 10000; i++) model.addPointPlain(-10, -10, 0);
    // The filler points sit at (-10, -10), off the view, and these tris use indices up to 9998, so
    // only the green tri at 10000 to 10002 can cover (10, 10).
    for (int i = 0; i < 3333; i++) model.addTri(i * 3, i * 3 + 1, i * 3 + 2);
    model.addTri(model.addPointWithColour(0, 0, 0, 0, 1, 0, 1), model.addPointWithColour(50, 0, 0, 0, 1, 0, 1),
        model.addPointWithColour(0, 50, 0, 0, 1, 0, 1));

    assertEquals(0x00ff00, rgb(draw(false, model), 10, 10));
  }

  @Test
  public void keepsDrawingAndShowsATriAddedAfterADraw() {
    SuperTri model = model(PApplet.OPENGL);
    model.addTri(model.addPointPlain(0, 0, 0), model.addPointPlain(50, 0, 0), model.addPointPlain(0, 50, 0));
    int[] later = {model.addPointPlain(100, 100, 0), model.addPointPlain(50, 100, 0), model.addPointPlain(100, 50, 0)};
    // The first frame is dropped; the second shows that drawing again keeps the output, and that
    // points with no tri draw nothing.
    draw(false, model);
    int[] pixels = draw(false, model);
    assertEquals(0xffffff, rgb(pixels, 10, 10));
    assertEquals(0x000000, rgb(pixels, 90, 90));

    model.addTri(later[0], later[1], later[2]);
    pixels = draw(false, model);
    assertEquals(0xffffff, rgb(pixels, 10, 10));
    assertEquals(0xffffff, rgb(pixels, 90, 90));
  }

  @Test
  public void drawsTwoModelsInTheSameFrame() {
    SuperTri first = model(PApplet.OPENGL);
    first.addTri(first.addPointPlain(0, 0, 0), first.addPointPlain(50, 0, 0), first.addPointPlain(0, 50, 0));
    // Built without a new g, so both models share one renderer and are drawn in the same frame.
    SuperTri second = new SuperTri(applet);
    second.addTri(second.addPointWithColour(100, 100, 0, 1, 0, 0, 1), second.addPointWithColour(50, 100, 0, 1, 0, 0, 1),
        second.addPointWithColour(100, 50, 0, 1, 0, 0, 1));
    draw(false, first, second);
    int[] pixels = draw(false, first, second);
    assertEquals(0xffffff, rgb(pixels, 10, 10));
    assertEquals(0xff0000, rgb(pixels, 90, 90));
  }
}
