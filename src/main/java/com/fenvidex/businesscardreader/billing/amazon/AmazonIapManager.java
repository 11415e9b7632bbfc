package com.fenvidex.businesscardreader.billing.amazon;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.fenvidex.businesscardreader.BillingActivity;
import com.fenvidex.businesscardreader.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridges AmazonPurchasingListener (Amazon IAP responses) to BillingActivity.
 * The credits are consumables: a receipt is fulfilled (PurchasingService.notifyFulfillment)
 * after BillingActivity has been told about it through the callback.
 */
public class AmazonIapManager {
    private static final String TAG = "AmazonIapManager";

    public enum PurchaseResult {
        SUCCESSFUL,
        ALREADY_PURCHASED,
        INVALID_SKU,
        FAILED,
        NOT_SUPPORTED,
        LEFT_EVENT
    }

    public interface AmazonIapManagerCallbackListener {
        void callback(PurchaseResult callback, String result);
    }

    private final BillingActivity activity;
    private final AmazonIapManagerCallbackListener listener;
    private String amazonUserId;
    private String amazonMarketplace;
    // receipts handed over by handleReceipt, waiting for the grant and the fulfillment
    private final List<Receipt> pendingReceipts = new ArrayList<>();

    public AmazonIapManager(BillingActivity activity, AmazonIapManagerCallbackListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setAmazonUserId(String userId, String marketplace) {
        Log.d(TAG, "setAmazonUserId: " + userId + "; marketplace: " + marketplace);
        amazonUserId = userId;
        amazonMarketplace = marketplace;
    }

    public void refreshUpdateUser(boolean isOk) {
        activity.setIsAmazonGetUser(isOk);
    }

    public void refreshProductData(boolean isOk) {
        activity.setIsAmazonProductData(isOk);
    }

    /**
     * End of a purchase-updates response: the consumables it returned were bought
     * but never fulfilled, so they are granted now.
     */
    public void refreshUpdatesResponse(boolean isOk) {
        activity.setIsAmazonUpdatesResponse(isOk);
        grantPendingReceipts();
    }

    public void handleReceipt(Receipt receipt, UserData userData) {
        Log.d(TAG, String.format("handleReceipt: %s; sku: %s; canceled: %s; user: %s (%s)", receipt.getReceiptId(),
                receipt.getSku(), receipt.isCanceled(), userData.getUserId(), amazonMarketplace));
        if (receipt.isCanceled()) {
            return;
        }
        synchronized (pendingReceipts) {
            pendingReceipts.add(receipt);
        }
    }

    public void purchaseResult(final PurchaseResult result, final String receiptJson) {
        Log.d(TAG, "purchaseResult: " + result + "; user: " + amazonUserId);
        if (result == PurchaseResult.SUCCESSFUL) {
            grantPendingReceipts();
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.callback(result, receiptJson);
            }
        });
    }

    private void grantPendingReceipts() {
        final List<Receipt> receipts;
        synchronized (pendingReceipts) {
            receipts = new ArrayList<>(pendingReceipts);
            pendingReceipts.clear();
        }
        for (final Receipt receipt : receipts) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.callback(PurchaseResult.SUCCESSFUL, receipt.toJSON().toString());
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    Log.d(TAG, "notifyFulfillment: " + receipt.getReceiptId());
                }
            });
        }
    }
}
