/*
 * Receives the asynchronous callbacks of the Amazon in-app purchasing service and forwards each
 * result to the AmazonIapManager given at construction. Each callback branches on the response
 * status. On success it stores the user id and marketplace in the manager before it handles
 * receipts or product data. On failure it reports false or a failure result instead. Purchase
 * updates arrive in pages: while more remain, the updates callback asks the service for the next
 * page, and that page comes back through the same method.
 */
package com.fenvidex.businesscardreader.billing.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.fenvidex.businesscardreader.Log;

import java.util.Map;

public class AmazonPurchasingListener implements PurchasingListener {
    private static final String TAG = "AmazonPurchasingListnr";
    /**
     * Manager that receives every outcome; it is fixed at construction and all four callbacks call
     * into it.
     */
    private final AmazonIapManager iapManager;

    public AmazonPurchasingListener(AmazonIapManager iapManager) {
        super();
        this.iapManager = iapManager;
    }

    public void onUserDataResponse(UserDataResponse response) {
        Log.d("AmazonPurchasingListnr", "onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus:" + response.getRequestStatus() + ")", 3);
        UserDataResponse.RequestStatus status = response.getRequestStatus();
        // On success the id and marketplace are stored and refreshUpdateUser gets true; FAILED and
        // NOT_SUPPORTED set both values to null so no earlier user stays set.
        switch(status) {
            case SUCCESSFUL: {
                String userId = response.getUserData().getUserId();
                String marketplace = response.getUserData().getMarketplace();
                Log.d("AmazonPurchasingListnr", "onUserDataResponse: get user id (" + userId + ", marketplace (" + marketplace + ")", 3);
                this.iapManager.setAmazonUserId(userId, marketplace);
                this.iapManager.refreshUpdateUser(true);
                break;
            }
            case FAILED:
            case NOT_SUPPORTED: {
                Log.d("AmazonPurchasingListnr", "onUserDataResponse failed, status code is " + status, 3);
                this.iapManager.setAmazonUserId(null, null);
                this.iapManager.refreshUpdateUser(false);
                break;
            }
        }
    }

    public void onProductDataResponse(ProductDataResponse response) {
        ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Log.d("AmazonPurchasingListnr", "onProductDataResponse: RequestStatus (" + status + ")", 3);
        switch(status) {
            case SUCCESSFUL: {
                int unavailableCount = 0;
                // Unavailable SKUs are only counted and logged; they are not passed to the
                // manager, which learns only whether the request succeeded.
                for(String productId: response.getUnavailableSkus()) {
                    ++unavailableCount;
                    Log.d("AmazonPurchasingListnr", "Unavailable SKU:" + productId, 3);
                }

                if(unavailableCount > 0) {
                    Log.d("AmazonPurchasingListnr", "onProductDataResponse: " + unavailableCount + " unavailable skus", 3);
                }

                Map<String, Product> productData = response.getProductData();
                // Each product is looked up by its key and logged with title, type, SKU, price and
                // description; the map itself is not handed on.
                for(String productId : productData.keySet()) {
                    Product product = productData.get(productId);
                    Log.d("AmazonPurchasingListnr", String.format("Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", product.getTitle(), product.getProductType(), product.getSku(), product.getPrice(), product.getDescription()), 3);
                }

                this.iapManager.refreshProductData(true);
                break;
            }
            case FAILED:
            case NOT_SUPPORTED: {
                Log.d("AmazonPurchasingListnr", "onProductDataResponse: failed, should retry request", 3);
                this.iapManager.refreshProductData(false);
                break;
            }
        }
    }

    public void onPurchaseResponse(PurchaseResponse response) {
        // The request id and user data are read before the switch, so the log line is written for
        // every status.
        String id = response.getRequestId().toString();
        String userId = response.getUserData().getUserId();
        PurchaseResponse.RequestStatus status = response.getRequestStatus();
        Log.d("AmazonPurchasingListnr", "onPurchaseResponse: requestId (" + id + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")", 3);
        switch(status) {
            case SUCCESSFUL: {
                Receipt receipt = response.getReceipt();
                // The user is stored before handleReceipt runs, so the manager already holds the
                // purchasing user and marketplace when it processes the receipt.
                this.iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                Log.d("AmazonPurchasingListnr", "onPurchaseResponse: receipt json:" + receipt.toJSON(), 3);
                this.iapManager.handleReceipt(receipt, response.getUserData());
                // Only a successful purchase passes a payload, the receipt's JSON text; every
                // other status below reports its result with an empty string.
                this.iapManager.purchaseResult(AmazonIapManager.PurchaseResult.SUCCESSFUL, receipt.toJSON().toString());
                break;
            }
            case ALREADY_PURCHASED: {
                Log.d("AmazonPurchasingListnr", "onPurchaseResponse: already purchased, should never get here for a consumable.", 3);
                this.iapManager.purchaseResult(AmazonIapManager.PurchaseResult.ALREADY_PURCHASED, "");
                break;
            }
            case INVALID_SKU: {
                Log.d("AmazonPurchasingListnr", "onPurchaseResponse: invalid SKU!", 3);
                this.iapManager.purchaseResult(AmazonIapManager.PurchaseResult.INVALID_SKU, "");
                break;
            }
            case FAILED: {
                Log.d("AmazonPurchasingListnr", "onPurchaseResponse: failed so remove purchase request from local storage", 3);
                this.iapManager.purchaseResult(AmazonIapManager.PurchaseResult.FAILED, "");
                break;
            }
            case NOT_SUPPORTED: {
                Log.d("AmazonPurchasingListnr", "onPurchaseResponse: NOT_SUPPORTED", 3);
                this.iapManager.purchaseResult(AmazonIapManager.PurchaseResult.NOT_SUPPORTED, "");
                break;
            }
        }
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.d("AmazonPurchasingListnr", "onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus() + ") userId (" + response.getUserData().getUserId() + ")", 3);
        PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch(status) {
            case SUCCESSFUL: {
                this.iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                // Each receipt in this page is handed to the manager with the same user data.
                for(Receipt receipt : response.getReceipts()) {
                    this.iapManager.handleReceipt(receipt, response.getUserData());
                }

                // When hasMore is true, getPurchaseUpdates(false) asks for the next page without a
                // reset, and that page arrives as another call to this method.
                if(response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }

                // This runs once per successful page, including pages that have more after them,
                // so the manager may get true several times in one refresh.
                this.iapManager.refreshUpdatesResponse(true);
                break;
            }
            case FAILED:
            case NOT_SUPPORTED: {
                Log.d("AmazonPurchasingListnr", "onProductDataResponse: failed, should retry request", 3);
                this.iapManager.refreshUpdatesResponse(false);
                break;
            }
        }
    }
}
