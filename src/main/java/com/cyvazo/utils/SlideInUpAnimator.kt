package com.cyvazo.utils

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * Item animator for the support chat list; uses the default add, remove and move animations.
 */
class SlideInUpAnimator : DefaultItemAnimator()
