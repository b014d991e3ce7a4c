/*
 * Pairs a MessageEntity with three mutable extras: a MediaState entry, a float progress and an int
 * index. Instances come only from of(). Equality and hashing look at the MessageEntity alone, so
 * two selections for the same entity match in collections even when their entry, progress or index
 * differ.
 */
package binder.folder.selection;

import app.chat.item.MediaState;

import app.model.MessageEntity;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class FolderSelection {
    private MessageEntity presenter;
    private MediaState entry;
    private float progress;
    private int index;

    public static FolderSelection of(MessageEntity presenter){
        FolderSelection folderSelection = new FolderSelection();
        folderSelection.setPresenter(presenter);
        return folderSelection;
    }

    /**
     * Returns the entity's media duration, or 0 when no entity is set.
     */
    public long getPresenterId(){
        return null!=presenter?presenter.getMediaDuration():0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FolderSelection that = (FolderSelection) o;

        return new EqualsBuilder()
                .append(presenter, that.presenter)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(presenter)
                .toHashCode();
    }

    /**
     * Private so instances come only from of(), which sets the entity once; that setter is private
     * too.
     */
    private FolderSelection(){
    }

    private void setPresenter(MessageEntity presenter) {
        this.presenter = presenter;
    }

    public void setEntry(MediaState entry) {
        this.entry = entry;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public MediaState getEntry() {
        return entry;
    }

    public MessageEntity getPresenter() {
        return presenter;
    }

    public float getProgress() {
        return progress;
    }

    public int getIndex() {
        return index;
    }
}
