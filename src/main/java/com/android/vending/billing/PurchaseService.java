/*
 * Runs as a bound Android service that relays in-app billing requests from a client to
 * IInAppBillingService, using API version 3 and the "inapp" item type. onStartCommand must run
 * first. It records the package name and starts the bind, and the connection callback later fills
 * billingService; until then every billing method returns its null, empty or false result. Clients
 * send Message codes to IncomingHandler, which calls the billing methods and replies to
 * msg.replyTo with a Bundle under the same code. A purchase outcome arrives as MSG_ACTIVITYRESULT
 * and is kept in shared fields (purchaseResult, responseCode, cancelled, error, activityReceived).
 * Later query messages read those fields and MSG_CLEARRECEIVE resets them.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseService extends Service {
	/**
	 * Request codes that clients put in Message.what; each reply is sent back under the same code.
	 */
	public static final int MSG_ISBILLINGSUPPORTED		= 1;
	public static final int MSG_CHECKSKUDETAILS		= 2;
	public static final int MSG_BUYPRODUCTITEM			= 3;
	public static final int MSG_GETPURCHASES			= 4;
	public static final int MSG_CONFIRMPURCHASE		= 5;
	public static final int MSG_CONSUMEPURCHASE		= 6;
	public static final int MSG_DELETEALLTRANSACTION	= 9;
	
	/**
	 * Let a client page through the detail strings saved by the last MSG_CHECKSKUDETAILS: ask for
	 * the count first, then request each index in msg.arg1.
	 */
	public static final int MSG_CHECKSKUDETAILS_COUNT	= 21;
	public static final int MSG_CHECKSKUDETAILS_DATA	= 22;
	public static final int MSG_DEVELOPERPAYLOAD		= 31;
	
	/**
	 * Carries the purchase activity's result extras from the client; the handler stores them and
	 * sends no reply.
	 */
	public static final int MSG_ACTIVITYRESULT			= 41;
	public static final int MSG_GETRECEIPTDATA			= 42;
	public static final int MSG_GETDATASIGNATURE		= 43;
	
	/**
	 * Status queries; each reply holds the current value of the matching field under "result".
	 */
	public static final int MSG_GETRESPONSECODE		= 80;
	public static final int MSG_ISCANCEL				= 81;
	public static final int MSG_ISERROR				= 82;
	public static final int MSG_ISACTIVITYRECEIVE		= 83;
	public static final int MSG_CLEARRECEIVE			= 84;
	/**
	 * Static, so shared by every instance; onStartCommand sets it and onDestroy checks it to
	 * decide whether to unbind.
	 */
	private static boolean bound;
    /**
     * Empty until onStartCommand sets it from getPackageName; it is passed to every billing call.
     */
    private static String packageName = "";
    /**
     * Sent with every buy intent; it keeps its value until MSG_DEVELOPERPAYLOAD replaces it.
     */
    private static String developerPayload = "";

    /**
     * True once getPurchases found at least one item or an activity result arrived; decides
     * whether MSG_GETRECEIPTDATA returns purchaseResult or a false result.
     */
    private boolean hasPurchases = false;
	private Bundle purchaseResult = null;
    private Context context = this;
	private boolean cancelled = false;
	private boolean error = false;
	private boolean activityReceived = false;
	/**
	 * -1 means no billing answer yet; otherwise it holds the RESPONSE_CODE of the latest call,
	 * where MSG_ACTIVITYRESULT treats 0 as success and 1 as cancel.
	 */
	private int responseCode = -1;
	/**
	 * Null until onServiceConnected and again after a disconnect; the billing methods test it
	 * before calling out.
	 */
	IInAppBillingService billingService;
    /**
     * JSON detail strings from the last checkSkuDetails, null before the first query; getBuyIntent
     * returns null while this is null, so details must be queried before buying.
     */
    private ArrayList skuDetailsList = null;
	/**
	 * Created with the service, so the binder handed out by onBind always leads to this handler.
	 */
	private final Messenger messenger = new Messenger(new PurchaseService.IncomingHandler());
	
    public PurchaseService() {
    }
	
	/**
	 * Package-private; also reached through MSG_DEVELOPERPAYLOAD.
	 */
	static void setDeveloperPayload(String devPayload) {
		developerPayload = devPayload;
	    Log.d("PurchaseService", "SetDeveloperPayload[" + developerPayload + "]");
	}
    
    /**
     * Disconnect clears billingService so later requests take their not-connected branch instead
     * of calling a dead binder.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
    	public void onServiceDisconnected(ComponentName name) {
    		billingService = null;
    		Log.d("PurchaseService","ServiceConnection::onServiceDisconnected");
    	}
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d("PurchaseService","ServiceConnection::onServiceConnected");
			billingService = IInAppBillingService.Stub.asInterface(binder);
		}
    };

    public class IncomingHandler extends Handler {
    	private PurchaseService service;

        public IncomingHandler() {
            super();
            this.service = PurchaseService.this;
		}

        /**
         * Sends b under code what; if the client gave no replyTo the reply is dropped and logged,
         * and a RemoteException is printed, not rethrown.
         */
        private static void sendMessage(Messenger replyTo, Bundle b, int what) {
            Message m = Message.obtain(null, what);
            m.setData(b);

            if (replyTo != null) {
                try {
					replyTo.send(m);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
            } else {
                Log.d("PurchaseService","IncomingHandler::SendMessage why replyTo is nothing !!");
            }
 		}

		@Override
		public void handleMessage(Message msg) {
			Bundle data;
			Bundle b;
           	boolean result;
           	
           	Log.d("PurchaseService", "handleMessage:: [" + msg + "]");
           	
			switch (msg.what) {
			case MSG_ISBILLINGSUPPORTED:
				b = new Bundle();
				result = service.isBillingSupported();
            	b.putBoolean("result", result);
				sendMessage(msg.replyTo, b, MSG_ISBILLINGSUPPORTED);
				break;
			case MSG_CHECKSKUDETAILS:
				// Clearing error at the start of each billing request makes MSG_ISERROR report
				// only this request.
				service.error = false;
				data = msg.getData();
            	// arg1 is a comma-separated list of product IDs, e.g. "a,b" queries two items.
            	String productIDs = data.getString("arg1");
				b = service.checkSkuDetails(productIDs);
				sendMessage(msg.replyTo, b, MSG_CHECKSKUDETAILS);
				break;
			// Confirming means re-reading owned items through getPurchases; the reply is that
			// bundle, or null when not connected.
			case MSG_CONFIRMPURCHASE:
				service.error = false;
				b = service.getPurchases();
				sendMessage(msg.replyTo, b, msg.what);
				Log.d("PurchaseService","IncomingHandler::msg.what [" + msg.what + "]");
                break;
			case MSG_CONSUMEPURCHASE:
				service.error = false;
				data = msg.getData();
				productIDs = data.getString("arg1");
				// The arg1 string is passed on as the purchase token; the reply reuses the request
				// bundle with "result" added.
				result = service.consumePurchase(productIDs);
				data.putBoolean("result", result);
				sendMessage(msg.replyTo, data, msg.what);
				Log.d("PurchaseService","IncomingHandler::msg.what [" + msg.what + "]");
				break;
			case MSG_DELETEALLTRANSACTION:
				service.consumeAllPurchases();
				// This reply carries no data bundle, only the code.
				sendMessage(msg.replyTo, null, msg.what);
				Log.d("PurchaseService","IncomingHandler::msg.what [" + msg.what + "]");
				break;
			case MSG_CHECKSKUDETAILS_COUNT:
				b = new Bundle();
				int count = service.getDetailsCount();
            	b.putInt("result", count);
				sendMessage(msg.replyTo, b, MSG_CHECKSKUDETAILS_COUNT);
				break;
			case MSG_CHECKSKUDETAILS_DATA:
				b = new Bundle();
				// msg.arg1 indexes skuDetailsList; an empty string comes back when no details are
				// stored.
				String detailsItem = service.getDetailsItem(msg.arg1);
            	b.putString("result", detailsItem);
				sendMessage(msg.replyTo, b, MSG_CHECKSKUDETAILS_DATA);
				break;
			case MSG_BUYPRODUCTITEM:
	            // Clears the flags of any earlier purchase so the client can poll
	            // MSG_ISACTIVITYRECEIVE until the new result arrives.
	            service.cancelled = false;
	            service.error = false;
	            service.activityReceived = false;
				data = msg.getData();
				productIDs = data.getString("arg1");
				// Reply is the billing service bundle holding BUY_INTENT, or null when not
				// connected, when no details are stored, or when the code is non-zero.
				b = service.getBuyIntent(productIDs);
				sendMessage(msg.replyTo, b, MSG_BUYPRODUCTITEM);
				Log.d("PurchaseService","IncomingHandler::MSG_BUYPRODUCTITEM");
				break;
			case MSG_ACTIVITYRESULT:
				// The new result bundle replaces any stored purchase data; MSG_GETRECEIPTDATA
				// later returns it as it stands.
				service.hasPurchases = true;
                service.purchaseResult = msg.getData();
	            // A missing RESPONSE_CODE reads as -1 and falls into the error branch; e.g. 1 sets
	            // cancelled and 7 sets error.
	            service.responseCode = service.purchaseResult.getInt("RESPONSE_CODE", -1);

                Log.d("PurchaseService","MSG_ACTIVITYRESULT::responseCode:" + service.responseCode);
    			
                if (service.responseCode == 0) {
                	Log.d("PurchaseService","IncomingHandler::responseCode:ok");
                } else if (service.responseCode == 1) {
	               	service.cancelled = true;
                	Log.d("PurchaseService","IncomingHandler::responseCode:isCancel");
                } else {
	               	service.error = true;
                	Log.d("PurchaseService","IncomingHandler::responseCode:isError");
                }
    			// Set for every code, so polling MSG_ISACTIVITYRECEIVE tells only that a result
    			// came; cancelled and error tell which kind.
    			service.activityReceived = true;
    			break;
			// Both codes get the same answer: the whole stored bundle with result true, or, when
			// nothing is stored, a fresh bundle with result false and cancelled set.
			case MSG_GETRECEIPTDATA:
			case MSG_GETDATASIGNATURE:
				if (service.hasPurchases) {
					b = service.purchaseResult;
	            	// Writes into the stored bundle itself, so "result" stays in purchaseResult
	            	// afterwards.
	            	b.putBoolean("result", true);
	            	service.cancelled = false;
				} else {
					b = new Bundle();
	            	b.putBoolean("result", false);
	            	service.cancelled = true;
                }
				sendMessage(msg.replyTo, b, msg.what);
				Log.d("PurchaseService","IncomingHandler::msg.what [" + msg.what + "]");
				break;
			case MSG_DEVELOPERPAYLOAD:
	            data = msg.getData();
              	// The reply echoes the request bundle unchanged.
              	PurchaseService.setDeveloperPayload(data.getString("arg1"));
				sendMessage(msg.replyTo, data, MSG_DEVELOPERPAYLOAD);
				break;
			case MSG_GETRESPONSECODE:
				b = new Bundle();
            	b.putInt("result", service.responseCode);
    			Log.d("PurchaseService","responseCode:" + service.responseCode);
				sendMessage(msg.replyTo, b, msg.what);
    			break;
			case MSG_ISCANCEL:
				b = new Bundle();
            	b.putBoolean("result", service.cancelled);
				sendMessage(msg.replyTo, b, msg.what);
    			break;
			case MSG_ISERROR:
				b = new Bundle();
            	b.putBoolean("result", service.error);
				Log.d("PurchaseService","isError:" + service.error);
				sendMessage(msg.replyTo, b, msg.what);
    			break;
			case MSG_ISACTIVITYRECEIVE:
				b = new Bundle();
            	b.putBoolean("result", service.activityReceived);
            	Log.d("PurchaseService","isActivityReceive:" + service.activityReceived);
				sendMessage(msg.replyTo, b, msg.what);
    			break;
			case MSG_CLEARRECEIVE:
		        // Returns the status fields to their starting values, matching responseCode's
		        // initial -1; purchaseResult and hasPurchases are kept.
		        service.activityReceived = false;
		        service.error = false;
		        service.cancelled = false;
		        service.responseCode = -1;
				sendMessage(msg.replyTo, null, msg.what);
    			break;
			default:
    			// Unknown codes go to the default Handler and get no reply.
    			super.handleMessage(msg);
			}
		}
	}

	/**
	 * Asks whether API version 3 supports "inapp" items for this package; true only when connected
	 * and the answer is 0.
	 */
	final boolean isBillingSupported() {
		boolean result = false;
		int response;
		if (billingService == null) {
			Log.d("PurchaseService","isBillingSupported mService is null");
		} else {
			response = 0;
			
			try {
				response = billingService.isBillingSupported(3, packageName, "inapp");
				Log.d("PurchaseService","CheckSkuDetails::isBillingSupported + [" + response + "]");
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				Log.d("PurchaseService", "NullPointerException in IsBillingSupported");
				e.printStackTrace();
			}
		
		    if (response == 0) {        
			    Log.d("PurchaseService","isBillingSupported + [RESULT_OK]");             
		    } else {        
			    Log.d("PurchaseService","isBillingSupported + [something error occurs !!]"); 
		    }
		    result = (response == 0);
		}
			return result;        
	}
	
	/**
	 * Splits the ID list and queries details, saving RESPONSE_CODE in responseCode and
	 * DETAILS_LIST in skuDetailsList for paging; returns the service bundle, or null when not
	 * connected.
	 */
	final Bundle checkSkuDetails(String productIDs) {
		Bundle skuDetails = null;

		if (billingService == null) {
			Log.d("PurchaseService","CheckSkuDetails mService is null");
		} else {
	    	
    	Log.d("PurchaseService","CheckSkuDetails::products + [" + productIDs + "]");
    	
    	ArrayList <String> querySkus = new ArrayList <String>();
    	String [] productarray;

    	// trim only strips the ends, so spaces after commas stay in the IDs, e.g. "a, b" yields
    	// "a" and " b".
    	productarray = productIDs.trim().split(","); 
	            
	    for (int i = 0; i < productarray.length; i++) {
	    	querySkus.add(productarray[i]);
	    }

    	Bundle skuDetailsQuery = new Bundle();

    	skuDetailsQuery.putStringArrayList("ITEM_ID_LIST", querySkus);
    	Log.d("PurchaseService","CheckSkuDetails::querySkus + [" + skuDetailsQuery + "]");

		skuDetails = new Bundle();
    	try {
			skuDetails = billingService.getSkuDetails(3, packageName, "inapp", skuDetailsQuery);
			Log.d("PurchaseService","CheckSkuDetails::skuDetails + [" + skuDetails + "]");
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			Log.d("PurchaseService", "NullPointerException in CheckSkuDetails");
			e.printStackTrace();
		}

		responseCode = skuDetails.getInt("RESPONSE_CODE");
		Log.d("PurchaseService","CheckSkuDetails::response + [" + responseCode + "]");

		skuDetailsList = skuDetails.getStringArrayList("DETAILS_LIST");
		Log.d("PurchaseService","CheckSkuDetails::responseList + [" + skuDetailsList + "]");
		}
		return skuDetails;
	}
	
	/**
	 * index must lie between 0 and getDetailsCount() minus one, as ArrayList.get throws otherwise.
	 */
	final String getDetailsItem(int index) {
		String	detailItem;
		
		if (skuDetailsList == null) {
			detailItem = "";
		} else {
			detailItem = (String)skuDetailsList.get(index);
		}
		
		return detailItem;
	}
	
	final int getDetailsCount() {
		int count;
		
		if (skuDetailsList == null) {
			count = 0;
		} else {
			count = skuDetailsList.size();
		}
		
		return count;
	}
    
	/**
	 * Reads owned items in one call and copies purchase data and signature into purchaseResult,
	 * which is returned with "result"; null when not connected.
	 */
	final Bundle getPurchases() {
	    String data = null;
	    int i = 0;
		Bundle ownedItems = null;

		if (billingService == null) {
			Log.d("PurchaseService","GetPurchases mService is null");
		} else {
            // Cleared first so a failed read leaves it false.
            hasPurchases = false;
	        ownedItems = new Bundle();
	        purchaseResult = new Bundle();
	        // Null requests the first page; the token read later is only logged, and no further
	        // page is fetched.
	        String continueToken = null;
			try {
	            ownedItems = billingService.getPurchases(3, packageName, "inapp", continueToken);
	            Log.d("PurchaseService","GetPurchases::ownedItems = [" + ownedItems + "]"); 
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				Log.d("PurchaseService", "NullPointerException in GetPurchases");
				e.printStackTrace();
			}
	       
	        responseCode = ownedItems.getInt("RESPONSE_CODE");
	        Log.d("PurchaseService","GetPurchases::response = [" + responseCode + "]"); 
	        
	        if (responseCode == 0) {
	            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST" ); 
	            String signature = null;
	            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
	            Log.d("PurchaseService","GetPurchases::[" + ownedSkus + "][" + purchaseDataList + "][" + signatureList + "][" + continueToken + "]"); 
	            // The three lists are read in parallel: index i in each belongs to the same
	            // purchase.
	            int count = purchaseDataList.size();
	            Log.d("PurchaseService","GetPurchases::purchaseDataList.size() = [" + count + "]"); 
	            
	            // Each pass overwrites the same two keys, so the bundle ends with the last
	            // purchase; e.g. with three owned items it holds the third one's data and
	            // signature.
	            for (i = 0; i< count; ++i) {
	            		
	            	data = purchaseDataList.get(i);
	                Log.d("PurchaseService","GetPurchases::purchaseData = [" + data + "]");
	                	
	            	if (signatureList != null) {
	            		signature = signatureList.get(i);
	                    Log.d("PurchaseService","GetPurchases::signature = [" + signature + "]"); 
	            	}
	                   	
                	Log.d("PurchaseService","GetPurchases::sku = [" + ownedSkus.get(i) + "]"); 
	                    
	                purchaseResult.putString("INAPP_PURCHASE_DATA", data);
	                Log.d("PurchaseService","GetPurchases::putString:INAPP_PURCHASE_DATA ok"); 
	                purchaseResult.putString("INAPP_DATA_SIGNATURE", signature);
	                Log.d("PurchaseService","GetPurchases::putString:INAPP_DATA_SIGNATURE ok"); 
	                		
	            }
	 
	            // After the loop i equals count, so this is true when at least one purchase was
	            // listed.
	            if (i > 0) {
	            	hasPurchases = true;
	            }	                    
	       } else {
	               // A non-zero code leaves hasPurchases false and marks the request as failed for
	               // MSG_ISERROR.
	               error = true;
	       }

	       // The caller gets the built bundle in place of the raw service bundle.
	       purchaseResult.putBoolean("result", hasPurchases);
	       ownedItems = purchaseResult;
           Log.d("PurchaseService","GetPurchases:: RESULT_OK");
	
	    }          
		return ownedItems;
	}
    
	/**
	 * Needs a connection and stored sku details; asks for an "inapp" buy intent carrying
	 * developerPayload, and a non-zero RESPONSE_CODE sets error and returns null.
	 */
	final Bundle getBuyIntent(String sku) {
	    String type = "inapp";
		Bundle buyIntentBundle = null;
		
		if (billingService == null) {
			Log.d("PurchaseService","GetBuyIntent mService is null");
			error = true;
		} else {
            // Cleared so a receipt request made before the new activity result returns false.
            hasPurchases = false;
            if (skuDetailsList == null) {
            	buyIntentBundle = null;
            } else {
            	Log.d("PurchaseService","GetBuyIntent sku = [" + sku + "]");
            	
            	buyIntentBundle = new Bundle();
				try {
					buyIntentBundle = billingService.getBuyIntent(3, packageName, sku, type, developerPayload);
					responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
					if (responseCode == 0) {
						buyIntentBundle.getParcelable("BUY_INTENT");
					} else {
						Log.d("PurchaseService","GetBuyIntent::something wrong !! " + responseCode);
						error = true;
						return null;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					error = true;
				} catch (NullPointerException e) {
					Log.d("PurchaseService", "NullPointerException in GetBuyIntent");
					e.printStackTrace();
					error = true;
				}
				Log.d("PurchaseService","GetBuyIntent:: RESULT_OK");
            }
		}
		return buyIntentBundle;
	}

	/**
	 * Reads owned items, takes purchaseToken from each purchase JSON and consumes each one; it
	 * returns true whatever the outcome.
	 */
	final boolean consumeAllPurchases() {
		
		int response;						
		String token;
	    String data = null;
	    Bundle ownedItems = new Bundle();
	    
	    purchaseResult = new Bundle();
        String continueToken = null;
    	
		try {
			ownedItems = billingService.getPurchases(3, packageName, "inapp", continueToken);
			Log.d("PurchaseService","GetPurchases::ownedItems = [" + ownedItems + "]"); 
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		response = ownedItems.getInt("RESPONSE_CODE");
        Log.d("PurchaseService","GetPurchases::response = [" + response + "]"); 
        
        if (response == 0) {
			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST" ); 
            String signature = null;
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            Log.d("PurchaseService","GetPurchases::[" + ownedSkus + "][" + purchaseDataList + "][" + signatureList + "][" + continueToken + "]"); 
            int count = purchaseDataList.size();
            Log.d("PurchaseService","GetPurchases::purchaseDataList.size() = [" + count + "]"); 
            
            for (int i = 0; i< count; ++i) {
            		
               	data = purchaseDataList.get(i);
                Log.d("PurchaseService","GetPurchases::purchaseData = [" + data + "]");
                	
               	if (signatureList != null) {
               		signature = signatureList.get(i);
                       Log.d("PurchaseService","GetPurchases::signature = [" + signature + "]"); 
               	}
                   	
				Log.d("PurchaseService","GetPurchases::sku = [" + ownedSkus.get(i) + "]"); 
	                    
				Log.d("PurchaseService","GetPurchases::putString:INAPP_PURCHASE_DATA ok"); 
				Log.d("PurchaseService","GetPurchases::putString:INAPP_DATA_SIGNATURE ok"); 
                		
                // get token
                token = "";
                try {
                	JSONObject jo = new JSONObject(data);
                	token = jo.getString("purchaseToken");
                	Log.d("PurchaseService","token::token + [" + token + "]");
                } catch (JSONException e) {
                	e.printStackTrace();
                }
                
	            consumePurchase(token);
                		
            }
		}

        return true;
	
	}

	/**
	 * Consumes one purchase by token and stores the code in responseCode; true only when
	 * connected, the token is non-null and the code is 0.
	 */
	final boolean consumePurchase(String token) {
		if (billingService == null) {
			Log.d("PurchaseService","ConsumePurchase mService is null");
		} else if (token != null) {
			try {
				responseCode = billingService.consumePurchase(3, packageName, token);
				Log.d("PurchaseService","ConsumePurchase::ConsumePurchase + [" + responseCode + "]");
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				Log.d("PurchaseService", "NullPointerException in ConsumePurchase");
				e.printStackTrace();
			}

			if (responseCode == 0) {        
				Log.d("PurchaseService","ConsumePurchase::ConsumePurchase + [RESULT_OK]");             
			} else {        
				Log.d("PurchaseService","ConsumePurchase::ConsumePurchase + [something error occurs !!]"); 
			}
			return (responseCode == 0);
		}
		return false;	
	}
	
    /**
     * Every client request reaches IncomingHandler through the Messenger binder returned here.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("PurchaseService", "onBind in [" + error + "]");
        return messenger.getBinder();
    }
    
    /**
     * Unbinds only when onStartCommand ran and set bound.
     */
    @Override
	public void onDestroy() {
        if(this.bound) {
    	    this.unbindService(serviceConnection);
            this.bound = false;
        }
		super.onDestroy();
		Log.d("PurchaseService", "NotificationService::onDestroy");
	}
    
	/**
	 * Must run before any billing request. It sets packageName and starts an asynchronous bind,
	 * and billingService arrives only later in onServiceConnected, so requests sent right away get
	 * not-connected results.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStart(intent, startId);
		Log.d("PurchaseService", "onStartCommand");

		PurchaseService.packageName = this.getPackageName();
		Log.d("PurchaseService", "doBindService in");
	    // Setting the package limits this intent to the store app's billing service.
	    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    serviceIntent.setPackage("com.android.vending");
	    try {
	        if(this.context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE) == true) {
	            Log.i("PurchaseService", "Service bind successful.");
	        } else {
	            Log.e("PurchaseService", "Could not bind to the InAppBillingService.");
	        }
	    }
	    catch(SecurityException e) {
	        Log.e("PurchaseService", "Security exception: " + e);
	    }
        this.bound = true;
	    Log.d("PurchaseService", "doBindService out");
	    
	    Log.d("PurchaseService", "onStartCommand end. PACKAGENAME[" + packageName + "]");
	    
		// START_NOT_STICKY: the system does not restart the service after killing it unless a new
		// start request comes.
		return START_NOT_STICKY;
	}
}
