/*
 * Summarises one group of approval steps into a single status code, an approved count and a host
 * flag, for a row that shows the group. The public constructor stores the position, the optional
 * group header and the step list, then computes those values once through updateStatus. Later
 * getters only read them, so a changed step list is not reflected until a new instance is built.
 * The header, when present, supplies the group name and the number of approvals required. Without
 * it the title is a member-count plural and every step counts as required.
 */
package app.process;

import java.util.ArrayList;
import java.util.List;

import app.kit.ApplicationDelegate;
import app.model.BinderTransaction;
import app.model.GroupMembership;
import app.model.UserProfile;
import app.res.PluralRes;

public class ProgressSummary {
    private int position;
    private BinderTransaction.StepGroupSummary header;
    private List<BinderTransaction.Step> items;

    /**
     * Starts at 10 so an instance with no steps, or one built by the no-argument constructor,
     * reads as the same fallback status that updateStatus ends in.
     */
    private int status = 10;

    private int approvedCount = 0;
    private boolean marked = false;


    /**
     * Leaves items and header null and skips updateStatus, so status stays 10, approvedCount 0 and
     * marked false.
     */
    ProgressSummary() {
    }

    /**
     * Tallies step statuses 30, 20 and 40 into waiting, approved and skipped counts, ignoring 0,
     * 10, 50 and any other code, and sets marked when any assignee is the host; a null or empty
     * list returns at once and keeps the defaults.
     */
    private void updateStatus() {
        if (items == null || items.isEmpty()) {
            return;
        }

        int waitingCount = 0;
        int skippedCount = 0;
        approvedCount = 0;
        for (BinderTransaction.Step item : items) {
            int itemStatus = item.getStatus();
            switch (itemStatus) {
                case 0:
                case 50:
                case 10:
                    break;

                case 30:
                    waitingCount++;
                    break;

                case 20:
                    approvedCount++;
                    break;

                case 40:
                    skippedCount++;
            }

            if (item.getAssignee().isHost()) {
                marked = true;
            }
        }

        int stepCount = items.size();
        if (header != null) {
            // The required count comes from the header, falling back to the step count when the
            // header asks for 0.
            int requiredApproved = getTotalCount();

            // Status 30 needs every step settled (approved, waiting or skipped) and waiting plus
            // skipped plus required above stepCount. Example: 3 steps, required 3, statuses 30,
            // 20, 20 give 1+3+0=4 > 3 and 2+1+0=3 >= 3, so 30; with required 2 the first test
            // gives 3, not above 3, and the next branch yields 20 since 2 >= 2.
            if (waitingCount + requiredApproved + skippedCount > stepCount &&
                    approvedCount + waitingCount + skippedCount >= stepCount) {
                status = 30;
            } else if (approvedCount >= requiredApproved &&
                    approvedCount + waitingCount + skippedCount >= stepCount) {
                status = 20;
            } else {
                status = 10;
            }
        } else {

            // Without a header a status must cover the whole list: 3 steps all at 20 give 20, but
            // 2 approved and 1 waiting fall through to 10.
            if (approvedCount >= stepCount) {
                status = 20;
            } else if (waitingCount >= stepCount) {
                status = 30;
            } else if (skippedCount >= stepCount) {
                status = 40;
            } else {
                status = 10;
            }
        }
    }

    /**
     * Returns the first step's assignee, or null for a missing or empty list.
     */
    public GroupMembership getFirstRecord() {
        if (items != null && !items.isEmpty()) {
            return items.get(0).getAssignee();
        }

        return null;
    }

    /**
     * Builds a fresh list of every step's assignee in step order; returns null rather than an
     * empty list when there are no steps.
     */
    public List<UserProfile> getRecords() {
        if (items != null && !items.isEmpty()) {
            List<UserProfile> results = new ArrayList<>();
            for (BinderTransaction.Step item : items) {
                results.add(item.getAssignee());
            }
            return results;
        }

        return null;
    }

    public String getTitle() {
        if (header != null) {
            return header.getGroupName();
        }

        // Without a header the step count is passed both as the plural quantity and as the format
        // argument.
        return ApplicationDelegate.getContext().getResources()
                .getQuantityString(PluralRes.memberCount, items.size(), items.size());
    }

    /**
     * Uses the same host test that sets marked and returns the first matching step, or null when
     * none matches.
     */
    public BinderTransaction.Step getMarkedItem() {
        if (items != null && !items.isEmpty()) {
            for (BinderTransaction.Step item : items) {
                if (item.getAssignee().isHost()) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * The header's required assignee count, or the step count when there is no header or it
     * reports 0; the result is 0 only when both are absent or empty.
     */
    public int getTotalCount() {
        int totalCount = 0;
        if (header != null) {
            totalCount = header.getRequiredAssignees();
        }

        if (totalCount == 0 && items != null) {
            totalCount = items.size();
        }

        return totalCount;
    }

    public ProgressSummary(int position,
                           BinderTransaction.StepGroupSummary header,
                           List<BinderTransaction.Step> items) {
        this.position = position;
        this.header = header;
        this.items = items;

        // This is the only call to updateStatus, so status, approvedCount and marked are fixed for
        // the life of the instance.
        updateStatus();
    }

    public int getApprovedCount() {
        return approvedCount;
    }

    public int getPosition() {
        return position;
    }

    public int getStatus() {
        return status;
    }

    public List<BinderTransaction.Step> getItems() {
        return items;
    }

    /**
     * True only when updateStatus settled on 30.
     */
    public boolean isComplete() {
        return status == 30;
    }

    /**
     * True only for status 20.
     */
    public boolean isActive() {
        return status == 20;
    }

    public boolean isMarked() {
        return marked;
    }

    /**
     * True when any step of the group carries action logs, which the row marks with its badge.
     */
    public boolean hasUnread() {
        if (items != null) {
            for (BinderTransaction.Step item : items) {
                if (item.hasActionLogs()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * More than one step; false for a null list.
     */
    public boolean hasMultiple() {
        return items != null && items.size() > 1;
    }
}
