package com.talsavo.app

import androidx.annotation.DrawableRes

internal data class NewUserOnboardingPage(
    @DrawableRes val imageRes: Int,
    val title: String,
    val body: String
)
