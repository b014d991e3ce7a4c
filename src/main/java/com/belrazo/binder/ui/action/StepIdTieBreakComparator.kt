/*
 * Wraps another step comparator and, when that comparator reports a tie, puts the step with the
 * later createdTime first. For two steps with equal order and created times 100 and 200, the step
 * with 200 sorts first.
 */
package com.belrazo.binder.ui.action

import app.model.WorkflowStep

class StepIdTieBreakComparator(private val comparator: Comparator<WorkflowStep>) :
    Comparator<WorkflowStep> {
    override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
        var r = comparator.compare(o1, o2)
        if (r == 0) {
            // tie-break by created time, desc
            r = compareValues(o2.createdTime, o1.createdTime)
        }
        return r
    }
}
