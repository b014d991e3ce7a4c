/*
 * A member whose full name is just mockName; the picker adds one as its "Unassigned" entry.
 * Equality and the hash depend only on that name, so two MockUsers with the same name are equal.
 */
package com.belrazo.binder.ui.action

import app.model.BinderMember

class MockUser(var mockName: String = "") : BinderMember() {

    override fun getFullName(): String? {
        return mockName
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MockUser) return false

        if (mockName != other.mockName) return false

        return true
    }

    override fun hashCode(): Int {
        return mockName.hashCode()
    }

    override fun toString(): String {
        return "MockUser(mockName=$mockName)"
    }
}
