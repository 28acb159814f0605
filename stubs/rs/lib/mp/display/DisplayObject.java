// Stand-in for the display engine's display object (which draws with GL): it keeps its name,
// position, size, scale, rotation, visibility, colour transform and place in the tree, and draws
// nothing.
package rs.lib.mp.display;

import yo.lib.mp.gl.stage.TexturesRepoHolder;

public class DisplayObject {
    public String name;
    Container parent;
    private TexturesRepoHolder stage;
    private float x, y, width, height, rotation, scale = 1;
    private boolean visible = true, interactive, disposed;
    private Rectangle clipRect, hitArea;
    private float[] colorTransform;

    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public void setSize(float width, float height) { this.width = width; this.height = height; }
    public float getRotation() { return rotation; }
    public void setRotation(float radians) { rotation = radians; }
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setInteractive(boolean interactive) { this.interactive = interactive; }
    public Rectangle getClipRect() { return clipRect; }
    public void setClipRect(Rectangle r) { clipRect = r; }
    public Rectangle getHitArea() { return hitArea; }
    public void setHitArea(Rectangle r) { hitArea = r; }
    public Container getParent() { return parent; }
    public TexturesRepoHolder getStage() { return stage; }
    public boolean isDisposed() { return disposed; }

    /** Colour multipliers r, g, b, a, made on the first request. */
    public float[] requestColorTransform() {
        if (colorTransform == null) colorTransform = new float[] {1, 1, 1, 1};
        return colorTransform;
    }

    /** The renderer reads the kept transform on its next frame. */
    public void applyColorTransform() {
    }

    /** Maps [p] from this object's space to the stage's, through each parent's scale, rotation and position. */
    public Point localToGlobal(Point p, Point out) {
        float px = p.x, py = p.y;
        for (DisplayObject o = this; o != null; o = o.parent) {
            float c = (float) Math.cos(o.rotation), s = (float) Math.sin(o.rotation);
            float nx = (px * c - py * s) * o.scale + o.x;
            py = (px * s + py * c) * o.scale + o.y;
            px = nx;
        }
        out.x = px;
        out.y = py;
        return out;
    }

    /** Gives [e] to this object when it is interactive and its hit area holds the point. */
    public void handleMotion(MotionEvent e) {
        if (!interactive || hitArea == null || e.consumed) return;
        Point o = localToGlobal(new Point(0, 0), new Point(0, 0));
        float lx = e.getX() - o.x, ly = e.getY() - o.y;
        if (lx >= hitArea.x && lx < hitArea.x + hitArea.width && ly >= hitArea.y && ly < hitArea.y + hitArea.height) {
            doMotion(e);
        }
    }

    protected void setStage(TexturesRepoHolder stage) {
        if (this.stage == stage) return;
        if (this.stage != null) doStageRemoved();
        this.stage = stage;
        if (stage != null) doStageAdded();
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        doDispose();
    }

    protected void doMotion(MotionEvent e) {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    protected void doDispose() {
    }
}
