/*
 * Parses a splits.xml document into a SplitsMap with a pull parser, following splits, then module
 * (name), then language, then entry (key, split), and adding each complete entry to the builder.
 * Unrecognised elements at each level, and modules without a name, are consumed whole by
 * skipElement so the loops stay aligned with the nesting. An IO, XML or state error is logged and
 * yields null instead of a partial map.
 */
package app.splitinstall;

import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class SplitsXmlParser {
    /**
     * Linear scan of the current start tag's attributes by exact name; returns null when the
     * attribute is absent.
     */
    private static final String findAttributeValue(String str, XmlPullParser xmlPullParser, SplitsMapBuilder splitsMapBuilder) {
        for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
            if (xmlPullParser.getAttributeName(i).equals(str)) {
                return xmlPullParser.getAttributeValue(i);
            }
        }
        return null;
    }

    static final SplitsMap parseSplits(XmlPullParser xmlPullParser, SplitsMapBuilder splitsMapBuilder) {
        try {
            // 1 is XmlPullParser.END_DOCUMENT; only a splits element at the top level is read, and
            // any other top-level element is skipped with its whole subtree.
            while (xmlPullParser.next() != 1) {
                // 2 is START_TAG; text and other events at this level are ignored.
                if (xmlPullParser.getEventType() == 2) {
                    if (xmlPullParser.getName().equals("splits")) {
                        // 3 is END_TAG: each inner loop stops at the end tag of its enclosing
                        // element, because nested elements are consumed whole by a deeper loop or
                        // by skipElement.
                        while (xmlPullParser.next() != 3) {
                            if (xmlPullParser.getEventType() == 2) {
                                if (xmlPullParser.getName().equals("module")) {
                                    String moduleName = findAttributeValue("name", xmlPullParser, splitsMapBuilder);
                                    if (moduleName != null) {
                                        while (xmlPullParser.next() != 3) {
                                            if (xmlPullParser.getEventType() == 2) {
                                                if (xmlPullParser.getName().equals("language")) {
                                                    while (xmlPullParser.next() != 3) {
                                                        if (xmlPullParser.getEventType() == 2) {
                                                            if (xmlPullParser.getName().equals("entry")) {
                                                                // The attributes are read before skipElement moves
                                                                // the parser past the entry, whose children are
                                                                // ignored.
                                                                String key = findAttributeValue("key", xmlPullParser, splitsMapBuilder);
                                                                String split = findAttributeValue("split", xmlPullParser, splitsMapBuilder);
                                                                skipElement(xmlPullParser, splitsMapBuilder);
                                                                // Entries missing key or split are dropped. The
                                                                // language element's attributes are not read, so
                                                                // keys from all language elements of a module share
                                                                // one map and a repeated key overwrites the earlier
                                                                // split.
                                                                if (key != null && split != null) {
                                                                    splitsMapBuilder.addSplit(moduleName, key, split);
                                                                }
                                                            } else {
                                                                skipElement(xmlPullParser, splitsMapBuilder);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    skipElement(xmlPullParser, splitsMapBuilder);
                                                }
                                            }
                                        }
                                    } else {
                                        skipElement(xmlPullParser, splitsMapBuilder);
                                    }
                                } else {
                                    skipElement(xmlPullParser, splitsMapBuilder);
                                }
                            }
                        }
                    } else {
                        skipElement(xmlPullParser, splitsMapBuilder);
                    }
                }
            }
            return splitsMapBuilder.build();
        } catch (IOException | IllegalStateException | XmlPullParserException e) {
            Log.e("SplitInstall", "Error while parsing splits.xml", e);
            return null;
        }
    }

    /**
     * Consumes the rest of the current element: depth starts at 1 just after its START_TAG, each
     * nested start adds one and each end subtracts one. From <a> in <a><b/></a>: b start gives 2,
     * b end gives 1, a end gives 0.
     */
    private static final void skipElement(XmlPullParser xmlPullParser, SplitsMapBuilder splitsMapBuilder) throws IOException, XmlPullParserException {
        int i = 1;
        while (i != 0) {
            int next = xmlPullParser.next();
            if (next == 2) {
                i++;
            } else if (next == 3) {
                i--;
            }
        }
    }
}
