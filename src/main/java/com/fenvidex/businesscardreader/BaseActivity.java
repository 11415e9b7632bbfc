package com.fenvidex.businesscardreader;

/**
 * Base of the screens that refresh themselves after settings, socket or OCR events
 * (MainBaseActivity, IntroActivity, VcardDataActivity, EditBaseActivity).
 * Prefs calls onUpdate()/onUpdateAddons() after it has loaded the remote settings.
 */
public class BaseActivity extends ZeroActivity {

    // refresh the screen state; screens with state override it
    protected void onUpdate() {
    }

    // refresh the add-ons (banners, offers) after new remote settings; screens with add-ons override it
    protected void onUpdateAddons() {
    }
}
