/*
 * Display data for one membership plan; price and every other field are plain strings.
 */
package com.talsavo.app

internal data class MembershipPlan(
    val id: String,
    val title: String,
    val price: String,
    val priceNote: String,
    val description: String,
    val badge: String,
)
