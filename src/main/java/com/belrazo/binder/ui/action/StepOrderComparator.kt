/*
 * Orders steps by ascending orderNumber and returns 0 on equal numbers, leaving ties to a wrapper
 * such as StepIdTieBreakComparator.
 */
package com.belrazo.binder.ui.action

import app.model.WorkflowStep

class StepOrderComparator : Comparator<WorkflowStep> {
    override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
        // by order number, asc
        return compareValues(o1.orderNumber, o2.orderNumber)
    }
}
