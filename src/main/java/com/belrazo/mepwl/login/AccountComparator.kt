/*
 * Sorts org configs so larger orgDomainIntegrationSequence values come first by swapping the
 * compareValues arguments, and a null config throws from the !! operator.
 */
package com.belrazo.mepwl.login

import app.model.OrgConfig

// Orders by descending sequence.
class AccountComparator : Comparator<OrgConfig> {
    override fun compare(o1: OrgConfig?, o2: OrgConfig?): Int {
        return compareValues(
            o2!!.orgDomainIntegrationSequence,
            o1!!.orgDomainIntegrationSequence
        )
    }
}
