/*
 * Describes a text, audio or bubble tag and carries it between Android components as a Parcelable.
 * generateId packs the kind, resource index and flip state into tagId, and parseId reads them back
 * into the flags, so both must keep the same layout. The Parcel constructor and writeToParcel move
 * the same fields, including inherited font and colour fields, in one fixed order.
 */
package app.annotation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class BubbleTagData extends TextTagData implements Parcelable {

    /**
     * Required by Parcelable; the framework uses it to rebuild instances through the Parcel
     * constructor and to make typed arrays.
     */
    public static final Creator<BubbleTagData> CREATOR = new Creator<BubbleTagData>() {
        @Override
        public BubbleTagData createFromParcel(Parcel in) {
            return new BubbleTagData(in);
        }

        @Override
        public BubbleTagData[] newArray(int size) {
            return new BubbleTagData[size];
        }
    };

    private boolean showBorder = true;
    private boolean showBackground = true;
    private boolean showShadow = true;
    private boolean showOutline = true;
    public boolean voice;
    public boolean bubble;
    public boolean flip;

    public String voicePath;
    public String tagId;

    public int resIndex;
    public int resId;
    public String textString;

    public BubbleTagData(boolean bubble) {
        this.bubble = bubble;
    }

    /**
     * Layout is prefix_resIndex_flip_uuid. With voice=true, resIndex=3 and flip=true, this gives
     * audioTag_3_1_ followed by a random UUID. Bubbles always write 0 for flip, and the fresh UUID
     * gives each call a different id.
     */
    public void generateId() {
        if (!this.bubble)
            this.tagId = String.format("%s_%d_%d_%s", voice ? "audioTag" : "textTag", resIndex, flip ? 1 : 0, UUID.randomUUID());
        else this.tagId = String.format("%s_%d_%d_%s", "audioBubble", resIndex, 0, UUID.randomUUID());
    }

    /**
     * Splits on underscores, and a UUID uses hyphens, so parts 0 to 2 are the prefix, index and
     * flip. For example, audioTag_3_1_… sets voice true, bubble false, resIndex 3 and flip true,
     * while a textTag prefix sets both flags false. A null tagId changes nothing. Fewer than three
     * parts, or a non-numeric index, throws.
     */
    public void parseId() {
        if (tagId != null) {
            String[] values = tagId.split("_");
            bubble = values[0].equals("audioBubble");
            voice = values[0].equals("audioTag");
            resIndex = Integer.parseInt(values[1]);
            flip = values[2].equals("1");
        }
    }

    /**
     * Must read in exactly the order writeToParcel writes. readValue restores the boxed colours,
     * including null, and overwrites the field default for outlineColor.
     */
    public BubbleTagData(Parcel in) {
        bubble = in.readByte() != 0;
        voice = in.readByte() != 0;
        flip = in.readByte() != 0;
        bold = in.readByte() != 0;
        italic = in.readByte() != 0;
        resId = in.readInt();
        resIndex = in.readInt();
        fontColor = (Integer) in.readValue(null);
        outlineColor = (Integer) in.readValue(null);
        textString = in.readString();
        voicePath = in.readString();
        tagId = in.readString();
        fontName = in.readString();
        align = in.readString();
        fontSize = in.readFloat();
    }

    /**
     * Keep this sequence in step with the Parcel constructor, since the parcel carries no field
     * names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (bubble ? 1 : 0));
        dest.writeByte((byte) (voice ? 1 : 0));
        dest.writeByte((byte) (flip ? 1 : 0));
        dest.writeByte((byte) (bold ? 1 : 0));
        dest.writeByte((byte) (italic ? 1 : 0));
        dest.writeInt(resId);
        dest.writeInt(resIndex);
        dest.writeValue(fontColor);
        dest.writeValue(outlineColor);
        dest.writeString(textString);
        dest.writeString(voicePath);
        dest.writeString(tagId);
        dest.writeString(fontName);
        dest.writeString(align);
        dest.writeFloat(fontSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "BubbleTagData{" +
                "mIsBubble=" + bubble +
                ", mIsVoice=" + voice +
                ", mResId=" + resId +
                ", mResIndex=" + resIndex +
                ", mIsFlip=" + flip +
                ", mTextString='" + textString + '\'' +
                ", mVoicePath='" + voicePath + '\'' +
                ", mId='" + tagId + '\'' +
                ", mFontName='" + fontName + '\'' +
                ", mAlign='" + align + '\'' +
                ", mIsFontBold=" + bold +
                ", mIsFontItalic=" + italic +
                ", mOutlineColor=" + outlineColor +
                ", mFontColor=" + fontColor +
                ", mFontSize=" + fontSize +
                '}';
    }
}
