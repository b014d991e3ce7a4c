package signing;

/**
 * The step of the signing flow the page viewer is at: the annotation state's mode (1 fields placed,
 * 2 and 3 the sign document's own menu, 4 pointing), which the create-sign screen sets back on
 * its way out; it outlives the viewer, so a re-created viewer resumes the same step.
 */
public class SignStage {
    private static final SignStage INSTANCE = new SignStage();

    public static SignStage getInstance() {
        return INSTANCE;
    }

    public int getStage() {
        return app.annotation.AnnotationState.getInstance().getMode();
    }

    public void setStage(int stage) {
        app.annotation.AnnotationState.getInstance().setMode(stage);
    }
}
