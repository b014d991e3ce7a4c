/*
 * Finds a single URL in message text, fetches the page with Jsoup off the main thread and builds a
 * Preview from its Open Graph and HTML metadata. It also reads previews stored as JSON on a
 * MessageEntity. A stored Preview with an empty title and subtitle is a placeholder:
 * getCacheStatus reports it as pending for ten seconds after its timestamp and as timed out after
 * that. fetchPreview reports success through Callback.onLoaded and fetch failures through
 * Callback.onError.
 */
package app.util4;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.belrazo.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import app.model.MessageEntity;
import app.util2.StringUtil;
import app.util5.TextTrimUtil;
import org.jsoup.Jsoup;

public class LinkPreviewUtil {

    /**
     * Status codes returned by getCacheStatus; callers receive the raw ints 1 to 4.
     */
    private static final int PENDING = 1;
    private static final int TIMEOUT = 2;
    private static final int AVAILABLE = 3;
    private static final int UNKNOWN = 4;

    /**
     * Matches http or https URLs whose host is dot-separated labels of letters, digits and
     * hyphens, with an optional port, query and path. The lookahead requires the URL to end at the
     * end of the text, at whitespace or at a closing bracket.
     */
    public static String URL_PATTERN = "\\b((?:https?:\\/\\/)([-a-z\\d]+(?:\\.[-a-z\\d]+)*(?:\\:\\d+)?(\\?[^\\/\\{\\}\\s\\[\\]]+)?(?:\\/[^\\/\\{\\}\\s\\[\\]]*)*\\/?))(?=(?:$|[\\s\\n\\)\\]]))(?!([^\\[](.*?)|\\s*)\\[\\/\\])";

    /**
     * Gson maps each field by its SerializedName, so these keys make up the JSON that readCache
     * and getCacheStatus parse.
     */
    public static class Preview {

        @com.google.gson.annotations.SerializedName("image")
        private String image;
        @com.google.gson.annotations.SerializedName("subtitle")
        private String subtitle;
        @com.google.gson.annotations.SerializedName("timestamp")
        private long timestamp;
        @com.google.gson.annotations.SerializedName("title")
        private String title;
        @com.google.gson.annotations.SerializedName("url")
        private String url;

        public String getImage() {
            return image;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Returns the input unchanged when it is not a valid URL; for example, "example.com/a" has no
     * protocol and comes back as is.
     */
    public static String extractHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException ignored) {
        }

        return url;
    }

    /**
     * Returns null for an empty stored value. Malformed JSON is not caught here, unlike in
     * getCacheStatus.
     */
    public static LinkPreviewUtil.Preview readCache(MessageEntity messageEntity) {
        String previewStr = messageEntity.getUrlPreview();

        if (StringUtil.isEmpty(previewStr)) {
            return null;
        }

        Gson gson = new Gson();

        return gson.fromJson(previewStr, LinkPreviewUtil.Preview.class);
    }

    /**
     * Any exception, including malformed JSON or a null parse result, yields UNKNOWN.
     */
    public static int getCacheStatus(MessageEntity messageEntity) {
        final String previewStr = messageEntity.getUrlPreview();

        if (StringUtil.isEmpty(previewStr)) {
            return UNKNOWN;
        }

        try {
            Preview preview = new Gson().fromJson(previewStr, LinkPreviewUtil.Preview.class);

            if (StringUtil.isEmpty(preview.getTitle()) && StringUtil.isEmpty(preview.getSubtitle())) {
                // For example, a placeholder stamped 4000 ms ago is PENDING and one stamped 12000
                // ms ago is TIMEOUT.
                if (System.currentTimeMillis() - preview.getTimestamp() < (1000L * 10L)) {
                    return PENDING;
                } else {
                    return TIMEOUT;
                }
            } else {
                return AVAILABLE;
            }
        } catch (Exception exn) {
            return UNKNOWN;
        }
    }

    public static String findFirstUrl(String text) {
        // CASE_INSENSITIVE is needed because the pattern's character classes list only lowercase
        // letters.
        Pattern pattern = Pattern.compile(URL_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        int count = 0;

        String result = "";

        while (matcher.find()) {
            count++;

            if (count != 1) {
                // more than one link: no result
                result = "";
                continue;
            }

            result = matcher.group();

            // The shortened label replaces the match only if it still matches the whole pattern,
            // so a shortening that breaks the URL is ignored.
            String shortenUrl = TextTrimUtil.shortenLabel(result);
            Matcher shortenMatcher = pattern.matcher(shortenUrl);

            if (shortenMatcher.matches()) {
                result = shortenUrl;
            }
        }

        return result;
    }

    public static String toHttps(String url) {
        if (url.toLowerCase().startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }

        return url;
    }

    /**
     * Runs on an AsyncTask. Parsing happens in doInBackground and onLoaded is delivered from
     * onPostExecute, while onError is invoked inside doInBackground itself.
     */
    public static void fetchPreview(final String url, final Callback callback) {
        new AsyncTask<String, Integer, Object>() {

            @Override
            protected Object doInBackground(String[] params) {
                Document doc;
                try {
                    // Plain http addresses are fetched as https.
                    if (url.toLowerCase().startsWith("http://")) {
                        doc = Jsoup.connect(toHttps(url)).get();
                    } else {
                        doc = Jsoup.connect(url).get();
                    }
                } catch (IOException exn) {
                    exn.printStackTrace();

                    if (callback != null) {
                        callback.onError();
                    }

                    // Returning null makes onPostExecute skip onLoaded, so a failed fetch produces
                    // only onError.
                    return null;
                }

                Preview preview = new Preview();
                preview.setUrl(toHttps(url));

                String title = "";
                ArrayList<Element> titleElements = doc.select("meta[property=og:title]");
                if (titleElements.size() > 0) {
                    Element titleElement = titleElements.get(0);
                    title = titleElement.attr("content");
                }

                // The title falls back from og:title to the document title, then to the host, or
                // to the raw url when it does not parse.
                if (StringUtil.isEmpty(title)) {
                    title = doc.title();

                    if (StringUtil.isEmpty(title)) {
                        title = extractHost(url);
                    }
                }

                preview.setTitle(title);

                String subtitle = "";
                ArrayList<Element> subtitleElements = doc.select("meta[property=og:description]");
                if (subtitleElements.size() > 0) {
                    Element descriptionElement = subtitleElements.get(0);
                    subtitle = descriptionElement.attr("content");
                }

                // The subtitle falls back from og:description to the meta description, then to the
                // https form of the page url.
                if (StringUtil.isEmpty(subtitle)) {
                    ArrayList<Element> subtitleElements2 = doc.select("meta[name=description]");
                    if(subtitleElements2.size() > 0) {
                        Element descriptionElement = subtitleElements2.get(0);
                        subtitle = descriptionElement.attr("content");
                    }
                    if(StringUtil.isEmpty(subtitle)) {
                        subtitle = toHttps(url);
                    }
                }
                preview.setSubtitle(subtitle);

                String image = "";
                ArrayList<Element> imageElements = doc.select("meta[property=og:image]");
                if (imageElements.size() > 0) {
                    Element imageElement = imageElements.get(0);
                    image = imageElement.attr("content");
                }

                // Without an og:image, the href of the first apple-touch-icon link is used.
                if (StringUtil.isEmpty(image)) {
                    ArrayList<Element> elements = doc.select("link[rel=apple-touch-icon]");
                    if (elements != null && elements.size() > 0) {
                        Element iconElement = elements.get(0);
                        image = iconElement.attr("href");
                    }
                }

                if (!StringUtil.isEmpty(image)) {
                    try {
                        URI uri = new URI(image);

                        if (!uri.isAbsolute()) {
                            if(StringUtil.isEmpty(uri.getHost())) {
                                // relative path
                                image = new URL(new URL(toHttps(url)), image).toString();
                            } else {
                                // missing scheme
                                if (!StringUtil.isEmpty(uri.getHost())) {
                                    image = "https://" + uri.getHost() + uri.getPath();
                                } else {
                                    if(StringUtil.isEmpty(uri.getScheme())) {
                                        image = "https://" + image;
                                    } else {
                                        image = uri.getScheme();
                                    }
                                }
                            }
                        }
                    } catch (URISyntaxException | MalformedURLException e) {
                        // On a parse failure the image keeps its raw value.
                        e.printStackTrace();
                    }
                }
                Log.i("URLPreviewUtil", "image=" + image);
                preview.setImage(image);

                // Stores the fetch time, which getCacheStatus reads back as the preview's
                // timestamp.
                preview.setTimestamp(System.currentTimeMillis());

                return preview;
            }

            @Override
            protected void onPostExecute(Object object) {
                super.onPostExecute(object);

                if (callback != null && object != null) {
                    callback.onLoaded((Preview) object);
                }
            }


        }.execute(url);
    }

    public interface Callback {
        void onLoaded(Preview preview);
        void onError();
    }
}
