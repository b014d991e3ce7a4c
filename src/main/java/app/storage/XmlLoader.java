/*
 * Declares one parse step that can fail with I/O or XML pull-parser errors.
 */
package app.storage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

interface XmlLoader {

    void parse() throws IOException, XmlPullParserException;

}
