/*
 * Runs a single in-app purchase flow. onCreate binds the billing service within this app's
 * package; once the connection arrives, the buy PendingIntent in the launching intent is started
 * for result with request code 1001. onActivityResult keeps the returned extras and finishes the
 * activity. onDestroy then sends those extras to the service as MSG_ACTIVITYRESULT and unbinds,
 * and brings the game forward if no response code was recorded. Static helpers generate RSA keys,
 * encrypt and decrypt with them, and check SHA1withRSA signatures against a Base64 public key.
 */
package com.telvaza.app.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PurchaseActivity extends Activity {
    /**
     * Same value as PurchaseAndroid.MSG_ACTIVITYRESULT, so the service reads messages from both
     * classes as one message type.
     */
    public static final int MSG_ACTIVITYRESULT   = 41;

    /**
     * Set in onCreate from getPackageName; returnToGame and the service intent use it to address
     * components inside this app.
     */
    private static String packageName_    = "";
    // Messenger of the bound billing service
    static Messenger serviceMessenger_ = null;
    /**
     * Static, so every instance shares the flag and messenger: onServiceConnected sets them, and
     * onServiceDisconnected and onDestroy clear the flag.
     */
    static boolean   serviceBound_     = false;

    private static String[] quotes_ = {"Insanity: doing the same thing over " +
            "and over again and expecting different results.",
            "Albert Einstein",
            "Happiness is nothing more than good health and a bad memory.",
            "Albert Schweitzer",
            "Our problems are man-made, therefore they may be solved by man.",
            "J.F.K",
            "Obstacles are those frightful things you see when you take your " +
                    "eyes off your goal. ",
            "Henry Ford"};

    /**
     * Text encrypted by keyMake: the first two entries of quotes_ joined with no separator.
     */
    private static String plainText_ = quotes_[0] + quotes_[1];
    /**
     * RSA modulus size in bits passed to KeyPairGenerator.initialize.
     */
    private static int keySize_ = 1024;

    private Context         context_ = this;
    /**
     * Extras reported to the service in onDestroy. onCreate seeds RESPONSE_CODE with -1, and
     * onActivityResult replaces the whole bundle when a result carries extras, so a remaining -1
     * means no result came back.
     */
    private Bundle         resultExtras_ = new Bundle();

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Once the service is bound, launch the purchase flow passed in the intent
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("PurchaseActivity", "ServiceConnection::onServiceConnected");
            serviceMessenger_ = new Messenger(service);
            serviceBound_ = true;
            // Counts the connection itself as the awaited reply, so a TimeoutTask that runs after
            // this point only logs.
            responseReceived_ = true;

            Log.d("PurchaseActivity", "ShowPurchase");
            // From here on, onStart finishes the activity, so coming back to the foreground after
            // the buy screen closes it.
            purchaseLaunched_ = true;

            // Reads the PendingIntent that PurchaseAndroid's MSG_BUYPRODUCTITEM handler stores
            // under BUY_INTENT inside the BUNDLE extra of the launching intent.
            PendingIntent pendingIntent = getIntent().getExtras().getBundle("BUNDLE").getParcelable("BUY_INTENT");
            try {
                // Request code 1001 is the value onActivityResult checks before reading purchase
                // extras; the three zeros are the flags mask, the flag values and the extra flags.
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            }
            catch (IntentSender.SendIntentException localSendIntentException) {
                Log.d("PurchaseActivity", "startIntentSenderForResult::SendIntentException");
                localSendIntentException.printStackTrace();
                // No buy screen could be started, so the activity closes and onDestroy reports the
                // seeded -1 response code.
                finish();
            }
  }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound_ = false;
            Log.d("PurchaseActivity", "onServiceDisconnected");
            // Losing the service ends the flow; because serviceBound_ is now false, onDestroy
            // skips both the report and unbindService.
            finish();
        }
    };

    /**
     * Cleared by RequestService and onCreate; set by onServiceConnected and ReplyHandler.
     * TimeoutTask reads it from the timer thread.
     */
    private boolean responseReceived_ = false;
    /**
     * A new daemon Timer is created on each RequestService call; ReplyHandler cancels it when any
     * reply arrives.
     */
    Timer timeoutTimer_ = null;
    private TimeoutTask timeoutTask_ = null;

    final class TimeoutTask extends TimerTask {
        final PurchaseActivity getActivity() {
            return PurchaseActivity.this;
        }

        // Closes the activity on the UI thread if no reply arrived in time
        @Override
        public final void run() {
            // Runs on the Timer's background thread, so the finish is posted through handler_
            // rather than called here.
            if (responseReceived_) {
                Log.d("PurchaseActivity", "TimeoutTask::check ok");
            }
            else {
                final TimeoutTask task = this;
                handler_.post(new Runnable() {
                    @Override
                    public final void run() {
                        Log.d("PurchaseActivity", "TimeoutTask::check limit");
                        task.getActivity().finish();
                    }
                });
            }

        }
    }

    // Receives replies from the billing service on the main looper
    final class ReplyHandler extends Handler {

        private PurchaseActivity activity_;

        /**
         * Bound to the main looper, so handleMessage always runs on the UI thread, whichever
         * thread creates the handler.
         */
        public ReplyHandler() { super(Looper.getMainLooper()); this.activity_ = PurchaseActivity.this; }

        @Override
        public final void handleMessage(Message msg) {
            Bundle param = msg.getData();
            // Cancelling the timer drops the pending TimeoutTask, so a reply within 5 seconds
            // keeps the activity from being closed by the timeout.
            activity_.timeoutTimer_.cancel();

            int messageType = msg.what;
            super.handleMessage(msg);
            activity_.responseReceived_ = true;
            // Drops any queued messages with the same type, so one reply is handled per request.
            this.removeMessages(msg.what);
        }
    }
    /**
     * Given as replyTo in every RequestService message, which routes the service's replies to
     * ReplyHandler.
     */
    private Messenger replyMessenger_ = new Messenger(new ReplyHandler());



    /**
     * Tied to the looper of the thread that constructs the activity; TimeoutTask posts its finish
     * call here.
     */
    Handler handler_ = new Handler();

    private boolean purchaseLaunched_;

    public PurchaseActivity() { purchaseLaunched_ = false; }

    // Brings the game's launcher activity back to the front
    private void returnToGame() {
        Log.d("PurchaseActivity", "from background then finish proc.");
        // Builds a MAIN/LAUNCHER intent for a fixed activity class in this package and sends it
        // through a PendingIntent; a CanceledException is only printed.
        Intent mainIntent = new Intent();
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setClassName(packageName_, "com.calrivan.Vision.MauiNativeActivity");
        PendingIntent pendingIntent =  PendingIntent.getActivity(context_, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }


    /**
     * Decrypts with the provider's default RSA mode and padding. A missing algorithm or padding,
     * or bad padding, prints the error and exits the process; key and block-size errors propagate
     * to the caller.
     */
    private static byte[] decrypt(Key key, byte[] text)
            throws InvalidKeyException, IllegalBlockSizeException {
        byte[] decText = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, key);

            decText = cipher.doFinal(text);

        } catch (NoSuchAlgorithmException ite) {
            ite.printStackTrace();
            System.exit(-1);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            System.exit(-1);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            System.exit(-1);
        }
        return decText;
    }

    /**
     * Generates an RSA key pair of keySize_ bits.
     *
     * @return the generated key pair
     */
    private static KeyPair generateKeyPair() {
        // Each call returns a fresh pair. The process exits if the provider has no RSA.
        KeyPair keyPair = null;
        try {
            KeyPairGenerator keyPairGen;
            keyPairGen = KeyPairGenerator.getInstance("RSA");
            keyPairGen.initialize(keySize_);
            keyPair = keyPairGen.generateKeyPair();

            PublicKey publicKey = keyPair.getPublic();
            PrivateKey privateKey = keyPair.getPrivate();

            publicKey.getEncoded();
            privateKey.getEncoded();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            System.exit(-1);
        }
        return keyPair;
    }

    /**
     * Encrypts the given bytes with RSA.
     *
     * @param key
     *            key to encrypt with
     * @param plainText
     *            bytes to encrypt
     * @return byte[] encrypted bytes
     */
    private static byte[] encrypt(Key key, byte[] plainText)
            throws InvalidKeyException, IllegalBlockSizeException {
        // Uses the same default RSA transformation as decrypt. IllegalBlockSizeException
        // propagates when the input is longer than one RSA block allows for the key size.
        byte[] encText = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            encText = cipher.doFinal(plainText);

        } catch (NoSuchAlgorithmException ite) {
            ite.printStackTrace();
            System.exit(-1);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            System.exit(-1);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            System.exit(-1);
        }
        return encText;
    }

     /**
    * Generates a PublicKey instance from a string containing the
    * Base64-encoded public key.
    *
    * @param base64publicKey Base64-encoded string.
    *
    * @throws IllegalArgumentException when the base64publicKey is
    * ill-formed.
    * @throws RuntimeException when a dependency on a Security Provider
    * implementation is missing.
    */
    public static PublicKey generatePublicKey(String base64publicKey) {
       try {
           // The decoded bytes must be an X.509 SubjectPublicKeyInfo structure, the form
           // X509EncodedKeySpec parses.
           byte decodedKey[] = Base64.decode(base64publicKey);
           KeyFactory keyFactory = KeyFactory.getInstance("RSA");
           return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
       }
       catch (NoSuchAlgorithmException e) {
          throw new RuntimeException(e);
       }
       catch (InvalidKeySpecException e) {
          Log.e("PurchaseActivity", "Invalid key specification.1");
          throw new IllegalArgumentException(e);
       } catch (Base64DecodingException e) {
          Log.e("PurchaseActivity", "Base64 decoding failed.");
          throw new IllegalArgumentException(e);
       }
    }

    /**
     * Each call makes a new key pair and encrypts plainText_ with its public key, so the Base64
     * output differs on every call and the private key is not kept. Exceptions from encrypt or
     * decrypt are only printed.
     */
    public static String keyMake( ) {

        //-- key generation
        KeyPair keyPair = generateKeyPair();

        // key encrypt
        byte[] encText = null;
        // key decrypt
        byte[] decText = null;

        byte[] decodedKey = plainText_.getBytes();
        try {
            encText = encrypt(keyPair.getPublic(), decodedKey);
            decText = decrypt(keyPair.getPrivate(), encText);


        } catch (Exception e) {
            e.printStackTrace();
        }

        String encrypted = Base64.encode(encText);

        return encrypted;

    }

    /**
     * Returns true only when the signature checks out. Every caught failure (algorithm, key,
     * signature or Base64 error) is logged and yields false rather than an exception.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        Signature sig;

        try {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, so the signed data must have been signed
            // over that same encoding.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
              Log.e("PurchaseActivity", "Signature verification failed.");
              return false;
            }
            return true;
        }
        catch (NoSuchAlgorithmException e) {
            Log.e("PurchaseActivity", "NoSuchAlgorithmException.");
        }
        catch (InvalidKeyException e) {
            Log.e("PurchaseActivity", "Invalid key specification.2");
        }
        catch (SignatureException e) {
            Log.e("PurchaseActivity", "Signature exception.");
        }
        catch (Base64DecodingException e) {
            Log.e("PurchaseActivity", "Base64 decoding failed.");
        }
        return false;
    }

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
       // A null or empty argument returns false before any key parsing. A malformed key still
       // throws IllegalArgumentException from generatePublicKey, and it is not caught here.
       if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
             TextUtils.isEmpty(signature)) {
          Log.e("PurchaseActivity", "Purchase verification failed: missing data.");
          return false;
       }

       PublicKey key = generatePublicKey(base64PublicKey);
       return verify(key, signedData, signature);
    }

    /**
     * Non-blocking: returns true once the message is sent and the 5-second timer is scheduled, not
     * when a reply arrives. Returns false when unbound or when sending fails.
     */
    public boolean RequestService(int serviceId, String curMethodName, Bundle data) {
        boolean result = false;

        boolean binding = serviceBound_;
        if( binding ) {
            // Message type is serviceId; arg1 and arg2 are both 0.
            Message msg = Message.obtain( null, serviceId, 0, 0 );
            if( data != null ) {
                msg.setData( data );
            }

            // Replies come back to this activity's handler
            msg.replyTo = replyMessenger_;

            try {
                responseReceived_ = false;
                serviceMessenger_.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.d( "PurchaseActivity", curMethodName + ":error" );
                return result;
            }

            responseReceived_ = false;

            // Finish the activity if the service does not reply within 5 seconds
            timeoutTimer_ = new Timer( true );
            timeoutTask_ = new TimeoutTask();

            // One-shot delay of 5000 ms; if no reply has cleared the flag by then, TimeoutTask
            // closes the activity.
            timeoutTimer_.schedule( timeoutTask_, 5000L );

            Log.d( "PurchaseActivity", curMethodName + ":Out." + serviceId );
            result = true;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (data != null && data.getExtras() != null) {
            // Only a result with extras replaces resultExtras_; otherwise the seeded RESPONSE_CODE
            // of -1 stays in place for onDestroy.
            resultExtras_ = data.getExtras();
        }

        Log.d( "PurchaseActivity",
                "onActivityResult::requestCode [" + requestCode + "]"
                        + " resultCode[" + resultCode + "]"
                        + " data[" + data + "]");

        // 1001 matches the request code passed to startIntentSenderForResult. A missing
        // RESPONSE_CODE reads as 0.
        if ((requestCode == 1001) && (data != null)) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");


            Log.d( "PurchaseActivity",
                    "onActivityResult::responseCode [" + responseCode + "]"
                            + " purchaseData [" + purchaseData + "]"
                            + " dataSignature[" + dataSignature + "]");


        }
        // The activity finishes on every result, whatever the request or result code.
        finish();

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.d( "PurchaseActivity", "onConfigurationChanged" );
        // A configuration change brings the game's activity to the front.
        returnToGame();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d( "PurchaseActivity", "onCreate" );

        packageName_ = this.getPackageName();

        Intent intent = new Intent();
        intent.setClassName(packageName_, "com.android.vending.billing.PurchaseService");

        responseReceived_ = false;

        // The purchase flow starts once the service is connected
        context_.bindService( intent, serviceConnection, 1 );

        resultExtras_.putInt("RESPONSE_CODE", -1);
    }

    @Override
    protected void onDestroy() {
     super.onDestroy();
     Log.d( "PurchaseActivity", "onDestroy" );

     // No result was received
     if ( resultExtras_.getInt("RESPONSE_CODE", -1) == -1 ) {
         returnToGame();
     }

     // Runs before unbinding because RequestService sends only while serviceBound_ is still true.
     RequestService( PurchaseActivity.MSG_ACTIVITYRESULT, "ActivityResult", resultExtras_ );

     if ( serviceBound_ ) {
         unbindService( serviceConnection );
         serviceBound_ = false;
     }
 }
    @Override
    public void onPause()
    {
        super.onPause();
        Log.d( "PurchaseActivity", "onStart" );
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d( "PurchaseActivity", "onResume" );
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d( "PurchaseActivity", "onStart" );

        // Set in onServiceConnected once the buy intent has been launched.
        if ( purchaseLaunched_ ) {
            finish();
        }
    }
}
