package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/**
 * A UI view object of a user's contact: only the two ids.
 */
@Parcel
public class UserContactVO extends EntityVO {
}
