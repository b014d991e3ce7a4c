package com.belrazo.binder.ui.action

import android.widget.ImageView
import android.widget.TextView
import com.belrazo.mepsdk.widget.MXCoverView
import app.model.BinderMember

/**
 * Supplies the layout and flags for a member row and binds one member into its views.
 */
interface MemberRowBinder {

    fun getLayoutResId(): Int

    fun isClickable(): Boolean

    fun isCheckable(): Boolean

    fun isDividerVisible(): Boolean

    fun bindView(member: BinderMember?, avatar: MXCoverView, title: TextView, status: TextView, badge: ImageView)
}
