/*
 * Parses the config with an XmlPullParser over a FileReader, feeding a SettingsBuilder: the
 * default error code goes into its size and the per-module codes into its options map.
 */
package app.storage;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

/**
 * Reads the local testing config ("local_testing_config.xml") of a local testing directory: the
 * default install error code ("defaultErrorCode") and the error code of each module
 * ("split-install-error" elements with "module" and "errorCode"). A missing or unreadable file
 * gives the empty config.
 */
public final class StorageFactory {
    private StorageFactory() {
    }

    public static LocalTestingConfig create(File localTestingDir) {
        File configFile = new File(localTestingDir, "local_testing_config.xml");
        // A missing file and a failed parse both return the shared EMPTY instance.
        if (!configFile.exists()) {
            return LocalTestingConfig.EMPTY;
        }
        final SettingsBuilder builder = LocalTestingConfig.newBuilder();
        try (FileReader reader = new FileReader(configFile)) {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            XmlLoader loader = () -> {
                // The builder's own map is filled in place, so the entries reach the built config
                // without another setOptions call.
                Map errorCodes = builder.getOptions();
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    // Checked on every start tag, not only the root, so the last tag carrying this
                    // attribute wins.
                    String defaultErrorCode = parser.getAttributeValue(null, "defaultErrorCode");
                    if (defaultErrorCode != null) {
                        builder.setSize(Integer.parseInt(defaultErrorCode));
                    }
                    if ("split-install-error".equals(parser.getName())) {
                        String module = parser.getAttributeValue(null, "module");
                        String errorCode = parser.getAttributeValue(null, "errorCode");
                        // An element missing either attribute is skipped; a repeated module keeps
                        // its last code, since put replaces the earlier one.
                        if (module != null && errorCode != null) {
                            // A non-numeric code makes parseInt throw NumberFormatException, which
                            // is caught below as a RuntimeException, so the whole file, including
                            // entries read before it, falls back to EMPTY.
                            errorCodes.put(module, Integer.parseInt(errorCode));
                        }
                    }
                }
            };
            loader.parse();
            return builder.build();
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            Log.e("SplitInstall", "Error while parsing local_testing_config.xml", e);
            return LocalTestingConfig.EMPTY;
        }
    }
}
