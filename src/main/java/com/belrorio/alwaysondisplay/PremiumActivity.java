/*
 * Shows a premium-upgrade screen and drives a single in-app purchase through the billing library.
 * onCreate builds the views and draws them from the locally saved premium flag, then connects the
 * billing client. Once connected, it loads the product price, then re-reads owned purchases, saves
 * the premium flag and redraws. Tapping the premium panel launches the purchase flow, and its
 * results arrive in onPurchasesUpdated, which saves the flag and redraws again. Every billing call
 * passes through executeBillingRequest, which reconnects first whenever mIsBillingServiceConnected
 * is false, and onDestroy ends the connection through releaseResources.
 */
package com.belrorio.alwaysondisplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.alwaysondisplay.util.Globals;

import java.util.ArrayList;
import java.util.List;

public class PremiumActivity extends Activity implements PurchasesUpdatedListener, BillingDynamics, View.OnClickListener, ActivityDynamics {
	public static final String TAG = "PremiumActivity";
	
	/**
	 * Kept so the anonymous listeners can pass this instance to the Globals helpers as the Context
	 * and to launchBillingFlow as the Activity.
	 */
	private Activity activity;
	Resources res;
	
	View vPremium;
	ImageView iPremiumHeader;
	TextView tPremiumTitle, tPremiumDetail, tPremiumMessage;
	ImageView iPremiumControlIndicator, iPremiumControlAction;
	TextView tPremiumControlTitle, tPremiumControlDetail, tPremiumControlMessage;
	TextView tPremiumControlAction;
	
	ImageButton vClose;
	
	/**
	 * Filled from the PREMIUM_TITLE and PREMIUM_MESSAGE extras; a missing key gives an empty
	 * string, but both stay null when the intent carries no extras at all.
	 */
	String premiumTitle, premiumMessage;
	
	private BillingClient mBillingClient;
	/**
	 * Product details from the last successful query; null until then, and initiatePurchaseFlow
	 * will not launch a purchase while it is null or empty.
	 */
	private List<SkuDetails> mSkuDetailsList;
	/**
	 * Set only by the connection callbacks: true after a setup result of OK, false after a
	 * disconnect.
	 */
	private boolean mIsBillingServiceConnected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_premium);
		
		activity = this;
	    res = getResources();
		
	    // Must run before refreshViews, which writes to every view field set here.
	    initViews();

	    Intent intent = getIntent();
        if (intent != null) {
    	    Bundle extras = intent.getExtras();
    	    if (extras != null) {
    	    	premiumTitle = extras.getString("PREMIUM_TITLE", "");
    	    	premiumMessage = extras.getString("PREMIUM_MESSAGE", "");
    	    }
        }
        
        // The first draw uses the locally saved flag, so the last known state shows before billing
        // answers.
        refreshViews(Globals.isPremiumUser(activity));
        
        initBillingClient();
	}

	@Override
	public void initBillingClient() {
		// This activity is registered as the listener, so completed purchase flows come back
		// through onPurchasesUpdated.
		mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
		// On a successful connection the product query starts, and that query in turn triggers the
		// purchase query.
		startBillingConnection(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Setup successful. Querying inventory.");

				getBillingProducts();
			}
		});
	}

	@Override
	public void startBillingConnection(final Runnable executeOnSuccess) {
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

				// A non-OK setup result leaves the flag unchanged and the runnable unrun; nothing
				// retries here.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					mIsBillingServiceConnected = true;
					if (executeOnSuccess != null) {
						executeOnSuccess.run();
					}
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				// Clearing the flag makes the next executeBillingRequest reconnect before running
				// its request.
				mIsBillingServiceConnected = false;
			}
		});
	}

	@Override
	public void executeBillingRequest(Runnable request) {
		// When disconnected, the request is handed over as the success callback, so it runs only
		// if the new connection reports OK and is dropped otherwise.
		if (mIsBillingServiceConnected) {
			request.run();
		}
		else {
			startBillingConnection(request);
		}
	}

	@Override
	public void getBillingProducts() {
		List<String> skuList = new ArrayList<> ();
		skuList.add("com.belrorio.alwaysondisplay.inapp.premium");
		String itemType = BillingClient.SkuType.INAPP;
		querySkuDetailsAsync(itemType, skuList);
	}

	@Override
	public void querySkuDetailsAsync(final String itemType, final List<String> skuList) {
		// The action label shows the loading text until the query answers with either the price or
		// the error text.
		tPremiumControlAction.setText(res.getString(R.string.loading));
		executeBillingRequest(new Runnable() {
			@Override
			public void run() {
				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				params.setSkusList(skuList).setType(itemType);
				mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
						int responseCode = result.getResponseCode();
						if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
							mSkuDetailsList = skuDetailsList;
							for (SkuDetails skuDetails : skuDetailsList) {
								String sku = skuDetails.getSku();
								String price = skuDetails.getPrice();
								// Only the premium product's entry sets the action label, using
								// the localized price string from its details.
								if ("com.belrorio.alwaysondisplay.inapp.premium".equals(sku)) {
									tPremiumControlAction.setText(price);
								} else if ("android.test.purchased".equals(sku)) {
								}
							}
							// Purchases are queried only after the details succeed, so a failed
							// details query leaves the saved premium flag as it was.
							queryPurchases(itemType);
						} else {
							tPremiumControlAction.setText(res.getString(R.string.error));
						}
					}
				});
			}
		});
	}

	@Override
	public void queryPurchases(final String itemType) {
		executeBillingRequest(new Runnable() {
			@Override
			public void run() {
				//reset all preferences
				Globals.savePreferences("com.belrorio.alwaysondisplay.inapp.premium", false, BillingClient.SkuType.INAPP, activity);
				
				// The saved premium flag was just reset to false, so it becomes true again only if
				// this result contains the premium product in the PURCHASED state; a non-OK result
				// leaves it false.
				mBillingClient.queryPurchasesAsync(itemType, new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							for (Purchase purchase : purchasesList) {
								ArrayList<String> products = purchase.getSkus();
								int purchaseState = purchase.getPurchaseState();
								if (products.contains("com.belrorio.alwaysondisplay.inapp.premium")) {
									// A pending purchase of the premium product saves false, since
									// only PURCHASED counts as premium.
									Globals.savePreferences("com.belrorio.alwaysondisplay.inapp.premium", (purchaseState == Purchase.PurchaseState.PURCHASED), BillingClient.SkuType.INAPP, activity);
								} else if (products.contains("android.test.purchased")) {
								}
							}
						}
						// The redraw happens whatever the response code, using the flag as it now
						// stands in preferences.
						refreshViews(Globals.isPremiumUser(activity));
					}
				});
			}
		});
	}

	@Override
	public void initiatePurchaseFlow(final String sku) {
		// Without loaded details no flow can be built: offline it only shows a toast, otherwise it
		// rebuilds the client and reloads the details, and the user must tap again.
		if (mSkuDetailsList == null || mSkuDetailsList.isEmpty()) {
			if (!Globals.isConnected(activity)) {
				Globals.showToastMessage(res.getString(R.string.init_billing_client_connection_error), activity);
			} else {
				initBillingClient();
			}
			return;
		}
		executeBillingRequest(new Runnable() {
			@Override
			public void run() {
				SkuDetails skuDetails = null;
				// Picks the first details entry whose product id equals the requested sku.
				for (SkuDetails sd : mSkuDetailsList) {
				    if (sku.equals(sd.getSku())) {
				    	skuDetails = sd;
				    	break;
				    }
				}
				BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
				// The outcome is not returned here; it arrives later through onPurchasesUpdated.
				mBillingClient.launchBillingFlow(activity, flowParams);
			}
		});
	}

	@Override
	public void handlePurchase(Purchase purchase) {
		// Other states, such as pending, are skipped, so the flag is saved and the thank-you toast
		// shown only for PURCHASED.
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			if (!purchase.isAcknowledged()) {
				// Acknowledgment runs asynchronously and does not hold back the flag save below.
				acknowledgePurchase(purchase.getPurchaseToken(), mAcknowledgePurchaseResponseListener);
			}
			ArrayList<String> products = purchase.getSkus();
			if (products.contains("com.belrorio.alwaysondisplay.inapp.premium")) {
				Globals.savePreferences("com.belrorio.alwaysondisplay.inapp.premium", true, BillingClient.SkuType.INAPP, activity);
			} else if (products.contains("android.test.purchased")) {
			}
			refreshViews(Globals.isPremiumUser(activity));
			Globals.showToastMessage(res.getString(R.string.thank_you), activity);
		}
	}

	@Override
	public void consumePurchase(final String purchaseToken) {
		executeBillingRequest(new Runnable() {
			@Override
			public void run() {
				ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
				mBillingClient.consumeAsync(consumeParams, null);
			}
		});
	}

	@Override
	public void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
		executeBillingRequest(new Runnable() {
			@Override
			public void run() {
				AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
				mBillingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener);
			}
		});
	}

	private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
		}
	};

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int responseCode = billingResult.getResponseCode();
		// Non-OK codes, such as a user cancel, and a null list are ignored without any message.
		if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase p : purchases) {
				handlePurchase(p);
			}
		}
	}

	@Override
	public void endBillingConnection() {
		// The client is ended and cleared only when it reports ready; otherwise the reference is
		// kept.
		if (mBillingClient != null && mBillingClient.isReady()) {
			mBillingClient.endConnection();
			mBillingClient = null;
		}
	}

	private void initViews() {
		iPremiumHeader = findViewById(R.id.iPremiumHeader);
		tPremiumTitle = findViewById(R.id.tPremiumTitle);
		tPremiumDetail = findViewById(R.id.tPremiumDetail);
		tPremiumMessage = findViewById(R.id.tPremiumMessage);

		vPremium = findViewById(R.id.vPremium);
		vPremium.setOnClickListener(this);
		iPremiumControlIndicator = findViewById(R.id.iPremiumControlIndicator);
		iPremiumControlAction = findViewById(R.id.iPremiumControlAction);
		tPremiumControlTitle = findViewById(R.id.tPremiumControlTitle);
		tPremiumControlDetail = findViewById(R.id.tPremiumControlDetail);
		tPremiumControlMessage = findViewById(R.id.tPremiumControlMessage);
		tPremiumControlAction = findViewById(R.id.tPremiumControlAction);

		vClose = findViewById(R.id.vClose);
		vClose.setOnClickListener(this);
	}
	
	/**
	 * Switches each text, image and visibility between the premium and free layouts; premiumTitle
	 * and premiumMessage are shown as they are, even when null.
	 */
	private void refreshViews(boolean isPremiumUser) {
		// App Info
		iPremiumHeader.setImageResource(getImageResource(activity, isPremiumUser, "ic_verified_user_black_48dp", "ic_lock_black_48dp"));

		if (isPremiumUser) {
			tPremiumTitle.setText(res.getString(R.string.premium_user));
			tPremiumDetail.setText(res.getString(R.string.premium_benefits));
		} else {
			tPremiumTitle.setText(premiumTitle);
			// Fills the #APP_NAME# and #PREMIUM_BENEFITS# placeholders in the free-user detail
			// with the app name and the benefits text.
			tPremiumDetail.setText(res.getString(R.string.go_premium_detail).replace("#APP_NAME#", res.getString(R.string.app_name)).replace("#PREMIUM_BENEFITS#", res.getString(R.string.premium_benefits)));
		}
		tPremiumMessage.setText(premiumMessage);
		tPremiumMessage.setVisibility(isPremiumUser ? View.GONE : View.VISIBLE);
		
		//Status
		vPremium.setBackgroundResource(getBackgroundResource(activity, isPremiumUser, "green_500_standard_drawable", "blue_500_standard_drawable"));
		iPremiumControlIndicator.setImageResource(getImageResource(activity, isPremiumUser, "ic_favorite_white_18dp", "ic_verified_user_white_18dp"));
		if (isPremiumUser) {
			tPremiumControlTitle.setText(res.getString(R.string.premium_user));
			tPremiumControlMessage.setText(res.getString(R.string.thank_you_premium_upgrade));
			tPremiumControlDetail.setText(res.getString(R.string.unlimited_access_premium_features));
		} else {
			tPremiumControlTitle.setText(res.getString(R.string.go_premium_be_happy));
			tPremiumControlMessage.setText(res.getString(R.string.go_premium_one_purchase_detail));
			tPremiumControlDetail.setText(res.getString(R.string.go_premium_one_purchase_note));
		}
		// For premium users the price label and its action icon are hidden, so the panel no longer
		// offers a purchase.
		tPremiumControlAction.setVisibility(isPremiumUser ? View.GONE : View.VISIBLE);
		iPremiumControlAction.setVisibility(isPremiumUser ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.vPremium) {
			// The saved flag decides: free users start the purchase flow for the premium product,
			// and premium users get a toast instead.
			if (!Globals.isPremiumUser(activity)) {
				initiatePurchaseFlow("com.belrorio.alwaysondisplay.inapp.premium");
			}
			else {
				Globals.showToastMessage(Globals.getStringFromResources(R.string.you_are_already_a_premium_user, activity), activity);
			}
		} else if (id == R.id.vClose) {
			finish();
		}
	}

	@Override
	public void releaseResources() {
		endBillingConnection();
	}

	/**
	 * Resolves a drawable by name at runtime, choosing premiumName when isPremium is true and
	 * freeName otherwise; getIdentifier gives 0 for an unknown name, and 0 is also returned if the
	 * lookup throws.
	 */
	public int getBackgroundResource(Context context, boolean isPremium, String premiumName, String freeName) {
		int resource = 0;
		try {
			String resourceName = (!isPremium ? freeName : premiumName);
			resource = res.getIdentifier(resourceName, "drawable", context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resource;
	}
	
	/**
	 * Same as getBackgroundResource but searches the mipmap type; for example, isPremium false
	 * with freeName ic_lock_black_48dp returns that mipmap's id.
	 */
	public int getImageResource(Context context, boolean isPremium, String premiumName, String freeName) {
		int resource = 0;
		try {
			String resourceName = (!isPremium ? freeName : premiumName);
			resource = res.getIdentifier(resourceName, "mipmap", context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resource;
	}
}
