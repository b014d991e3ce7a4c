/*
 * Represents a signature field, resolving its signee into a SignatureRequest wrapper and deciding
 * from its SVG tag whether it can be signed. canSign parses the tag once and caches the answer.
 * The signed-locally flag is held only in memory. setName and setReference map onto the entity id
 * and objectId.
 */
package app.model;

import java.util.List;

import app.annotation.element.SvgElement;
import app.annotation.parser.SvgParser;
import util.StringUtils;

public class SignatureElement extends Element {

    private SignatureRequest signee;
    private boolean canSignCache = false;
    private boolean canSignChecked = false;
    private boolean signedLocally;

    /**
     * The cached wrapper is replaced when element_signature_signee changes and cleared when that
     * property is empty.
     */
    public SignatureRequest getSignee() {
        String signeeId = super.getString("element_signature_signee");
        if (!StringUtils.isEmpty(signeeId)) {
            if (signee == null || !StringUtils.equals(signee.getId(), signeeId)) {
                signee = new SignatureRequest();
                signee.setId(signeeId);
                signee.setObjectId(objectId);
            }
        } else {
            signee = null;
        }
        return signee;
    }

    /**
     * The checked flag is set before parsing, so a parse exception returns false now, and later
     * calls return the cached default of false. An empty or null element list also leaves the
     * result false. Otherwise the result is true only when the first element has its group flag
     * set and its flag unset.
     */
    public boolean canSign() {
        if (canSignChecked) return canSignCache;

        canSignChecked = true;
        try {

            // only the first parsed element of the svg tag is checked
            List<SvgElement> elements = SvgParser.parse(getSvgTag()).getElements();
            if (elements != null && elements.size() > 0) {
                SvgElement element = elements.get(0);
                canSignCache = element.isGroupFlagged() && !element.isFlagSet();
            }

            return canSignCache;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isSignedLocally() {
        return this.signedLocally;
    }

    public void setName(String name) {
        setId(name);
    }

    public void setReference(String objectId) {
        setObjectId(objectId);
    }

    public boolean isDeclined() {
        return super.getBoolean("is_declined");
    }

    public boolean isSigned() {
        return super.getBoolean("is_signed");
    }

    public void setSignedLocally(boolean signedLocally) {
        this.signedLocally = signedLocally;
    }

    public boolean isOptional() {
        return super.getBoolean("is_optional");
    }

    public boolean isSkipped() {
        return super.getBoolean("is_skipped");
    }

    public int getStatus() {
        return super.getInt("status");
    }
}
