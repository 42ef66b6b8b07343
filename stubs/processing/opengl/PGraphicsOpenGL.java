/*
 * Stand-in for Processing 1.x's OpenGL renderer, which no registry serves here; it is not a
 * renderer. It extends the P3D software renderer, so size(w, h, OPENGL) loads it by name, and has
 * only the members SuperTri uses. Its gl answers glEnableClientState, the vertex, colour and normal
 * pointer calls (tightly packed float buffers) and glDrawArrays(GL_TRIANGLES, ...), which it draws
 * with beginShape(TRIANGLES), vertex() and endShape(); no other GL call is handled.
 */
package processing.opengl;

import java.lang.reflect.InvocationHandler;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.media.opengl.GL;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;
import processing.core.PGraphics3D;

/**
 * GL calls only record state, enabled arrays in one set and pointer arguments by method name, and
 * glDrawArrays reads both back, so enabling and pointing must come before each draw.
 */
public class PGraphicsOpenGL extends PGraphics3D {

  private final Set<Object> enabledArrays = new HashSet<Object>();
  private final Map<String, Object[]> pointers = new HashMap<String, Object[]>();
  public GL gl = makeGL();

  public GL beginGL() {
    return gl;
  }

  public void endGL() {
  }

  private GL makeGL() {
    InvocationHandler handler = (proxy, method, args) -> {
      String name = method.getName();
      if (name.equals("glEnableClientState")) {
        // An array stays enabled from then on, since glDisableClientState falls to the no-op
        // branch, whereas OpenGL would turn it off.
        enabledArrays.add(args[0]);
      } else if (name.endsWith("Pointer")) {
        pointers.put(name, args);
      } else if (name.equals("glDrawArrays")) {
        drawArrays((Integer) args[0], (Integer) args[1], (Integer) args[2]);
      }
      return null;
    };
    try {
      return (GL) new ByteBuddy().subclass(Object.class).implement(GL.class)
          .method(ElementMatchers.isDeclaredBy(GL.class))
          .intercept(InvocationHandlerAdapter.of(handler).withoutMethodCache())
          .make().load(GL.class.getClassLoader()).getLoaded()
          .getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  private FloatBuffer array(int state, String pointer) {
    Object[] args = pointers.get(pointer);
    return enabledArrays.contains(state) && args != null ? (FloatBuffer) args[args.length - 1] : null;
  }

  private void drawArrays(int mode, int first, int count) {
    FloatBuffer vertices = array(GL.GL_VERTEX_ARRAY, "glVertexPointer");
    FloatBuffer colours = array(GL.GL_COLOR_ARRAY, "glColorPointer");
    FloatBuffer normals = array(GL.GL_NORMAL_ARRAY, "glNormalPointer");
    if (mode != GL.GL_TRIANGLES || vertices == null) return;
    int vertexSize = (Integer) pointers.get("glVertexPointer")[0];
    int colourSize = colours == null ? 0 : (Integer) pointers.get("glColorPointer")[0];
    pushStyle();
    noStroke();
    colorMode(RGB, 1);
    beginShape(TRIANGLES);
    for (int i = first; i < first + count; i++) {
      if (colours != null) {
        int c = i * colourSize;
        fill(colours.get(c), colours.get(c + 1), colours.get(c + 2), colourSize == 4 ? colours.get(c + 3) : 1);
      }
      if (normals != null) normal(normals.get(i * 3), normals.get(i * 3 + 1), normals.get(i * 3 + 2));
      int v = i * vertexSize;
      vertex(vertices.get(v), vertices.get(v + 1), vertexSize > 2 ? vertices.get(v + 2) : 0);
    }
    endShape();
    popStyle();
  }
}
