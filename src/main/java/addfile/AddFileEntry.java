/*
 * Holds one entry of the add-file view: a fixed id, a label, an icon resource, an optional
 * subtitle and a click listener, all set by a constructor and read back through getters.
 */
package addfile;

import android.view.View;

/**
 * This class indicates an entry in add file view.
 */

public final class AddFileEntry {

    private final int id;
    private String label;
    private int iconRes;
    private String subtitle;
    private View.OnClickListener listener;

    public AddFileEntry(String label, int iconRes, View.OnClickListener listener) {
        // The public constructor always gives id 22 and a null subtitle; only the package-private
        // constructor can set another id or a subtitle.
        this(22, label, iconRes, null, listener);
    }

    AddFileEntry(int id, String label, int iconRes,
                 String subtitle, View.OnClickListener listener) {
        this.id = id;
        this.label = label;
        this.iconRes = iconRes;
        this.subtitle = subtitle;
        this.listener = listener;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        // Only the id and label are printed; the icon, subtitle and listener are left out.
        return "AddFileEntry{" +
                "mId=" + id +
                ", mLabel='" + label + '\'' +
                '}';
    }
}
