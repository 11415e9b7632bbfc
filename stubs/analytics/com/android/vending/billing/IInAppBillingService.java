/*
 * Stand-in for the legacy Google Play In-app Billing v3 AIDL interface
 * (com.android.vending.billing.IInAppBillingService), which is not served as a library.
 * The app only declares a field of this type (billing/Billing); it calls no member of it.
 */
package com.android.vending.billing;

public interface IInAppBillingService {
}
