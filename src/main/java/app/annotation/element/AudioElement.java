/*
 * Writes an audio element as a self-closing SVG `<audio>` tag and tracks the local copy of the
 * sound it points to. `toSvgString` builds the tag: it gets the free attribute map from
 * `attributesString`, then adds id, begin, audio-level, type and the escaped href.
 * `completeChildren` asks transform to fetch href and stores the returned path in localPath.
 * `collectFiles` can only report the href/file pair after that path exists on disk, so it depends
 * on the fetch having run first. `copyFrom` carries all four fields across so a copy keeps both
 * the remote and the local reference.
 */
package app.annotation.element;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import app.annotation.ToolType;
import app.meet3.ResultListener;
import xml.XmlEscape;

/**
 *      <audio x="100" y="100" width="10" height="10"
 * type="audio/3gpp"     xlink:href="http://local/on.3gpp" >
 *          <set begin="5" attributeName="type" to="audio/3gpp" />
 *          <set begin="5" attributeName="xlink:href" to="http://local/off.3gpp"
 * dur="60.5s" />
 *     </audio>
 */
public class AudioElement extends SvgElement
{

    /**
     * The mime type of the audio resource.
     */
    private String mimeType = "audio/3gpp";

    /**
     * IRI attribute contains a reference to an external audio resource.
     */
    private String href = null;

    /**
     * Playback level written verbatim as the audio-level attribute; it starts at 1.
     */
    private float audioLevel = 1f;

    /**
     * Local file path where downloaded IRI is saved.
     */
    private String localPath = null;

    @Override
    public ElementType getElementType() {
        return ElementType.svgAudio;
    }

    @Override
    public String toSvgString()
    {
        final StringBuffer sb = new StringBuffer();

        sb.append("<audio ");

        // Style/fill/etc
        final String attribute = attributesString();
        // The attribute string already begins with a space when it is not empty.
        if (attribute.length() > 0) {
            sb.append(attribute);
        }

        // if element id exists and not there in attributes then add it
        if (this.getElementId() != null && this.getElementId().length() > 0 && !getAttributes().containsKey("id")) {
            sb.append(" id=\"");
            sb.append(this.getElementId());
            sb.append("\" ");
        }

        // With no own id but a parent that has one, playback is tied to a click on the parent,
        // e.g. begin="p1.click" for a parent id p1.
        if ((this.getElementId() == null)&&(this.getParent()!=null)&&(this.getParent().getElementId()!=null))
            sb.append("begin=\"").append(this.getParent().getElementId()).append(".click\" ");

        sb.append("audio-level=\"")
                .append(audioLevel)
                .append("\" ");

        sb.append(String.format(Locale.US, "type=\"%s\" ",getMimeType()));
        // Only href is escaped here; the mime type is inserted as stored.
        sb.append(String.format(Locale.US,"xlink:href=\"%s\" ", XmlEscape.escape(getHref())));

        sb.append(" />");
        return sb.toString();
    }


    /**
     * Returns the free attributes as name="value" pairs with escaped values, e.g. {fill=red} gives
     * ` fill="red" `. Returns an empty string for a null or empty map.
     */
    public String attributesString() {
        if (attributes == null || attributes.size() == 0)
            return "";

        // make sure these attributes are not set
        attributes.remove("x");
        attributes.remove("y");

        attributes.remove("type");
        attributes.remove("xlink:href");

        if (attributes.size()== 0)
            return "";

        Boolean first = true;
        final StringBuffer sb = new StringBuffer();
        for (final Map.Entry<String, String> entry : attributes.entrySet()) {
            final Object key = entry.getKey();
            final String value = XmlEscape.escape(entry.getValue());

            // Only the first pair gets a leading space, which separates it from the tag name.
            if (first) {
                sb.append(String.format(Locale.US," %s=\"%s\" ", key, value));
                first = false;
            }
            else sb.append(String.format(Locale.US,"%s=\"%s\" ", key, value));
        }
        return sb.toString();
    }

    @Override
    public boolean collectFiles(ArrayList<String> uris, ArrayList<String> files) {
        // Both lists are emptied before any check passes, so a false result still leaves them
        // cleared. A true result means exactly one uri at index 0 matched to one file at index 0.
        boolean ret = false;
        if (uris != null && files != null) {
            uris.clear();
            files.clear();

            if (localPath != null && href != null && (new File(localPath).exists())) {
                uris.add(href);
                files.add(localPath);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void completeChildren(final ResultListener<Void> callback) {
        // When transform is null nothing is fetched and the callback is never called.
        if(transform !=null)
            transform.fetchFile(getUniqueId(), href, new ResultListener<String>() {
                @Override
                public void onSuccess(String obj) {
                    localPath = obj;
                    callback.onSuccess(null);
                }

                @Override
                public void onError2(int code, String msg) {
                    // A failed fetch still reports success with no value, so a caller waiting on
                    // many elements carries on; localPath keeps its earlier value.
                    callback.onSuccess(null);
                }
            });
    }


    @Override
    public void copyFrom(SvgElement other) {
        super.copyFrom(other);
        if (other instanceof AudioElement) {
            AudioElement otherAudio = (AudioElement) other;

            this.mimeType = otherAudio.mimeType;
            this.href = otherAudio.href;
            this.audioLevel = otherAudio.audioLevel;
            this.localPath = otherAudio.localPath;
        }
    }
    @Override
    public ToolType getToolType() {return ToolType.None;}

    
    // ###################################### GETTERS AND SETTERS FOR MEMBER VARIABLES

    public String getMimeType() {
        return mimeType;
    }

    public String getHref() {
        return href;
    }

    public String getLocalPath() { return localPath; }


    public void setAudioLevel(float _audioLevel) {
        this.audioLevel = _audioLevel;
    }

    public void setMimeType(final String _mimeType) {
        this.mimeType = _mimeType;
    }


    public void setHref(final String _href) {
        this.href = _href;
    }

    public void setLocalPath(final String _localPath) {
        localPath = _localPath;
    }
}
