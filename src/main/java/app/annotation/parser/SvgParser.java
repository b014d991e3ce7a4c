/*
 * Wraps the markup in an svg root, after stripping any leading XML declaration and doctype, and
 * walks it with a pull parser. Each start tag that create knows becomes an element. Its id and
 * style are taken out of its attribute map, and it is attached either to the top-level list or to
 * the group open at that moment. A stack of open groups tracks nesting, and text events are
 * appended to the text element currently open. One token pattern supplies the numbers for path
 * data, point lists, transforms and plain attributes.
 */
package app.annotation.parser;

import android.graphics.Paint;
import android.graphics.PointF;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.annotation.element.AudioElement;
import app.annotation.element.CircleElement;
import app.annotation.element.ClosePathSegment;
import app.annotation.element.ControlHandle;
import app.annotation.element.CornerHandle;
import app.annotation.element.CubicSegment;
import app.annotation.element.EndHandle;
import app.annotation.element.GroupElement;
import app.annotation.element.ImageElement;
import app.annotation.element.PathElement;
import app.annotation.element.PathSegment;
import app.annotation.element.SvgElement;
import app.annotation.element.SvgEllipse;
import app.annotation.element.SvgLine;
import app.annotation.element.SvgPolygon;
import app.annotation.element.SvgPolyline;
import app.annotation.element.SvgRect;
import app.annotation.element.TextAreaElement;

/**
 * Reads SVG markup (one or more shape tags, groups, or a whole svg document) into annotation
 * elements. Each element gets its id, style and the rest of its attributes in its map; tags it
 * does not know are left out.
 */
public class SvgParser {
    /**
     * Matches either a single letter (a command) or a number with an optional minus, decimals and
     * exponent, such as -1.5e3 or .5. Commas and spaces fall between matches. A minus starts a new
     * number, so "10-5" gives 10 and -5.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z]|-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    private final List<SvgElement> elements = new ArrayList<>();

    public static SvgParser parse(String svg) throws XmlPullParserException, IOException {
        SvgParser result = new SvgParser();
        XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
        // Only a declaration and doctype at the very start are removed, since the parser rejects
        // them once they sit inside the added wrapper. A null input parses as an empty document.
        String body = svg == null ? "" : svg.replaceFirst("^\\s*(<\\?xml[^>]*\\?>)?\\s*(<!DOCTYPE[^>\\[]*(\\[[^\\]]*\\])?\\s*>)?", "");
        // The added root lets a bare run of sibling tags parse as one document. "svg" matches no
        // case in create, so neither this root nor a real svg tag yields an element.
        xml.setInput(new StringReader("<svg>" + body + "</svg>"));
        Deque<GroupElement> groups = new ArrayDeque<>();
        TextAreaElement text = null;
        for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            // Text counts only while a text element is open; whitespace between other tags is
            // dropped. Each chunk is appended, so text split over several events is joined.
            if (event == XmlPullParser.TEXT && text != null) {
                text.setValue(text.getValue() + xml.getText());
            } else if (event == XmlPullParser.END_TAG) {
                // Every g start tag pushes exactly one group, because create returns an element
                // for each g, so each g end tag has a group to pop.
                if (xml.getName().equals("g")) groups.pop();
                if (xml.getName().equals("text") || xml.getName().equals("textArea")) text = null;
            } else if (event == XmlPullParser.START_TAG) {
                Map<String, String> a = new HashMap<>();
                for (int i = 0; i < xml.getAttributeCount(); i++) {
                    a.put(xml.getAttributeName(i), xml.getAttributeValue(i));
                }
                // Unknown tags are skipped, but the tags inside them are still visited; a path
                // inside one attaches to the enclosing group or to the top level.
                SvgElement e = create(xml.getName(), a);
                if (e == null) continue;
                // id and style are removed before setAttributes, so the stored map keeps only the
                // other attributes, including the ones create already read.
                e.setElementId(a.remove("id"));
                style(e, a.remove("style"));
                e.setAttributes(a);
                if (groups.isEmpty()) {
                    result.elements.add(e);
                } else {
                    GroupElement parent = groups.peek();
                    // A group's children list is created when its first child arrives.
                    if (parent.getChildren() == null) parent.setChildren(new ArrayList<SvgElement>());
                    parent.getChildren().add(e);
                    e.setParent(parent);
                }
                // Pushed only after being attached, so a group lands in its parent's children and
                // not in its own.
                if (e instanceof GroupElement) groups.push((GroupElement) e);
                // It stays the target of text events until a text or textArea end tag clears it.
                if (e instanceof TextAreaElement) text = (TextAreaElement) e;
            }
        }
        return result;
    }

    public List<SvgElement> getElements() {
        return elements;
    }

    private static SvgElement create(String tag, Map<String, String> a) {
        switch (tag) {
            case "g": {
                GroupElement g = new GroupElement();
                // Only the first number of each function is used: rotate(45 10 10) sets rotation
                // 45 and drops the center, and scale(2 3) keeps 2. Other transform functions are
                // ignored.
                float[] rotate = numbers(a.get("transform"), "rotate");
                if (rotate.length > 0) g.setRotation(rotate[0]);
                float[] scale = numbers(a.get("transform"), "scale");
                if (scale.length > 0) g.setScale(scale[0]);
                return g;
            }
            case "path": {
                PathElement p = new PathElement();
                p.setSegments(segments(a.get("d")));
                return p;
            }
            case "rect": {
                SvgRect r = new SvgRect();
                // A missing attribute reads as 0, and so does one without digits.
                r.setX(num(a, "x"));
                r.setY(num(a, "y"));
                r.setWidth(num(a, "width"));
                r.setHeight(num(a, "height"));
                r.setRx(num(a, "rx"));
                r.setRy(num(a, "ry"));
                return r;
            }
            case "ellipse": {
                SvgEllipse e = new SvgEllipse();
                e.setCx(num(a, "cx"));
                e.setCy(num(a, "cy"));
                e.setRx(num(a, "rx"));
                e.setRy(num(a, "ry"));
                return e;
            }
            case "circle": {
                CircleElement c = new CircleElement();
                c.setCenterX(num(a, "cx"));
                c.setCenterY(num(a, "cy"));
                c.setRadius(num(a, "r"));
                return c;
            }
            case "line": {
                SvgLine l = new SvgLine();
                l.setX1(num(a, "x1"));
                l.setY1(num(a, "y1"));
                l.setX2(num(a, "x2"));
                l.setY2(num(a, "y2"));
                return l;
            }
            case "polyline": {
                SvgPolyline p = new SvgPolyline();
                float[] v = numbers(a.get("points"), null);
                // Numbers are taken in pairs and an odd trailing one is dropped, so "1,2 3" gives
                // the single point (1, 2).
                for (int i = 0; i + 1 < v.length; i += 2) p.addPoint(v[i], v[i + 1]);
                return p;
            }
            case "polygon": {
                SvgPolygon p = new SvgPolygon();
                float[] v = numbers(a.get("points"), null);
                for (int i = 0; i + 1 < v.length; i += 2) p.addPoint(v[i], v[i + 1]);
                return p;
            }
            case "image": {
                ImageElement i = new ImageElement();
                i.setX(num(a, "x"));
                i.setY(num(a, "y"));
                i.setWidth(num(a, "width"));
                i.setHeight(num(a, "height"));
                float[] rotate = numbers(a.get("transform"), "rotate");
                // Rotation is truncated to an int, so 45.9 gives 45. A center is set only when
                // rotate lists both of its coordinates.
                if (rotate.length > 0) i.setRotation((int) rotate[0]);
                if (rotate.length > 2) i.setCenter(new PointF(rotate[1], rotate[2]));
                i.setFileName(a.get("xlink:href"));
                field(i, a);
                return i;
            }
            case "text":
            case "textArea": {
                TextAreaElement t = new TextAreaElement();
                t.setX(num(a, "x"));
                t.setY(num(a, "y"));
                t.setWidth(num(a, "width"));
                t.setHeight(num(a, "height"));
                // Set only when present, so the element keeps its own default otherwise.
                if (a.containsKey("placeholder")) t.setPlaceholder(a.get("placeholder"));
                t.setOptions(a.get("options"));
                field(t, a);
                return t;
            }
            case "audio": {
                AudioElement au = new AudioElement();
                if (a.containsKey("type")) au.setMimeType(a.get("type"));
                au.setHref(a.get("xlink:href"));
                if (a.containsKey("audio-level")) au.setAudioLevel(num(a, "audio-level"));
                return au;
            }
            default:
                // null tells parse to skip the tag.
                return null;
        }
    }

    /** The form-field attributes images and text areas share. */
    private static void field(SvgElement e, Map<String, String> a) {
        // A missing or non-numeric value reads as 0, and fractions are truncated.
        e.setFlags((int) num(a, "fieldFlags"));
        e.setTagName(a.get("fieldName"));
        e.setState((int) num(a, "fromPDFForm"));
        e.setLabel(a.get("fieldExportValue"));
    }

    /** The style attribute, and the stroke and font values the elements keep apart from it. */
    private static void style(SvgElement e, String css) {
        // Without a style attribute the element keeps all its defaults.
        if (css == null) return;
        e.setStyleString(css);
        SvgElement.Style s = e.getStyle();
        String v = s.getProperty("stroke-width");
        // Units are ignored, so "2px" gives 2.
        if (v != null) e.setStrokeWidth(number(v));
        v = s.getProperty("stroke-opacity");
        // Opacity from 0 to 1 becomes an alpha from 0 to 255, rounded: 0.5 gives 127.5, which
        // rounds to 128.
        if (v != null) e.setStrokeAlpha(Math.round(number(v) * 255));
        // Only butt is mapped; any other linecap leaves the element's cap as it was.
        if ("butt".equals(s.getProperty("stroke-linecap"))) e.setStrokeCap(Paint.Cap.BUTT);
        if (e instanceof TextAreaElement) {
            TextAreaElement t = (TextAreaElement) e;
            t.setFontFamily(s.getProperty("font-family"));
            t.setFontWeight(s.getProperty("font-weight"));
            t.setFontStyle(s.getProperty("font-style"));
            t.setVerticalAlign(s.getProperty("vertical-align"));
            // text-align is set only when present, while the other font values are passed even
            // when they are null.
            if (s.getProperty("text-align") != null) t.setTextAlign(s.getProperty("text-align"));
            v = s.getProperty("font-size");
            if (v != null) t.setFontSize(number(v));
        }
    }

    /** The path data: absolute or relative move, line, quadratic, cubic and close commands. */
    static List<PathSegment> segments(String d) {
        List<PathSegment> list = new ArrayList<>();
        if (d == null) return list;
        Matcher m = TOKEN.matcher(d);
        List<String> tokens = new ArrayList<>();
        while (m.find()) tokens.add(m.group());
        // Numbers before any command letter are read as a move.
        char command = 'M';
        float x = 0, y = 0, startX = 0, startY = 0;
        for (int i = 0; i < tokens.size(); ) {
            String token = tokens.get(i);
            if (Character.isLetter(token.charAt(0))) {
                command = token.charAt(0);
                i++;
                // Z moves the current point back to the start of the subpath, so relative commands
                // after it measure from that start.
                if (command == 'Z' || command == 'z') {
                    list.add(new ClosePathSegment());
                    x = startX;
                    y = startY;
                }
                continue;
            }
            // Commands other than move, line, quadratic and cubic (such as H, V or A) get count 0.
            int count = "Mm".indexOf(command) >= 0 || "Ll".indexOf(command) >= 0 ? 2 : "Qq".indexOf(command) >= 0 ? 4 : "Cc".indexOf(command) >= 0 ? 6 : 0;
            // Parsing ends at the first number of an unsupported command, or when too few numbers
            // remain. The segments read so far are kept and the partial group is dropped.
            if (count == 0 || i + count > tokens.size()) break;
            float[] v = new float[count];
            // Relative commands add the current point to every coordinate, controls included: from
            // (10, 10), "q 5 0 10 0" gives the control (15, 10) and the end (20, 10).
            float dx = Character.isLowerCase(command) ? x : 0, dy = Character.isLowerCase(command) ? y : 0;
            for (int k = 0; k < count; k++) v[k] = Float.parseFloat(tokens.get(i + k)) + (k % 2 == 0 ? dx : dy);
            i += count;
            // The last pair is always the end point, and it becomes the current point for the next
            // command.
            x = v[count - 2];
            y = v[count - 1];
            switch (Character.toUpperCase(command)) {
                case 'M':
                    list.add(new CornerHandle(x, y));
                    // Remembered so a later Z can return to it.
                    startX = x;
                    startY = y;
                    // further pairs after a move are lines
                    command = command == 'M' ? 'L' : 'l';
                    break;
                case 'L':
                    list.add(new EndHandle(x, y));
                    break;
                case 'Q':
                    list.add(new ControlHandle(x, y, v[0], v[1]));
                    break;
                default:
                    // Only C and c reach here: v[0] to v[3] are the two controls, and the end
                    // point is already in x and y.
                    list.add(new CubicSegment(x, y, v[0], v[1], v[2], v[3]));
            }
        }
        return list;
    }

    /** The numbers of a list ("1,2 3,4"), or of one function of a transform ("rotate(90, 5, 5)"). */
    private static float[] numbers(String value, String function) {
        if (value == null) return new float[0];
        if (function != null) {
            // Takes the text between the function name's "(" and the next ")": with rotate,
            // "translate(5) rotate(90, 5, 5)" gives "90, 5, 5".
            int start = value.indexOf(function + "(");
            if (start < 0) return new float[0];
            value = value.substring(start + function.length() + 1, value.indexOf(')', start));
        }
        List<Float> list = new ArrayList<>();
        Matcher m = TOKEN.matcher(value);
        while (m.find()) {
            // Letters are skipped, so units drop out: "2.5px" gives 2.5.
            if (!Character.isLetter(m.group().charAt(0))) list.add(Float.parseFloat(m.group()));
        }
        float[] result = new float[list.size()];
        for (int i = 0; i < result.length; i++) result[i] = list.get(i);
        return result;
    }

    private static float num(Map<String, String> a, String name) {
        // An absent attribute reads as 0, the same as one without digits.
        return a.containsKey(name) ? number(a.get(name)) : 0;
    }

    /** A number with or without a unit ("4", "2.5px"); 0 when there is none. */
    private static float number(String value) {
        float[] v = numbers(value, null);
        return v.length > 0 ? v[0] : 0;
    }
}
