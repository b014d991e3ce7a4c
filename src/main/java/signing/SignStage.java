package signing;

/**
 * The step of the signing flow the page viewer is at; it outlives the viewer, so a re-created
 * viewer resumes the same step.
 */
public class SignStage {
    private static final SignStage INSTANCE = new SignStage();
    private int stage;

    public static SignStage getInstance() {
        return INSTANCE;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }
}
