package com.talsavo.app

import androidx.annotation.DrawableRes

private data class NewUserOnboardingPage(
    @DrawableRes val imageRes: Int,
    val title: String,
    val body: String
)
