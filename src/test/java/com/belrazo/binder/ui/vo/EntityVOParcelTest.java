/*
 * Round-trips an EntityVO through Parceler's generated wrapper and an Android Parcel. It checks
 * that a new object returns with both ids set and that it is equal to the original, with the same
 * hash code.
 */
package com.belrazo.binder.ui.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntityVOParcelTest {
    @Test
    public void valueObjectSurvivesAParcelThroughParceler() {
        EntityVO vo = new EntityVO();
        vo.setObjectId("board-7");
        vo.setItemId("item-3");

        // Parcels.wrap finds the generated EntityVO$$Parcelable by name.
        Parcelable wrapped = Parcels.wrap(vo);
        Parcel parcel = Parcel.obtain();
        wrapped.writeToParcel(parcel, 0);
        // The position is rewound to 0 after writing, so the creator reads from the start of the
        // parcel.
        parcel.setDataPosition(0);
        // The generated CREATOR is used directly to read the wrapper back, and unwrap then returns
        // the EntityVO inside it.
        EntityVO back = Parcels.unwrap(EntityVO$$Parcelable.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        // A separate instance that is still equal shows that equals and hashCode compare fields,
        // not identity.
        assertNotSame(vo, back);
        assertEquals("board-7", back.getObjectId());
        assertEquals("item-3", back.getItemId());
        assertEquals(vo, back);
        assertEquals(vo.hashCode(), back.hashCode());
    }
}
