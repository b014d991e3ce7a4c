/*
 * Sorts workflow steps by orderNumber, smallest first. It has no tie-break of its own, so equal
 * orders compare as 0.
 */
package com.belrazo.binder.ui.action

import app.model.WorkflowStep

class StepOrderAscComparator : Comparator<WorkflowStep> {
    override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
        // by order number, asc
        return compareValues(o1.orderNumber, o2.orderNumber)
    }
}
