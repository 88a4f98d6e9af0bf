// Stands in for billing-ktx's suspend extension acknowledgePurchase (Play Billing 4.x).
package com.android.billingclient.api

/**
 * Returns at once without suspending, unlike billing-ktx's acknowledgePurchase, which suspends
 * until the Play Store answers.
 */
suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult = acknowledge(params)
