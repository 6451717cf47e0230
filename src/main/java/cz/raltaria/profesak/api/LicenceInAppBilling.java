/*
 * Tracks which in-app products the user owns: three per-group flags in a static array and a
 * whole-bundle flag, both shared by every instance and mirrored to default SharedPreferences under
 * locale-suffixed keys. onCreate must run first, because it sets the context, restores the saved
 * flags and builds the BillingClient that reports back to this object. initiateInAppBilling
 * connects, replaces the flags with the store's list of owned products (or clears them when the
 * list is empty) and falls back to the saved flags when setup fails, then notifies its listener.
 * purchase looks up the product and launches the billing flow, whose outcome arrives in
 * onPurchasesUpdated and can only add flags. The static isPurchased and isAnyGroupPurchased read
 * the shared flags from anywhere.
 */
package cz.raltaria.profesak.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.listener.OkCancelListener;
import cz.raltaria.profesak.listener.Result;
import cz.raltaria.profesak.utils.OtherUtils;

import java.util.List;

/**
 * Registered as the BillingClient's PurchasesUpdatedListener in onCreate, so the result of every
 * flow launched by initiatePurchase comes back to onPurchasesUpdated.
 */
public class LicenceInAppBilling implements PurchasesUpdatedListener {
    /**
     * Used for preferences, strings and toasts, and cast to Activity when a billing flow is
     * launched, so purchase needs an Activity here.
     */
    private Context context = null;
    private BillingClient billingClient = null;
    private static final String KEY_PURCHASED_ITEMS = "LicenceInAppBilling.purchasedItems";
    /**
     * Counts price lookups that ended in onCancel across all checkPriceAsync calls on this
     * instance; once it is past 3, every further failure goes straight to the caller's onCancel.
     */
    private int checkPriceTryNum = 0;

    // Zakoupene skupiny, 3 polozky
    private static boolean[][] purchaseArr = new boolean[1][3];
    /**
     * True when the product for group -1 is owned. isPurchased(-1) returns it, and it makes
     * isAnyGroupPurchased true whatever the purchaseArr flags above say (one row, indexed by group
     * 0..2).
     */
    private static boolean purchasedAll = false;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // On OK, handleNewPurchases only turns flags on. Flags are saved when the list is
        // non-null, and the success toast appears whenever any group is owned, including groups
        // bought earlier.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                Log.d("AAA", "onPurchasesUpdated, OK:  " + billingResult.getDebugMessage());
                boolean purchaseOK = handleNewPurchases(purchases);
                if (purchaseOK) {
                    savePurchasesToPreferences();
                }
                if (isAnyGroupPurchased()) {
                    OtherUtils.toastAsync(context, context.getString(R.string.purchase_OK), Toast.LENGTH_LONG, 1);
                }
                break;
            // A cancelled flow gets the same generic billing error toast as a failure and leaves
            // the flags unchanged.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.d("AAA", "onPurchasesUpdated, userCanceled");
                OtherUtils.toastAsync(context, context.getString(R.string.billingError), Toast.LENGTH_LONG, 2);
                break;
            // No toast and no change to the flags for an already owned product.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.d("AAA", "onPurchasesUpdated, itemAlreadyOwned");
                break;
            // Other codes append the library's debug message; trim drops the trailing space when
            // that message is empty.
            default:
                Log.d("AAA", "onPurchasesUpdated, DEFAULT: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                OtherUtils.toastAsync(context, (context.getString(R.string.billingError) + " " + billingResult.getDebugMessage()).trim(), Toast.LENGTH_LONG, 2);
        }

    }

    public void onCreate(Context context) {
        this.context = context;
        // Loading before the client is built lets the static queries answer from saved state while
        // the connection is not yet ready.
        loadPurchasesFromPreferences();
        // setListener(this) is what routes purchase results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this.context).enablePendingPurchases().setListener(this).build();
    }

    /**
     * Ends the billing connection. Any exception is only printed, so teardown never throws to the
     * caller.
     */
    public void onDestroy() {
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isConnected() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Returns at once; the outcome is reported later through onPurchasesUpdated or an error toast.
     */
    public void purchase(String purchaseId) {
        initiatePurchase(purchaseId);
    }


    /**
     * Signals that the flags now reflect either the store's answer or the saved preferences, so
     * callers can read isPurchased.
     */
    public interface OnCheckingPurchaseListener {
        void checkingFinished();
    }


    /**
     * Needs onCreate to have built billingClient. Every outcome path (query answered, setup
     * failed, service disconnected) ends in checkingFinished.
     */
    public void initiateInAppBilling(final OnCheckingPurchaseListener listener) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                    billingClient.queryPurchasesAsync(
                            queryPurchasesParams,
                            new PurchasesResponseListener() {
                                public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                                    // A non-empty list makes handlePurchases overwrite all three
                                    // flags and purchasedAll with what the store returned, so a
                                    // product no longer listed, or listed but not in PURCHASED
                                    // state, loses its flag.
                                    if (purchases != null && purchases.size() > 0) {

                                        Log.d("AAA", "initiateInAppBilling before handle purchases ***********");
                                        boolean purchaseOK = handlePurchases(purchases);
                                        if (purchaseOK) {
                                            savePurchasesToPreferences();
                                        }
                                        Log.d("AAA", "initiateInAppBilling after  handle purchases ***********");
                                    } else {
                                        // With no purchases at all, every flag is cleared and
                                        // saved, so saved flags cannot outlive an empty store
                                        // answer.
                                        Log.d("AAA", "initiateInAppBilling SUBSCRIPTION_NOT_FOUND -----------");
                                        purchasedAll = false;
                                        resetPurchases();
                                        savePurchasesToPreferences();
                                    }
                                    // In-memory flags are already updated here; the preference
                                    // write from apply may still be pending.
                                    listener.checkingFinished();
                                    Log.d("AAA", "initiateInAppBilling listener.checkingFinished()");
                                }
                            }
                    );

                } else {
                    // Setup failed, so the last saved flags are used instead of the store's
                    // answer.
                    loadPurchasesFromPreferences();
                    listener.checkingFinished();
                    Log.d("AAA", "initiateInAppBilling listener.checkingFinished(), getResponseCode != OK");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Same fallback as a failed setup: saved flags, then notify.
                loadPurchasesFromPreferences();
                listener.checkingFinished();
            }
        });
    }


    /**
     * A missing key yields "", which parsePurchaseStr turns into all three flags false. The key
     * depends on the current locale abbreviation, so each language keeps its own saved set.
     */
    public void loadPurchasesFromPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String purchased = prefs.getString(getPurchasedPrefKey(), "");
        parsePurchaseStr(purchased);

        boolean purchasedAllB = prefs.getBoolean(getPurchasedAllPrefKey(), false);
        purchasedAll = purchasedAllB;
    }

    /**
     * Writes the three flags as text such as "1;0;1" plus the bundle flag; apply saves
     * asynchronously.
     */
    public void savePurchasesToPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(getPurchasedPrefKey(), this.getSerializedPurchaseArr());
        editor.putBoolean(getPurchasedAllPrefKey(), purchasedAll);
        editor.apply();
    }

    /**
     * Vraci true, pokud je nejaka skupina zakoupena
     */
    public static boolean isAnyGroupPurchased() {
        // With the array allocated as [1][3], this checks one row of three flags, e.g.
        // {false,true,false} returns true.
        int groupsCount = purchaseArr.length;
        int intCount = purchaseArr[0].length;
        if (purchasedAll) {
            return true;
        }

        for (int ii = 0; ii < groupsCount; ii++) {
            for (int jj = 0; jj < intCount; jj++) {
                if (purchaseArr[ii][jj]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param group    -1 = purchased all
     */
    public static boolean isPurchased(int group) {
        // -1 gives purchasedAll alone, and purchasedAll does not set the group flags. An index
        // outside 0..2 throws ArrayIndexOutOfBoundsException, which is caught and reported as not
        // purchased.
        try {
            if (group == -1) {
                return purchasedAll;
            }
            return purchaseArr[0][group];
        }catch( Exception ex){
            return false;
        }
    }

    /**
     * Rozpisuje retezec na jednotlive skupiny
     */
    private void parsePurchaseStr(String str) {

        try {
            // Resetting first means missing fields stay false. For example "1;0" gives
            // {true,false,false}, and "" splits into one empty item, giving all false. Fields past
            // the third are ignored.
            resetPurchases();
            String[] items = str.split("[;]");

            for (int ii = 0; ii < items.length && ii < 3; ii++) {
                if (items[ii].equalsIgnoreCase("1"))
                    purchaseArr[0][ii] = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears only the group flags; purchasedAll is handled separately by the callers.
     */
    private void resetPurchases() {
        for (int ii = 0; ii < 3; ii++) {
            purchaseArr[0][ii] = false;
        }
    }

    /**
     * Always emits three fields, e.g. {true,false,true} becomes "1;0;1", which is the format
     * parsePurchaseStr reads back.
     */
    private String getSerializedPurchaseArr() {
        StringBuilder sb = new StringBuilder(100);
        boolean firstItem = true;
        for (int ii = 0; ii < 3; ii++) {
            if (!firstItem) {
                sb.append(";");
            }
            if (purchaseArr[0][ii]) {
                sb.append("1");
            } else {
                sb.append("0");
            }
            firstItem = false;
        }
        return sb.toString();
    }

    /**
     * Evaluated at each call, so a change in locale abbreviation switches which saved set load and
     * save use.
     */
    private static String getPurchasedPrefKey() {
        return KEY_PURCHASED_ITEMS + LanguageHelper.getLocaleAbbreviation();
    }
    /**
     * The bundle flag's key inserts ".all" before the locale abbreviation.
     */
    private static String getPurchasedAllPrefKey() {
        return KEY_PURCHASED_ITEMS + ".all" + LanguageHelper.getLocaleAbbreviation();
    }


    /**
     * Silently skipped when the client is missing or not ready. The response is only logged, so a
     * failed acknowledgement leaves no trace in the flags.
     */
    public void acknowledgePurchase(Purchase purchase) {
        if (billingClient == null) {
            return;
        }
        if (!billingClient.isReady()) {
            return;
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d("AAA", "acknowledgePurchase billingResult.getResponseCode() = " + billingResult.getResponseCode());
                Log.d("AAA", "acknowledgePurchase billingResult.getDebugMessage() = " + billingResult.getDebugMessage());
            }
        });



    }

    /**
     * Query for a single in-app (one-time) product with the given id.
     */
    private QueryProductDetailsParams getProductDetailParams(String purchaseId) {
        return QueryProductDetailsParams.newBuilder().
                setProductList(
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(purchaseId)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()))
                .build();
    }

    /**
     * @param unlimitedId
     * @param listener    listener.onOK vraci formatovanou cenu v Result.data jako String
     */
    public void getUnlimitedPriceAsync(final String unlimitedId, final OkCancelListener listener) {
        // onOK is called once for each returned product that has a one-time offer, with the
        // formatted price string as the Result data. A non-OK response calls onCancel(null).
        // Exceptions while starting the query are only printed.
        try {
            if (billingClient != null && billingClient.isReady()) {
                final QueryProductDetailsParams queryProductDetailsParams = getProductDetailParams(unlimitedId);
                billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                                 List<ProductDetails> productDetailsList) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for (ProductDetails productDetails : productDetailsList) {
                                        if (productDetails != null) {

                                            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                                            if (offerDetails != null) {
                                                listener.onOK(new Result(Integer.valueOf(0), "", offerDetails.getFormattedPrice()));
                                            }

                                        }
                                    }
                                } else {
                                    listener.onCancel(null);
                                }
                            }
                        }
                );

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pokusi se zjistit cenu; po vice nez 3 neuspesnych pokusech vyvola priceListener.onCancel()
     * @param unlimitedId
     * @param priceListener listener.onOK vraci cenu v Result.data jako String
     */
    public void checkPriceAsync(final String unlimitedId, final OkCancelListener priceListener) {
        // Worked retry count: failures 1, 2 and 3 each schedule a new lookup, and the fourth
        // failure calls priceListener.onCancel. Because the counter is never cleared, a later call
        // on the same instance starts with the attempts already used.
        getUnlimitedPriceAsync(unlimitedId, new OkCancelListener() {
            @Override
            public void onOK(Result result) {
                Log.d("AAA", "LicenceInAppBilling.checkPriceAsync OK");
                String priceStr = (String) result.getData();
                priceListener.onOK(new Result(Integer.valueOf(0), "", priceStr));

            }

            @Override
            public void onCancel(Result result) {
                checkPriceTryNum++;

                if (checkPriceTryNum <= 3) {
                    Log.d("AAA", "LicenceInAppBilling.checkPriceAsync " + checkPriceTryNum);
                    // Waits 300 ms on a new thread before repeating the whole lookup. An
                    // interruption or other exception ends the retry chain without notifying
                    // priceListener.
                    new Thread() {
                        public void run() {
                            try {
                                sleep(300);
                                checkPriceAsync(unlimitedId, priceListener);
                            } catch (Exception ex) {
                            }
                        }
                    }.start();

                } else {
                    priceListener.onCancel(null);
                }
            }
        });
    }

    /**
     * Asks for the product's details first, because launchBillingFlow needs a ProductDetails
     * object; only the first returned entry is used.
     */
    private void initiatePurchase(final String productId) {
        if (billingClient != null && billingClient.isReady()) {
            Log.d("AAA", "initiatePurchase billingClient.isReady() == true");
            final QueryProductDetailsParams queryProductDetailsParams = getProductDetailParams(productId);
            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                if (productDetailsList != null && productDetailsList.size() > 0) {
                                    ProductDetails productDetailT = productDetailsList.get(0);
                                    if (productDetailT != null) {
                                        ImmutableList productDetailsParamsList =
                                                ImmutableList.of(
                                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                .setProductDetails(productDetailsList.get(0))
                                                                .build()
                                                );
                                        // Launch the billing flow
                                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                .setProductDetailsParamsList(productDetailsParamsList)
                                                .build();
                                        // launchBillingFlow only reports whether the flow could
                                        // start; the purchase itself is reported later in
                                        // onPurchasesUpdated.
                                        int responseCode = billingClient.launchBillingFlow((Activity) context, billingFlowParams).getResponseCode();
                                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                                            OtherUtils.toast(context, (context.getString(R.string.billingError) + " " + billingResult.getDebugMessage()).trim(), Toast.LENGTH_LONG, 2);
                                        }
                                    } else {
                                        OtherUtils.toast(context, context.getString(R.string.billingError), Toast.LENGTH_LONG, 2);
                                    }
                                }
                            } else {
                                OtherUtils.toast(context, (context.getString(R.string.billingError) + " " + billingResult.getDebugMessage()).trim(), Toast.LENGTH_LONG, 2);
                            }
                        }
                    }
            );
        } else {
            OtherUtils.toast(context, context.getString(R.string.billingError), Toast.LENGTH_LONG, 2);
        }
    }

    /**
     * Nastavi zakoupene itemy z API googli, vraci true pokud byl seznam zadan, jinak false.
     *
     * @param purchases
     */
    private boolean handlePurchases(List<Purchase> purchases) {
        if (purchases == null) {
            return false;
        } else {
            for (int ii = 0; ii < 3; ii++) {
                purchaseArr[0][ii] = isPurchased(purchases, getPremiumGooglePlayId(LanguageHelper.getLocaleAbbreviation(), ii));
            }

            purchasedAll = isPurchased(purchases, getPremiumGooglePlayId(LanguageHelper.getLocaleAbbreviation(), -1));
        }
        return true;
    }

    /**
     * Nove zakoupene skupiny nastavi na true, drive zakoupene nemeni
     */
    private boolean handleNewPurchases(List<Purchase> purchases) {
        if (purchases == null) {
            return false;
        } else {

            for (int ii = 0; ii < 3; ii++) {
                if (isPurchased(purchases, getPremiumGooglePlayId(LanguageHelper.getLocaleAbbreviation(), ii))) {
                    purchaseArr[0][ii] = true;
                }
            }

            if (isPurchased(purchases, getPremiumGooglePlayId(LanguageHelper.getLocaleAbbreviation(), -1))) {
                purchasedAll = true;
            }
        }
        return true;
    }

    /**
     * vraci true pokud je pritomna zadana zaplacena transakce (purchase id), jinak false
     *
     * @param purchases
     * @param purchaseId - nazev purchase productId
     */
    private boolean isPurchased(List<Purchase> purchases, final String purchaseId) {

        // Returns true for the first purchase that contains the id and is PURCHASED, acknowledging
        // it on the way if needed. A matching purchase in another state does not stop the search.
        if( purchases == null){
            return false;
        }

        for (Purchase purchase : purchases) {
            if( isPurchaseIdInList(purchase.getProducts(), purchaseId)){
                Log.d("AAA", "isPurchaseIdInList == true");

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Log.d("AAA", "purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED");

                    Log.d("AAA", "handlePurchases purchase.isAcknowledged() = " + purchase.isAcknowledged());
                    if (!purchase.isAcknowledged()) {
                        acknowledgePurchase(purchase);
                    }

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Case-insensitive match; a null product list counts as no match.
     */
    private boolean isPurchaseIdInList( List<String> productIds, final String purchaseId){
        if( productIds != null){
            for( String productId : productIds ){
                if(productId.equalsIgnoreCase(purchaseId)){
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Vraci purchase id pro google play
     * @param languageAbbr
     * @param group skupina, pro all -1
     */
    public static String getPremiumGooglePlayId(final String languageAbbr, final int group) {
        // Builds "cz.raltaria.profesak.<languageAbbr>.<text>", where the last part comes from
        // Question.translateGroupForBilling(group). handlePurchases and handleNewPurchases call it
        // for groups 0..2 and -1.
        return String.format("cz.raltaria.profesak.%s.%s", languageAbbr,  Question.translateGroupForBilling(group));
    }
}
