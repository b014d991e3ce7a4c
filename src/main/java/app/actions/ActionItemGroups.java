/*
 * Holds action transactions grouped by state (pending, in progress, overdue, completed, archived),
 * with counts for the first four groups that start at zero.
 */
package app.actions;

import java.util.List;

import app.model.Transaction;

public class ActionItemGroups {
    public int pendingCount = 0;
    public int inProgressCount = 0;
    public int overdueCount = 0;
    public int completedCount = 0;
    public List<Transaction> pending;
    public List<Transaction> inProgress;
    public List<Transaction> overdue;
    public List<Transaction> completed;
    public List<Transaction> archived;
}
