/*
 * Client-side bridge to the billing service that Initialize starts and binds. Each public query
 * goes through CallRequestService, which sends a Message with replyTo set to an IncomingHandler
 * and then polls up to 5 seconds for responseReceived_. Meanwhile the handler, on the main looper,
 * writes the reply into static or instance result fields, which the query then returns. Until the
 * connection arrives, queries return the current field values without contacting the service.
 * Callers must not be on the main thread, since waiting there blocks the handler until the time
 * limit passes. A buy reply carrying a PendingIntent launches PurchaseActivity in a new task.
 */
package com.telvaza.app.purchase;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

public class PurchaseAndroid extends Fragment {
    // Message types exchanged with the billing service
    public static final int MSG_ISBILLINGSUPPORTED = 1;
    public static final int MSG_CHECKSKUDETAILS    = 2;

    public static final int MSG_BUYPRODUCTITEM  = 3;
    
    public static final int MSG_GETPURCHASES    = 4;
    public static final int MSG_CONFIRMPURCHASE = 5;
    public static final int MSG_CONSUMEPURCHASE = 6;
    
    
    public static final int MSG_DELETEALLTRANSACTION = 9;
    
    public static final int MSG_CHECKSKUDETAILS_COUNT = 21;
    public static final int MSG_CHECKSKUDETAILS_DATA  = 22;
    
    public static final int MSG_DEVELOPERPAYLOAD = 31;
    
    /**
     * Same value as PurchaseActivity.MSG_ACTIVITYRESULT.
     */
    public static final int MSG_ACTIVITYRESULT   = 41;
    public static final int MSG_GETRECEIPTDATA   = 42;
    public static final int MSG_GETDATASIGNATURE = 43;
    
    public static final int MSG_GETRESPONSECODE  = 80;
    public static final int MSG_ISCANCEL         = 81;
    public static final int MSG_ISERROR          = 82;
    public static final int MSG_ISACTIVITYRECEIVE = 83;
    /**
     * Has no case in IncomingHandler, so its reply takes the default branch and only marks the
     * response as received.
     */
    public static final int MSG_CLEARRECEIVE     = 84;
    
    
    /**
     * Static: the application context of the most recently constructed instance's activity is
     * used by all instances, so no finished activity is kept.
     */
    private static Context context_;
    
    private static String packageName_    = "";
    // Results last reported by the service
    private static boolean billingSupported_   = false;
    private static boolean productsAvailable_  = false;
    private static boolean purchaseResult_     = false;
    private static boolean cancelled_          = false;
    private static boolean activityReceived_   = false;
    private static boolean error_              = false;
    /**
     * Stays 99 until the first MSG_GETRESPONSECODE reply; a reply without a "result" key sets -1.
     */
    private static int     responseCode_       = 99;
    
    // Volatile, so the caller that sees it set also sees the result fields written before it.
    private volatile boolean responseReceived_  = false;
    /**
     * Per-instance results written by IncomingHandler and read by the Get* queries after the wait.
     */
    private int     productCount_      = 0;
    private String  productData_       = null;
    private Bundle  responseBundle_    = null;
    /**
     * These statics belong to this class alone; PurchaseActivity keeps its own fields with the
     * same names.
     */
    static Messenger serviceMessenger_ = null;
    static boolean   serviceBound_     = false;

    
    
    private ServiceConnection serviceConnection = new ServiceConnection() {
  	  
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
    	Log.i("purchase", "ServiceConnection::onServiceConnected");
        // The connection arrives asynchronously after Initialize returns, so calls made before
        // this point see serviceBound_ false.
        serviceMessenger_ = new Messenger(service);
        serviceBound_ = true;
        Log.i("purchase", "ServiceConnection::onServiceConnected out.");
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName className) {
    	serviceBound_ = false;
      }
    };
    
    // Handles the service's replies on the main looper
    final class IncomingHandler extends Handler {
    
      private PurchaseAndroid activity_;
    
      @Override
      public final void handleMessage(Message msg) {
    	Bundle params = msg.getData();
    	
    	// Most cases read the "result" key from the reply bundle, where a missing key gives the
    	// getter's default.
    	switch(msg.what) {
    	case MSG_ISBILLINGSUPPORTED:
    	{
	  	  billingSupported_ = params.getBoolean("result");
	  	  Log.d( "purchase", "IncomingHandler::handleMessage:MSG_ISBILLINGSUPPORTED [" + billingSupported_ + "]" );
    	}
	  	break;
    	
		case MSG_CHECKSKUDETAILS:
		{
		  	Log.d( "purchase", "IncomingHandler::handleMessage:MSG_CHECKSKUDETAILS");
		  	// A missing RESPONSE_CODE reads as 0, which is treated as success.
		  	int responseCode = params.getInt("RESPONSE_CODE");
		  	if( responseCode == 0 ) {
			  	ArrayList<String> data_list = params.getStringArrayList("DETAILS_LIST");
			  	// This is the only place that sets productsAvailable_ true; ProductsRequest clears
			  	// it before each request.
			  	if (data_list != null && data_list.size() > 0){
			  		productsAvailable_ = true;
			  	}
		  	}	
		}
		break;
		
		case MSG_BUYPRODUCTITEM:
		{
		  	Log.d( "purchase", "IncomingHandler::handleMessage:MSG_BUYPRODUCTITEM [" + params + "]" );
		  	if( params == null ) {
		  		Log.d( "purchase", "IncomingHandler::handleMessage:MSG_BUYPRODUCTITEM bundle is null");
		  		break;
		  	}
			PendingIntent pending_intent = params.getParcelable("BUY_INTENT");
		  	Log.d( "purchase", "MSG_BUYPRODUCTITEM:pending_intent [" + pending_intent + "]" );
		  	if( pending_intent == null ) {
		  		purchaseResult_ = false;
	       		break;
		  	}
		    // Start PurchaseActivity, which runs the buy intent
		    Intent sendIntent = new Intent();
		    sendIntent.setAction(Intent.ACTION_VIEW);
		    sendIntent.setClassName(packageName_, "com.telvaza.app.purchase.PurchaseActivity");	      
		    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    // The whole reply bundle travels as the BUNDLE extra, which is where PurchaseActivity
		    // looks for BUY_INTENT.
		    params.putParcelable("BUY_INTENT", pending_intent);
		    sendIntent.putExtra("BUNDLE", params);

		    // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same target, so this
		    // purchase's extras are the ones delivered.
		    PendingIntent pending_intent2 = PendingIntent.getActivity(context_, 0, sendIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		    try
		    {
		        pending_intent2.send();
		        // True here only means PurchaseActivity was launched, not that the purchase
		        // completed.
		        purchaseResult_ = true;
		    }
		    catch (PendingIntent.CanceledException e)
		    {
		    	e.printStackTrace();
		    	purchaseResult_ = false;
		    }
    	}	    
		break;
		
		case MSG_CONFIRMPURCHASE:
			purchaseResult_ = params.getBoolean("result");
  	        break;
		case MSG_CONSUMEPURCHASE:
			purchaseResult_ = params.getBoolean("result");
		  	Log.d( "purchase", "IncomingHandler::handleMessage:MSG_CONSUMEPURCHASE [" + purchaseResult_ + "]" );
	        break;
	        
		case MSG_DELETEALLTRANSACTION:
			break;
			
		case MSG_DEVELOPERPAYLOAD:
		{
			purchaseResult_ = true;
			break;
		}
		case MSG_CHECKSKUDETAILS_COUNT:
		{
    		productCount_ = params.getInt("result");
		  	Log.d( "purchase", "IncomingHandler::handleMessage:MSG_CHECKSKUDETAILS_COUNT [" + productCount_ + "]" );
            break;
		}
		case MSG_CHECKSKUDETAILS_DATA:
		{
    		productData_ = params.getString("result");
		  	Log.d( "purchase", "IncomingHandler::handleMessage:MSG_CHECKSKUDETAILS_DATA [" + productData_ + "]" );
            break;
		}
    		
		case MSG_GETRECEIPTDATA:
		case MSG_GETDATASIGNATURE:
		{
			responseBundle_ = params;
		  	Log.d( "purchase", "IncomingHandler::handleMessage:msg.what [" + msg.what + "][" + params + "]" );
		}
            break;
            
		case MSG_GETRESPONSECODE:
		{
    		responseCode_ = params.getInt("result", -1);
		  	Log.d( "purchase", "IncomingHandler::handleMessage:responseCode [" + responseCode_ + "]" );
		} 
			break;
		case MSG_ISCANCEL:
    		cancelled_ = params.getBoolean("result");
    		break;
		case MSG_ISERROR:
    		// A reply without a "result" key counts as an error.
    		error_ = params.getBoolean("result", true);
    		Log.d( "purchase", "IncomingHandler::handleMessage:isError [" + error_ + "]" );
    		break;
		case MSG_ISACTIVITYRECEIVE:
    		activityReceived_ = params.getBoolean("result");
    		Log.d( "purchase", "IncomingHandler::handleMessage:isActivityReceive [" + activityReceived_ + "]" );
    		break;
    		
		default:
		  	super.handleMessage(msg);
    	}
      	this.removeMessages(msg.what);
      	// Set for every message type, including the default branch, so any reply ends the caller's
      	// wait.
      	activity_.responseReceived_ = true;
      }

     public IncomingHandler() { super(Looper.getMainLooper()); activity_ = PurchaseAndroid.this; }
    };

    private Messenger replyMessenger_ = new Messenger(new IncomingHandler());
    
    public PurchaseAndroid( Activity _context) { this.context_ = _context.getApplicationContext(); packageName_ = _context.getPackageName();  }
    
    
    // Polls every 100 ms for the service's reply, giving up after 5 seconds
    private boolean waitForResponse( int method ) {
    	boolean result = false;

    	int wait_sum = 0;
		while( responseReceived_ == false ) {
			
			try {
                Thread.sleep( 100 );
			}
            catch(InterruptedException e) {
            	// Keeps the interrupt for the caller and stops waiting.
            	Thread.currentThread().interrupt();
            	return result;
            }

			wait_sum += 100;
     		if( wait_sum >= 5000 ) {
    		  Log.d( "purchase", "WaitServiceResponse::out of limit so why? [" + method + "]" );
    		return result;
    		  
     		}
    					    		
			Log.d( "purchase", "WaitServiceResponse::waiting ... [" + method + "]" );
		}
		
		return true;
    }


    // Sends a request to the service and blocks until it replies or times out
    public boolean CallRequestService( int serviceId, String curMethodName, String parameter, int parameter_int ) {
		boolean result = false;
		if( serviceBound_ == false ) {
 	      Log.d( "purchase", "IsBinding:: not binding.." );
		}
		
    	if( serviceBound_ ) {
        Bundle params = null;
			if( parameter != null ) {
				params = new Bundle();
				params.putString( "arg1", parameter );
			}

	    	Message msg = Message.obtain( null, serviceId, parameter_int, 0 );
	    	if( params != null ) {
				msg.setData( params );
	    	}

	    	msg.replyTo = replyMessenger_;

			try {
				// Cleared before sending so a flag left over from an earlier reply is not taken as
				// this request's answer.
				responseReceived_ = false;
		    	Log.d( "purchase", curMethodName + ":send" );
				serviceMessenger_.send(msg);
			}
			catch (RemoteException e) {
				e.printStackTrace();
    	    	Log.d( "purchase", curMethodName + ":error" );
    			return result;
			}

			result = waitForResponse( serviceId );
			
      Log.d( "purchase", curMethodName + ":Out." );
    	}
		
		return result;
    }
    
    /**
     * Resets purchaseResult_ first, so a timeout or a reply without a buy intent returns false.
     */
    public boolean BuyProductItem( String productId ) {
    	Log.d( "purchase", "BuyProductItem[" + productId + "]" );
    	purchaseResult_ = false;
    	RequestServiceWithString( MSG_BUYPRODUCTITEM, "BuyProductItem", productId );
    	return purchaseResult_;		
    }
    
    // Starts and binds the billing service
    public boolean Initialize( ) {
    	Log.d( "purchase", "Initialize" );

        Intent intent = new Intent();
        intent.setClassName(packageName_, "com.android.vending.billing.PurchaseService");
        
    	// Starting the service as well as binding it keeps it running independently of this
    	// binding.
    	context_.startService(intent);
    	
    	context_.bindService( intent, serviceConnection, 1 );
    	
    	// Always returns true; whether binding succeeded shows only later, through serviceBound_.
    	return true;
    }
        
    public boolean IsActivityReceive( ) {
		RequestService( MSG_ISACTIVITYRECEIVE, "IsActivityReceive" );
    	Log.d( "purchase", "IsReceive [" + activityReceived_ + "]" );
    	return activityReceived_;
    }
    
    public boolean IsBillingSupported( ) {
		RequestService( MSG_ISBILLINGSUPPORTED, "IsBillingSupported" );
    	return billingSupported_;
    }
    
    public boolean IsCancel( ) {
		RequestService( MSG_ISCANCEL, "IsCancel" );
    	Log.d( "purchase", "IsCancel [" + cancelled_ + "]" );

    	return cancelled_;
    }

    public boolean IsError( ) {
		RequestService( MSG_ISERROR, "IsError" );
    	Log.d( "purchase", "IsError [" + error_ + "]" );
    	return error_;
    }

    /**
     * skuList is passed to the service as the "arg1" string.
     */
    public boolean ProductsRequest( String skuList ) {
    	productsAvailable_ = false;
    	Log.d( "purchase", "ProductsRequest");
    	RequestServiceWithString( MSG_CHECKSKUDETAILS, "ProductsRequest", skuList );
		return productsAvailable_;
    }

    public boolean RequestService( int serviceId, String curMethodName ) {
    	return CallRequestService( serviceId, curMethodName, null, 0 );
    }
    
    public boolean RequestServiceWithNo( int serviceId, String curMethodName, int productNo ) {
      return CallRequestService( serviceId, curMethodName, null, productNo );
    }

    public boolean RequestServiceWithString( int serviceId, String curMethodName, String parameter ) {
      return CallRequestService( serviceId, curMethodName, parameter, 0 );
    }

    public boolean SetDeveloperPayload( String _developerPayload ) {
    	Log.d( "purchase", "SetDeveloperPayload[" + _developerPayload + "]" );
    	purchaseResult_ = false;
    	RequestServiceWithString( MSG_DEVELOPERPAYLOAD, "SetDeveloperPayload", _developerPayload );
    	return purchaseResult_;		
    }
    
     public String GetDataSignature( ) {
     	Log.d( "purchase", "GetDataSignature" );
     	
     	// Cleared so a timeout or a reply without data yields "" instead of an earlier bundle's
     	// value.
     	responseBundle_ = null;
     	RequestService( MSG_GETDATASIGNATURE, "GetDataSignature" );
     	
    	String purchase_data = null;
    	if( responseBundle_ != null ) {
    		purchase_data = responseBundle_.getString("INAPP_DATA_SIGNATURE");
    	}
    	if( purchase_data == null ) {
    		purchase_data = "";
    	}
    	
     	return purchase_data;		
     }
   
     public int GetProductCount( ) {
    	 // Reset so a timeout returns 0.
    	 productCount_ = 0;
    	RequestService( MSG_CHECKSKUDETAILS_COUNT, "GetProductCount" );
    	return productCount_;
     }

     public String GetProductData( int productNo ) {
    	 Log.d( "purchase", "GetProductData[" + productNo + "]" );
    	 	
    	RequestServiceWithNo( MSG_CHECKSKUDETAILS_DATA, "GetProductData", productNo );
    	return productData_;
     }
     
      public String GetPurchaseData( ) {
      	Log.d( "purchase", "GetPurchaseData" );
      	
      	// Cleared for the same reason as in GetDataSignature: no reply gives "".
      	responseBundle_ = null;
      	RequestService( MSG_GETRECEIPTDATA, "GetPurchaseData" );
      	
       	String purchase_data = null;
       	if( responseBundle_ != null ) {
       		purchase_data = responseBundle_.getString("INAPP_PURCHASE_DATA");
       	}
       	if( purchase_data == null ) {
       		purchase_data = "";
       	}
       	
       	return purchase_data;		

      }
    
     public boolean ConfirmPurchase( ) {
      	Log.d( "purchase", "ConfirmPurchase: ");
      	RequestService( MSG_CONFIRMPURCHASE, "ConfirmPurchase" );

      	return purchaseResult_;		
      }
      
     public boolean ConsumePurchase( String purchaseData ) {
        Log.d( "purchase", "ConsumePurchase" );

        RequestServiceWithString( MSG_CONSUMEPURCHASE, "ConsumePurchase", purchaseData );

        return purchaseResult_;		
     }
    
    
   
     /**
      * Only the reply's arrival matters here; no field is updated.
      */
     public void ClearReciveFlag( ) {
       	RequestService( MSG_CLEARRECEIVE, "ClearReciveFlag" );
     }
      
     public int GetResponseCode( ) {
        RequestService( MSG_GETRESPONSECODE, "GetResponseCode" );
        Log.d( "purchase", "GetResponseCode [" + responseCode_ + "]" );
 
        return responseCode_;		
     }
     
     public boolean DeleteAllTransactions() {
     	Log.d( "purchase", "DeleteAllTransactions" );
     	
     	RequestService( MSG_DELETEALLTRANSACTION, "DeleteAllTransactions" );

     	return purchaseResult_;		
     }
     
}
