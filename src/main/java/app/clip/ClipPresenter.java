/*
 * Presenter contract adding clip creation in a folder to the board presenter.
 */
package app.clip;

import app.chat.item.RecordingFile;
import app.model.Board;
import app.model.Folder;
import app.ui.base.Presenter;

public interface ClipPresenter extends Presenter<ClipPreviewView, Board> {

    void createClip(RecordingFile clipInfo, Folder folder);

}
