/*
 * Holds one process-wide set of annotation settings and shapes, reached through getInstance from
 * an eagerly created instance whose constructor is private. Most members are plain getters and
 * setters over shared mutable fields. A few setters also write a second field: setPenColor changes
 * the fill colour, and setStrokeWidth changes the font size. resetDefaults depends on those side
 * effects for its order. The flag map and shape list stay null until clearCollections creates
 * them. Before that call, setFlag is ignored and addShape throws.
 */
package app.annotation;

import android.content.res.Resources;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.annotation.element.SvgElement;
import app.meet3.Variables;
import app.model.SignatureElement;
import app.model.SignatureRequest;

public class AnnotationState {
    /**
     * Seven opaque ARGB colours; resetDefaults picks entries 3, 2 and 6 for pen, fill and
     * highlight.
     */
    public final static int[] PALETTE = new int[]{
            0xFF202020,0xFF333366,0xFFFF0000,
            0xFF0066DE,0xFFFF9900,0xFF00CC00,0xFFFFFF00
    };
    /**
     * Created when the class loads, so every caller of getInstance shares this one object and its
     * fields.
     */
    private static AnnotationState instance = new AnnotationState();
    private boolean enabled;
    private SignatureRequest currentShape;
    private ToolType tool;
    private int penColor;
    private int strokeWidth;
    private float scale;
    private boolean hidden;
    private int mode;
    private boolean locked;
    private boolean editable;
    private float rotation;
    private String note;
    private int textSize;
    private int highlightColor;
    private Resources resources;
    private String placeholder;
    private SignatureRequest selectedShape;
    private RectF bounds;
    private int fillColor;
    private boolean filled;
    private int maxLines;
    private List<Variables> items;
    private String name;
    private String label;
    private String fontName;
    private String title;
    private String subtitle;
    private String tagId;
    private String alignment;
    /**
     * Starts at 1, unlike scale, which keeps the float default of 0 until setScale runs.
     */
    private float zoom = 1;
    /**
     * Null until clearCollections runs; getFlag treats a null map or a missing key as false.
     */
    private Map<String, Boolean> flags;
    private SvgElement renderer;
    private String caption;
    private String tooltip;
    private int fontSize;
    private String hint;
    private String hyperlink;
    private String font;
    private String language;
    /**
     * Null until clearCollections runs; addShape keeps it free of entries equal to one another.
     */
    private List<SignatureRequest> shapes;
    private float density;
    private String dataPath;
    private boolean anonymous;
    private boolean signeesSortable;
    private app.model.UserProfile signer;

    /**
     * resetDefaults sets tool and hidden again right after, so only locked and mode take their
     * start values from here alone.
     */
    private AnnotationState() {
        hidden = false;
        locked = false;
        mode = 0;
        tool = ToolType.None;
        resetDefaults();
    }

    /**
     * Returns false when the map does not exist yet or lacks the key. Values only enter through
     * setFlag as primitive booleans, so unboxing a found value never meets null.
     */
    public boolean getFlag(String name) {
        if (flags != null && flags.containsKey(name)) {
            return flags.get(name);
        } else {
            return false;
        }

    }

    /**
     * Order matters because of setter side effects. setStrokeWidth(4) sets fontSize to 4, and
     * setFontSize(9) then overwrites it with 9. setPenColor(PALETTE[3]) sets fill to entry 3, and
     * setFillColor(PALETTE[2]) then changes it to entry 2. Swapping either pair would leave font
     * size 4 or fill entry 3. The flag map and shape list are left as they are.
     */
    public void resetDefaults() {
        setStrokeWidth(4);
        setTool(ToolType.None);
        setPenColor(PALETTE[3]);
        setFillColor(PALETTE[2]);
        setFontSize(9);
        setFontName("SANS_SERIF");
        setTextSize(19);
        setHighlightColor(PALETTE[6]);
        hidden = false;
        enabled = false;
    }

    /**
     * Creates the flag map and shape list on the first call and empties the same objects on later
     * calls.
     */
    public void clearCollections() {
        if (flags == null)
            flags = new HashMap<>();
        else
            flags.clear();

        if (shapes == null)
            shapes = new ArrayList<>();
        else
            shapes.clear();
    }

    /**
     * Also sets the fill colour to the same value, replacing any fill chosen earlier; call
     * setFillColor afterwards to keep a different fill.
     */
    public void setPenColor(int color) {
        setFillColor(color);
        this.penColor = color;
    }

    /**
     * Silently dropped while the map is null, that is, before clearCollections has run.
     */
    public void setFlag(String key, boolean val) {
        if (flags != null)
            flags.put(key, val);
    }

    /**
     * Skips a shape the list already contains by equals. The list must first be created by
     * clearCollections, or this throws NullPointerException.
     */
    public void addShape(SignatureRequest shape) {
        if (!shapes.contains(shape))
            shapes.add(shape);
    }

    /**
     * Also copies the width into fontSize; call setFontSize afterwards to keep a separate font
     * size.
     */
    public void setStrokeWidth(int width) {
        setFontSize(width);
        this.strokeWidth = width;
    }

    /**
     * Builds a SignatureElement from the name and the first shape's identifier and asks it for its
     * signee. It then returns the stored shape equal to that signee, so the caller gets the list's
     * own object. Returns null when the list is null or empty, or when no stored shape matches.
     */
    public SignatureRequest findShape(String name) {
        if (shapes != null && shapes.size() > 0) {
            SignatureElement signRef = new SignatureElement();
            signRef.setName(name);
            signRef.setReference(shapes.get(0).getIdentifier());
            SignatureRequest bsd = signRef.getSignee();

            if (shapes.contains(bsd)) {
                return shapes.get(shapes.indexOf(bsd));
            }
        }

        return null;
    }

    public static AnnotationState getInstance() {
        return instance;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isFilled() {
        return filled;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Whether the signees may be put in order: a workflow whose steps do not run in parallel.
     */
    public void setName(boolean signeesSortable) {
        // This boolean overload writes signeesSortable and leaves name unchanged; the String
        // overload is the one that sets name.
        this.signeesSortable = signeesSortable;
    }

    public boolean isSigneesSortable() {
        return signeesSortable;
    }

    /** The user signing the binder's document on this device. */
    public void setSigner(app.model.UserProfile signer) {
        this.signer = signer;
    }

    public app.model.UserProfile getSigner() {
        return signer;
    }

    public void setCurrentShape(SignatureRequest currentShape) {
        this.currentShape = currentShape;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setRenderer(SvgElement renderer) {
        this.renderer = renderer;
    }

    public void setSelectedShape(SignatureRequest selectedShape) {
        this.selectedShape = selectedShape;
    }

    public void setTool(ToolType tool) {
        this.tool = tool;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public String getName() {
        return name;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public SignatureRequest getCurrentShape() {
        return currentShape;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getLabel() {
        return label;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getCaption() {
        return caption;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** The display density the signature fields are drawn at. */
    public void setDensity(float density) {
        this.density = density;
    }

    /** The folder the signature images are read from. */
    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    /** Whether the current signing is anonymous. */
    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public SvgElement getRenderer() {
        return renderer;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public SignatureRequest getSelectedShape() {
        return selectedShape;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getRotation() {
        return rotation;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public RectF getBounds() {
        return bounds;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public void setHyperlink(String hyperlink) {
        this.hyperlink = hyperlink;
    }

    public String getFont() {
        return font;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public String getTagId() {
        return tagId;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public String getNote() {
        return note;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public float getScale() {
        return scale;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getHint() {
        return hint;
    }

    public void setItems(List<Variables> items) {
        this.items = items;
    }

    public String getHyperlink() {
        return hyperlink;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Resources getResources() {
        return resources;
    }

    public float getZoom() {
        return zoom;
    }

    public int getMode() {
        return mode;
    }

    public List<Variables> getItems() {
        return items;
    }

    public String getTooltip() {
        return tooltip;
    }
}
