/*
 * A generic row holder for a binder entity that shows a name-and-time line and an optional info
 * block with a board title and a recording icon. The constructor looks up its child views by id,
 * and any of them may be missing, so each later use is null-checked. State is pushed in through
 * setters (item, parent task, visibility, enabled, activity) before bindInfo reads it, so those
 * setters must run before binding. Clicks on the title go to the ItemActionListener presenter.
 */
package app.actionobject;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.meet3.MyProfileInteractorImpl;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.Board;
import app.model.Member;
import app.model.SignatureRequest;
import app.model.Task;
import app.model.UserProfile;
import app.model.Workflow;
import app.model.WorkflowTask;
import app.res.IdRes;
import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util4.DateTimeUtils;
import app.util4.MeetPolicy;

import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;

public class FeedItemViewHolder<T extends app.model.BinderEntity> extends BaseViewHolder implements View.OnClickListener {

    /**
     * Passed to the base class inverted, as its second constructor argument.
     */
    protected final boolean compact;
    protected final boolean highlightOnClick;
    protected final Context context;
    protected T item;
    protected boolean enabled = true;
    protected boolean visible = false;
    protected boolean showFooter = true;
    protected boolean editable = false;
    protected Activity activity;
    protected int position;
    /**
     * Read once from the profile interactor singleton at construction, so later changes to that
     * config do not reach an existing holder.
     */
    protected Member settings;
    protected Task parent;
    protected NameAndTimeTextView nameAndTimeView;
    protected ItemActionListener presenter;
    protected ViewGroup infoContainer;
    protected TextView titleView;
    protected ImageView iconView;

    public FeedItemViewHolder(Context context, View itemView, ItemActionListener presenter) {
        this(context, itemView, presenter, false);
    }

    public FeedItemViewHolder(Context context, View itemView, ItemActionListener presenter, boolean compact) {
        this(context, itemView, presenter, compact, false);
    }

    public FeedItemViewHolder(Context context, View itemView, ItemActionListener presenter, boolean compact, boolean highlightOnClick) {
        // The base class receives !compact, so a compact holder passes false.
        super(itemView, !compact);
        this.context = context;
        this.compact = compact;
        this.highlightOnClick = highlightOnClick;
        this.presenter = presenter;
        this.nameAndTimeView = itemView.findViewById(IdRes.tC);
        this.infoContainer = itemView.findViewById(IdRes.Yh);
        this.titleView = itemView.findViewById(IdRes.wz);
        // Only the title view gets a click listener, which is why onClick checks only that id.
        if (this.titleView != null) {
            this.titleView.setOnClickListener(this);
        }
        iconView = itemView.findViewById(IdRes.tb);
        // Reads the shared config through the profile interactor singleton.
        settings = MyProfileInteractorImpl.getInstance().getConfig();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setItem(T item) {
        this.item = item;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }



    public void setParent(Task parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        // Other views that might route clicks here are ignored; a title click with no presenter is
        // ignored too.
        if (view.getId() == IdRes.wz) {
            if (presenter != null) {
                this.presenter.onActionClick(view);
            }
        }
    }

    /**
     * The actor name comes from ActorNameUtils.getFallbackName and the time from
     * DateTimeUtils.formatTimeOrDate; nothing is shown if the layout lacks the name-and-time view.
     */
    protected void setTimeInfo(UserProfile actor, long time) {
        String name = ActorNameUtils.getFallbackName(actor);
        if (this.nameAndTimeView != null) {
            this.nameAndTimeView.setNameAndTime(name, DateTimeUtils.formatTimeOrDate(time));
        }

    }




    @Override
    public void bindInfo(int position) {
        // The visible flag decides everything here, so setVisible must be called before binding to
        // get the info block shown.
        if (this.visible) {
            if (this.infoContainer != null) {
                this.infoContainer.setVisibility(View.VISIBLE);
            }
            if (this.titleView != null) {
                // The board's binder id comes from the item when it is a WorkflowTask, otherwise
                // from the parent task's board id, otherwise it stays unset. Both the title and
                // the recording check read that board.
                Board board = new Board();
                if (this.item != null && this.item instanceof WorkflowTask) {
                    board.setBinderId(((WorkflowTask) this.item).getBinderId());
                } else if (this.parent != null) {
                    board.setBinderId(this.parent.getBoardId());
                }
                this.titleView.setText(BoardMeetUtil.buildChatTitle(board));
                if (iconView != null) {
                    // The icon is shown only when MeetPolicy reports recording enabled for the
                    // board built above, and is otherwise removed from layout.
                    iconView.setVisibility(MeetPolicy.isRecordingEnabled(board) ? View.VISIBLE : View.GONE);
                }
            }
        } else if (this.infoContainer != null) {
            this.infoContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Builds a board from the item's own id and returns its last workflow's status, or 0 when
     * there is no item or no workflow.
     */
    protected int getCount2() {
        if (this.item == null) {
            return 0;
        } else {
            Board board = new Board();
            board.setBinderId(this.item.getId());
            Workflow workflow = board.getLastWorkflow();
            return workflow != null ? workflow.getStatus() : 0;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Writes the same enabled flag as setEnabled.
     */
    public void setActive(boolean active) {
        this.enabled = active;
    }

    public void onChildAttached(View view, int position) {
    }

    /**
     * The presenter side of a row; inside this class only onActionClick is called, from title
     * clicks.
     */
    public interface ItemActionListener {

         void onAttachmentSelected(SignatureRequest request);

         void onExpandChanged(boolean expanded);

         void onDismiss();

         void onShare();

         void onShowDetails(BinderTransaction.Step step);

         void onOpenItem(BinderEntity entity);

         void onRefresh();

         void onCollapse();

         void onDelete();

         void onMore();

         void onActionClick(View view);
    }
}
