// Stand-in for the landscape engine's landscape: its lifecycle init -> attach -> after-attach ->
// preload, context and play changes, dispose, with the hooks a landscape overrides. Without a
// view of its own it shows a plain one.
package yo.lib.gl.stage.landscape;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import landscape.context.LandscapeContext;
import rs.lib.Projector;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.gl.render.Renderer;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import yo.lib.gl.stage.LandscapeHost;

public class Landscape {
    public LandscapeInfo info;
    private LandscapeContext context;
    private LandscapeView view;
    private Projector projector;
    private final LandscapePart landPart = new LandscapePart();
    private float width, height;
    private boolean play, inited, attached;
    private final Function1<DeltaEvent, Unit> contextListener = e -> {
        doLandscapeContextChange();
        return Unit.INSTANCE;
    };

    public LandscapeContext getContext() { return context; }
    public Renderer getRenderer() { return context.getRenderer(); }
    public LandscapeView getView() { return view; }
    public void setView(LandscapeView view) { this.view = view; }
    public LandscapePart getLandPart() { return landPart; }
    public Projector getProjector() { return projector; }
    public void setProjector(Projector projector) { this.projector = projector; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public boolean isPlay() { return play; }

    public void setPlay(boolean play) {
        if (this.play == play) return;
        this.play = play;
        doPlayChange(play);
    }

    public void init() {
        if (inited) return;
        inited = true;
        doInit();
        if (view == null) view = new LandscapeView(this);
    }

    /** Shows the landscape in [host] at the host's size. */
    public void attach(LandscapeHost host) {
        init();
        attached = true;
        context = host.getContext();
        width = host.getWidth();
        height = host.getHeight();
        view.addChild(landPart.getContainer());
        host.addChild(view);
        layout();
        context.onChange.add(contextListener);
        doAttach();
        landPart.attach(this);
        doAfterAttach();
        doLandscapeContextChange();
    }

    /** A started task that loads what the landscape needs before it shows. */
    public Task preload() {
        CompositeTask task = new CompositeTask();
        doContributePreloadTask(task);
        task.start();
        return task;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        if (attached) layout();
    }

    public void layout() {
        view.setSize(width, height);
    }

    public void dispose() {
        if (attached) {
            context.onChange.remove(contextListener);
            if (view.getParent() != null) view.getParent().removeChild(view);
        }
        doDispose();
    }

    protected void doInit() {
    }

    protected void doAttach() {
    }

    protected void doAfterAttach() {
    }

    protected void doContributePreloadTask(CompositeTask parent) {
    }

    protected void doLandscapeContextChange() {
    }

    protected void doPlayChange(boolean play) {
    }

    protected void doDispose() {
        landPart.dispose();
        if (view != null) view.dispose();
    }
}
