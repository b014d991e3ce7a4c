/*
 * Base value object keyed by an object id and an item id, with equality and hashing built from
 * exactly those two strings.
 */
package com.belrazo.binder.ui.vo;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import org.parceler.Parcel;

@Parcel
public class EntityVO {
    private String mObjectId, mItemId;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass rather than using instanceof means two subclasses with the same ids,
        // such as a TeamMemberVO and a ChecklistTemplateVO, are never equal.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        final EntityVO vo = (EntityVO) obj;
        return (new EqualsBuilder().append(this.mObjectId, vo.mObjectId)
                .append(this.mItemId, vo.mItemId)).isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects always hash alike; 17 and 37 are
        // the builder's starting value and multiplier.
        return (new HashCodeBuilder(17, 37).append(this.mObjectId).append(this.mItemId)).toHashCode();
    }

    public String getItemId() {
        return mItemId;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setItemId(String itemId) {
        this.mItemId = itemId;
    }

    public void setObjectId(String objectId) {
        this.mObjectId = objectId;
    }
}
