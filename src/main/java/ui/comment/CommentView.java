/*
 * Adds nothing to FeedView; the comment screen uses that contract unchanged.
 */
package ui.comment;

import app.actionobject.FeedView;

public interface CommentView extends FeedView {

}
