/*
 * Wraps one SNS client, fixed to a regional endpoint, to register device tokens as platform
 * endpoints, keep a JSON object of custom user data for them, subscribe endpoints to topics and
 * publish messages. RegisterPlatformEndpointWithJson drives registration: CreatePlatformEndpoint
 * sets the cached EndpointArn, the text after its last slash becomes EndpointKey, the stored
 * CustomUserData is read back into the shared attributes object, and a registration date is
 * written back. Publish, SetEndpointAttributesThread and UpdateEndpoint each run their network
 * call on a new thread and join it, so callers block until it ends. The threads hand results back
 * through instance fields.
 */
package com.telvaza.app.notification;

import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.AuthorizationErrorException;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.Endpoint;
import com.amazonaws.services.sns.model.EndpointDisabledException;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InternalErrorException;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.ListEndpointsByPlatformApplicationRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.PlatformApplication;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.Subscription;
import com.amazonaws.services.sns.model.SubscriptionLimitExceededException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAwsSNS {
	/**
	 * Created once in the constructor and shared by every method and inner thread class.
	 */
	private AmazonSNS client;
	/**
	 * Written by the SetToken thread and read by UpdateEndpoint once that thread has been joined.
	 */
	private CreatePlatformEndpointResult platformEndpointResult = null;
	/**
	 * Holds the last result of SubscribeEndpoint, or null if that subscription failed.
	 */
	private SubscribeResult             subscribeResult = null;
	/**
	 * Written by the PublishMessage thread; Publish clears it before each send and reads it after
	 * the join.
	 */
	private PublishResult               publishResult = null;
	/**
	 * Stays empty until an endpoint is created or recovered; CreatePlatformEndpoint resets it to
	 * empty on an unexpected failure.
	 */
	public  String EndpointArn  = "";
	public String  EndpointKey  = "";						// ターゲットアーンの終端ID
	public boolean isRemoteRegisterd = false;				// リモート登録完了フラグ

	/**
	 * Static, so it counts constructions across all instances in the process; it is used only in
	 * the log line.
	 */
	private static  int  instanceCount = 0;
	/**
	 * Null until SetAttribute or a registration creates it; keys accumulate across calls until
	 * registration replaces it with the stored data.
	 */
	private JSONObject   attributes = null;


	/***
	 * Constructor
	 * @param key
	 * @param secretKey
	 */
	public NotificationAwsSNS(String key, String secretKey){
		Log.d("NotificationAwsSNS", "NotificationAwsSNS construct");
		BasicAWSCredentials credentials = new BasicAWSCredentials(key, secretKey);
		// The endpoint set below replaces the client's default: the system property sns.endpoint,
		// else ap-northeast-1, so the ARNs passed in are expected to be in that region.
		client = new AmazonSNSClient(credentials);


		// New endpoint
		client.setEndpoint(System.getProperty("sns.endpoint", "https://sns.ap-northeast-1.amazonaws.com"));

		// Only feeds the construction log below; nothing else reads the count.
		instanceCount++;
		Log.d("NotificationAwsSNS", "===========================================\n");
        Log.d("NotificationAwsSNS", "Getting Started with Amazon SNS (NotificationAwsSNS) = "+ String.valueOf(instanceCount));
        Log.d("NotificationAwsSNS", "===========================================\n");
	}


	/***
	 * Create Arn Endpoint
	 * @param platformApplicationArn
	 * @param token
	 * @param customUserData
	 * @return
	 */
	public  CreatePlatformEndpointResult CreatePlatformEndpoint(String platformApplicationArn, String token, String customUserData) {
		// Stays null on every failure, so callers test for null and read EndpointArn, which may
		// still hold a recovered ARN.
		CreatePlatformEndpointResult result = null;
		CreatePlatformEndpointRequest r = new CreatePlatformEndpointRequest();
		r.setPlatformApplicationArn(platformApplicationArn);	// <Arn>
		r.setToken(token);										// deviceToken
		// CustomUserData is only sent when given; a null argument leaves the attribute unset on
		// the new endpoint.
		if ( customUserData != null ) {
			r.setCustomUserData(customUserData);
		}

		try {
			result = client.createPlatformEndpoint(r);
			EndpointArn = result.getEndpointArn();
		} catch (InvalidParameterException e) {
			Log.w("NotificationAwsSNS", "CreatePlatformEndpoint:InvalidParameterException:" + e.getErrorMessage());
			String msg = e.getErrorMessage();
			// When SNS refuses because an endpoint for this token already exists, the ARN is taken
			// as the sixth space-separated word of the message, index 5, and result stays null.
			if (msg.indexOf("already exists") >= 0) {
				// エラーメッセージからアーンを再取得
				EndpointArn = msg.split(" ", 0)[5];
				Log.d("NotificationAwsSNS", "EndpointArn from error:" + EndpointArn);
			}
		} catch (Exception e) {
			// Other failures clear EndpointArn, so RegisterPlatformEndpointWithJson skips the key
			// extraction; an InvalidParameterException without that text leaves the previous ARN
			// in place.
			Log.w("NotificationAwsSNS", "CreatePlatformEndpoint:Exception:" + e.getMessage());
			EndpointArn = "";
		}


		return  result;
	}

	/**
	 * トピック作成
	 * @param name
	 * @return
	 */
	public  CreateTopicResult CreateTopic(String name) {
		// Exceptions from the client reach the caller; no null result is returned here.
		return client.createTopic(name);
	}

	/**
	 * トピック削除
	 * @param arn
	 */
	public void DeelteTopic(String arn) {
		// Exceptions from the client reach the caller.
		client.deleteTopic(arn);
	}

	/***
	 * アットリビュート文字列の取得
	 * @param arn
	 * @return
	 */
	public  String GetEndpointAttributes(String arn) {
		String attr = "";
		GetEndpointAttributesRequest req = new GetEndpointAttributesRequest().withEndpointArn(arn);
		try {
			GetEndpointAttributesResult res = client.getEndpointAttributes(req);
			Map<String, String> dic = res.getAttributes();
			// Map.get yields null when the endpoint has no CustomUserData, while any failure
			// yields the empty string; callers see these two cases differently.
			attr = dic.get("CustomUserData");
		} catch (Exception e) {
			Log.w("NotificationAwsSNS", "GetEndpointAttributes:Exception:" + e.getMessage());
			attr = "";
		}


		return attr;
	}

	/**
	 * 通知の初期化
	 */
	public void InitializeNotification() {
		// Only logs entry and exit; no state is prepared here.
		Log.d("NotificationAwsSNS", "InitializeNotification");
		Log.d("NotificationAwsSNS", "InitializeNotification out");
	}

	/**
	 * プラットフォームから端末一覧の取得
	 * @param applicationArn
	 * @return
	 */
	public  List ListEndpointsByPlatformApplication(String applicationArn) {
		List endpoints = null;
		ListEndpointsByPlatformApplicationRequest r = new ListEndpointsByPlatformApplicationRequest();
		r.setPlatformApplicationArn(applicationArn);

		try {
			// No NextToken is sent, so only the endpoints of this single response are returned; on
			// failure the result is null.
			endpoints = client.listEndpointsByPlatformApplication(r).getEndpoints();
		} catch (Exception e) {
			Log.w("NotificationAwsSNS", "ListEndpointsByPlatformApplication:Exception:" + e.getMessage());
		}

		return  endpoints;
	}

	/**
	 * プラットフォームアプリケーションの一覧を取ってくる
	 * @return
	 */
	public  List ListPlatformApplications() {
		// Unlike the other list methods, exceptions reach the caller instead of producing null.
		return  client.listPlatformApplications().getPlatformApplications();
	}

	/**
	 * The argument is used as a topic ARN; null is returned on failure, which PublishToFriends
	 * counts as a failed run.
	 */
	public  List ListSubscriptionsByTopic(String serverApplicationArn){
		ListSubscriptionsByTopicResult res;
		try {
			res = client.listSubscriptionsByTopic(serverApplicationArn);
		} catch( Exception e) {
			Log.w("NotificationAwsSNS", "ListSubscriptionsByTopic:Exception:" + e.getMessage());
			return null;
		}
		return  res.getSubscriptions();
	}
	

	/***
	 * TargetArnからプッシュ通知を送る 
	 * @param targetArn
	 * @param message
	 * @return
	 */
	public  PublishResult Publish(String targetArn, String message) {
		// The thread writes the shared publishResult field, and join makes that write visible
		// before it is read below. It is cleared first, so a failed publish returns null. On
		// interrupt the field is returned without waiting.
		publishResult = null;
		PublishMessage handler = new PublishMessage(targetArn, message);
		handler.start();

		try {
			handler.join();
			if ( publishResult != null ) {
				Log.d("NotificationAwsSNS", "publishResult:" + publishResult.toString());
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return  publishResult;

	}

	/**
	 * 指定の端末にプッシュ通知を送る
	 * @param targetArn
	 * @param message
	 * @return
	 */
	public boolean PublishToFriend(String targetArn, String message) {
		// True exactly when Publish returned a result; the local variable below shadows the field
		// of the same name.
		boolean isOK = true;

		PublishResult publishResult = Publish(targetArn, message);

		if (publishResult == null ) {
			Log.d("NotificationAwsSNS", "PublishResult is null");
			isOK = false;
		} else {
			Log.d("NotificationAwsSNS", "PublishResult id:" + publishResult.getMessageId());
		}

		return isOK;
	}

	/**
	 * 端末一覧を取得して一斉にプッシュ通知を送る
	 * @return
	 */
	public  boolean PublishToFriends() {
		// Collects the endpoint ARNs of every platform application, subscribes them to one topic,
		// publishes once, then unsubscribes them and deletes the topic. Subscriptions must exist
		// before the publish or no device receives it. A failed list, subscription or publish
		// makes the result false.
		boolean isOK = true;

		// Retrieve list of endpoints 
		List platformApps = ListPlatformApplications();
		List devices = new ArrayList();
		// Each application is listed separately; the unchecked casts rely on the client returning
		// PlatformApplication and Endpoint items.
		for ( PlatformApplication pa : (List<PlatformApplication>) platformApps) {
			List endpoints = ListEndpointsByPlatformApplication(pa.getPlatformApplicationArn());
			// A failed listing marks the run as failed but the endpoints of the other applications
			// are still collected.
			if (endpoints == null) {
				isOK = false;
				continue;
			}
			for (int i = 0; i < endpoints.size(); i++) {
				Endpoint ep = (Endpoint) endpoints.get(i);
				Log.w("NotificationAwsSNS", "PublishToFriends:EndpointArn:" + ep.getEndpointArn());
				devices.add(ep.getEndpointArn());
			}
		}

		// 通知先を設定する
		CreateTopicResult topicResult = CreateTopic("notification_test");

		// Each endpoint is subscribed with the application protocol through Subscribe; one failure
		// marks the run false but the rest still subscribe.
		for ( String deviceAppArn : (List<String>) devices ) {
			// 各端末をトピックに購読させる
			if (Subscribe(topicResult.getTopicArn(), deviceAppArn) == null) {
				isOK = false;
			}
		}

		// トピックに対するPublishを行う
		if (Publish(topicResult.getTopicArn(), "publish test") == null) {
			isOK = false;
		}

		// トピックに登録されているアーン一覧からサブスクリプションラインを一旦解除
		List subscriptions = ListSubscriptionsByTopic(topicResult.getTopicArn());
		// If the listing fails, no subscription is removed here, yet the topic is still deleted
		// below.
		if (subscriptions == null) {
			isOK = false;
		} else {
			for ( Subscription subscription : (List<Subscription>) subscriptions) {
				Unsubscribe(subscription.getSubscriptionArn());
			}
		}

		// トピックの削除
		DeelteTopic(topicResult.getTopicArn());


		return  isOK;
	}

	/**
	 * デバイストークン文字列からアーンを取得する
	 * @param platformApplicationArn
	 * @param deviceToken
	 * @return
	 */
	public String RegisterPlatformEndpoint(String platformApplicationArn, String deviceToken) {
		// Passing null sends no CustomUserData when the endpoint is created.
		return RegisterPlatformEndpointWithJson(platformApplicationArn, deviceToken, null);
	}
	/**
	 * Returns the cached EndpointArn, which may come from the create result, from an "already
	 * exists" error, from an earlier call, or be empty.
	 */
	public String RegisterPlatformEndpointWithJson(String platformApplicationArn, String deviceToken, String attrJson) {
		CreatePlatformEndpointResult res = CreatePlatformEndpoint(platformApplicationArn, deviceToken, attrJson);
		if ( res != null ) {
			// Error時は最後キャッシュしていたものが返る
			EndpointArn = res.getEndpointArn();
		}

		// Get End Point Key
		if ( EndpointArn.length() > 0 ) {
			// The flag is set once an ARN is known and is never reset here.
			isRemoteRegisterd = true;
			// For an ARN ending "…/app/abc", lastIndexOf finds the last slash and +1 starts after
			// it, giving "abc"; without a slash, -1 + 1 = 0 yields the whole ARN.
			int sp = EndpointArn.lastIndexOf("/") + 1;
			EndpointKey = EndpointArn.substring(sp);
		}

		// アラットビュートの更新
		String attr = GetEndpointAttributes(EndpointArn);

		try {
			Log.d("NotificationAwsSNS", "AttrJson:" + attr);
			// A non-null value replaces the in-memory attributes with the stored data, dropping
			// keys set earlier through SetAttribute; a JSONException from parsing also skips the
			// date write.
			if ( attr != null) {
				attributes = new JSONObject(attr);
				Log.d("NotificationAwsSNS", "RegisterPlatformEndpointWithJson:" + attributes.toString());
			}

			// Adds RegisterdDate to the shared object and writes the whole object back as
			// CustomUserData, blocking until the worker thread ends.
			JSONObject  o = SetAttribute("RegisterdDate", getDate());

			Log.d("SetAttribute", o.toString());
			SetEndpointAttributesThread(EndpointArn, o.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return EndpointArn;
	}

	/**
	 * json型のattribute変数に追加するメソット
	 * @param key
	 * @param value
	 * @return
	 */
	public JSONObject SetAttribute(String key, String value){
		// Created lazily, so SetAttribute can be called before any registration.
		if ( attributes == null ) {
			attributes = new JSONObject();
		}

		try {
			// put replaces an existing key; with org.json a null value removes the key instead.
			attributes.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Returns the shared object itself, so later SetAttribute calls change what callers
		// already hold.
		return  attributes;
	}

	/***
	 * 端末情報に任意のデータを書き込む
	 * @param arn
	 * @param attr
	 */
	public void SetEndpointAttributes(String arn, String attr) {
		// Runs on the calling thread and replaces only the CustomUserData attribute; failures are
		// logged and not reported to the caller.
		SetEndpointAttributesRequest req = new SetEndpointAttributesRequest().withEndpointArn(arn);
		Map<String, String> dic = new HashMap<String, String>();
		dic.put("CustomUserData", attr);
		req.setAttributes(dic);
		try {
			client.setEndpointAttributes(req);
		} catch (Exception e) {
			Log.w("NotificationAwsSNS", "SetEndpointAttributes:Exception:" + e.getMessage());
		}
	}

	/**
	 * Same update as SetEndpointAttributes, but the network call runs on a new thread that is
	 * joined, so the caller still waits for it.
	 */
	public void SetEndpointAttributesThread(String arn, String attr) {
		SetAttributes handler = new SetAttributes(arn, attr);
		handler.start();

		try {
			handler.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/***
	 * 端末からサーバアプリケーションに対するサブスクリプションを登録
	 * @param serverApplicationArn
	 * @param endpointArn
	 * @return
	 */
	public SubscribeResult Subscribe(String serverApplicationArn, String endpointArn) {
		SubscribeResult result = null;
		try {
			// The application protocol subscribes a mobile platform endpoint; every failure type
			// is logged and leaves result null.
			result = client.subscribe(serverApplicationArn, "application", endpointArn);
		} catch (InvalidParameterException e) {
			Log.w("NotificationAwsSNS", "Subscribe:InvalidParameterException:" + e.getErrorMessage());
		} catch (NotFoundException e) {
			Log.w("NotificationAwsSNS", "Subscribe:NotFoundException:" + e.getErrorMessage());
		} catch (AuthorizationErrorException e) {
			Log.w("NotificationAwsSNS", "Subscribe:AuthorizationErrorException:" + e.getErrorMessage());
		} catch (SubscriptionLimitExceededException e) {
			Log.w("NotificationAwsSNS", "Subscribe:SubscriptionLimitExceededException:" + e.getErrorMessage());
		} catch (InternalErrorException e) {
			Log.w("NotificationAwsSNS", "Subscribe:InternalErrorException:" + e.getErrorMessage());
		} catch (Exception e) {
			Log.w("NotificationAwsSNS", "Subscribe:Exception:" + e.getMessage());
		}

		return result;
	}

	/***
	 * deviceArn側の端末からサーバアプリケーションに対するサブスクリプションを登録
	 * @param serverApplicationArn
	 * @param deviceArn
	 */
	public String SubscribeEndpoint(String serverApplicationArn, String deviceArn) {
		// The result is kept in subscribeResult; a failure gives the empty string instead of an
		// ARN.
		subscribeResult = Subscribe(serverApplicationArn, deviceArn);
		return subscribeResult == null ? "" : subscribeResult.getSubscriptionArn();
	}

	/***
	 * サーバアプリケーションに対するサブスクリプション解除
	 * @param subscriptionArn
	 */
	public void Unsubscribe(String subscriptionArn) {
		// Exceptions from the client reach the caller.
		client.unsubscribe(subscriptionArn);
	}

	/***
	 * 端末IDに対するトークンを更新する
	 * @param platformApplicationArn
	 * @param deviceToken
	 * @return
	 */
	public  String UpdateEndpoint(String platformApplicationArn, String deviceToken) {
		// Creates the endpoint on a worker thread with "from SetToken" as its custom user data and
		// waits for it.
		SetToken handler = new SetToken(platformApplicationArn, deviceToken);
		handler.start();

		try {
			handler.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Without a create result this falls back to EndpointArn, which CreatePlatformEndpoint
		// recovered from the error text or cleared.
		return  platformEndpointResult != null ? platformEndpointResult.getEndpointArn() : EndpointArn;
	}

	public void UpdateEndpointAttributes(String json) {
		// Writes to the cached EndpointArn, so registration must come first; before it the ARN is
		// empty.
		SetEndpointAttributesThread(EndpointArn, json);
	}

	public class SetToken extends Thread {
		private NotificationAwsSNS sns;
		private String platformApplicationArn = "";
		private String token = "";

		public SetToken(String platformApplicationArn, String token) {
			// Keeps the outer instance so run can write its fields.
			sns = NotificationAwsSNS.this;
			this.platformApplicationArn = platformApplicationArn;
			this.token = token;
		}

		@Override
		public void run() {
			try {
				// The result is handed back through the outer field that UpdateEndpoint reads
				// after the join.
				sns.platformEndpointResult = sns.CreatePlatformEndpoint(platformApplicationArn, token, "from SetToken");	// ここで通信を行う
			} catch (InvalidParameterException e) {
				Log.w("NotificationAwsSNS", "CreatePlatformEndpoint:InvalidParameterException:" + e.getErrorMessage());
				String msg = e.getErrorMessage();
				if (msg.indexOf("already exists") >= 0) {
					// エラーメッセージからアーンを再取得
					String[] arr = msg.split(" ",0);
					sns.EndpointArn = arr[5];
					Log.d("NotificationAwsSNS", "EndpointArn from error:" + sns.EndpointArn);
				}
			}
		}
	}

	/***
	 * Attributes の情報を更新する
	 */
	public class SetAttributes extends Thread {
		private NotificationAwsSNS sns;
		private String  endpointArn = "";
		private String  customUserData = "";

		/***
		 * Constructor
		 * @param endpointArn
		 * @param customUserData
		 */
		public SetAttributes(String endpointArn, String customUserData) {
			sns = NotificationAwsSNS.this;
			this.endpointArn = endpointArn;
			this.customUserData = customUserData;
		}

		@Override
		/***
		 * 別スレットからCustoummData等の更新を行う
		 */
		public void run() {
			try {
				// Same request as SetEndpointAttributes: only CustomUserData is replaced with the
				// given JSON text.
				SetEndpointAttributesRequest req = new SetEndpointAttributesRequest().withEndpointArn(endpointArn);
				Map<String, String> dic = new HashMap<String, String>();
				dic.put("CustomUserData", customUserData);
				req.setAttributes(dic);


				sns.client.setEndpointAttributes(req);	// ここで通信を行う
			} catch (Exception e) {
				Log.w("NotificationAwsSNS", "SetEndpointAttributes:Exception:" + e.getMessage());
			}
		}
	}

	/***
	 * 別スレッドからプッシュ通知を送る
	 */
	public class PublishMessage extends Thread {
		private NotificationAwsSNS sns;
		private String targetArn = "";
		private String message = "";

		public PublishMessage(String targetArn, String message) {
			sns = NotificationAwsSNS.this;
			this.targetArn = targetArn;
			this.message = message;
		}

		@Override
		public void run() {
			try {
				Log.d("NotificationAwsSNS", "PublishMessage run:" + targetArn + ":" + message);
				PublishRequest request = new PublishRequest();
				// Publish passes either an endpoint ARN or, from PublishToFriends, a topic ARN.
				request.setTargetArn(targetArn);
				request.setMessage(message);


				// Written only on success; failures are logged and leave the field null.
				sns.publishResult = sns.client.publish(request);
			} catch (EndpointDisabledException e) {
				// A disabled endpoint is logged with its target ARN; like any other failure it
				// leaves publishResult null.
				Log.d("NotificationAwsSNS", "EndpointDisabledException:" + targetArn);
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getDate(){
		// Formats local time in the default time zone as date, underscore, then time to the
		// second; used as the RegisterdDate value.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
		Date date = new Date();
		return simpleDateFormat.format(date);
	}

}
