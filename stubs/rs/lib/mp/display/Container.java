// Stand-in for the display engine's container: a display object holding named children in
// drawing order.
package rs.lib.mp.display;

import java.util.ArrayList;
import java.util.List;

import yo.lib.mp.gl.stage.TexturesRepoHolder;

public class Container extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() { return children; }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    /** Index 0 is drawn first, beneath the others. */
    public void addChildAt(DisplayObject child, int index) {
        if (child.parent != null) child.parent.removeChild(child);
        children.add(index, child);
        child.parent = this;
        child.setStage(getStage());
    }

    public void removeChild(DisplayObject child) {
        if (!children.remove(child)) return;
        child.parent = null;
        child.setStage(null);
    }

    public DisplayObject getChildByName(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.name)) return child;
        }
        return null;
    }

    @Override
    protected void setStage(TexturesRepoHolder stage) {
        super.setStage(stage);
        for (DisplayObject child : new ArrayList<>(children)) child.setStage(stage);
    }

    /** The topmost child gets the event first. */
    @Override
    public void handleMotion(MotionEvent e) {
        for (int i = children.size() - 1; i >= 0 && !e.consumed; i--) children.get(i).handleMotion(e);
        super.handleMotion(e);
    }

    @Override
    protected void doDispose() {
        for (DisplayObject child : new ArrayList<>(children)) child.dispose();
    }
}
