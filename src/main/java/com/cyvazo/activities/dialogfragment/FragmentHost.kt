package com.cyvazo.activities.dialogfragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** The activity hosting a fragment; BaseFragment and the dialogs and sheets here read it under this name. */
val Fragment.lifecycleActivity: FragmentActivity? get() = activity

@JvmName("lifecycleActivityOf")
fun Fragment.getLifecycleActivity(): FragmentActivity? = lifecycleActivity
