/*
 * Wraps each backend endpoint of the app in a blocking method that builds an Apache HttpClient
 * request, adds the stored token as a Bearer header, and reads the whole response body as a
 * string. Most methods judge success by looking for a literal such as "true" in that body, while
 * fetch methods turn it into model objects with Gson. Some results are cached in static fields
 * shared by every instance: profiles by id, the user's own profile, conversations and questions. A
 * forced reload or resetProfilePool is needed to see fresh data. Authenticated calls read their
 * token through a ParametersManager built from the given Context, and registerMe is what stores
 * that token first.
 */
package com.ixravan.heyyy.Utils;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.common.eventbus.EventBus;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixravan.heyyy.Utils.Models.Conversations;
import com.ixravan.heyyy.Utils.Models.Profile;
import com.ixravan.heyyy.Utils.Models.ProfileMatched;
import com.ixravan.heyyy.Utils.Models.QA;
import com.ixravan.heyyy.Utils.Models.YelpPlace;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
	/**
	 * When set, sendCurrentLocation reports success and judgeUser returns null, both without any
	 * network call.
	 */
	private static boolean AIRPLANE_MODE = false;
	
	/**
	 * The default can be replaced through a JVM system property. The value must end with a slash,
	 * because every endpoint path is appended to it directly, e.g. "profiles" gives
	 * ".../profiles".
	 */
	public static final String API_URL = System.getProperty("heyyy.api_url", "https://api.dating-backend.example/");
	public static final String HEADER_AUTH_KEY = "Authorization";
	public static final String HEADER_AUTH_VALUE_PREFIX = "Bearer ";
	/**
	 * Target type for Gson in getYelpSuggestions; only the "businesses" array of the response is
	 * mapped, and any other keys are ignored.
	 */
	class YelpSuggestions {
		public YelpPlace[] businesses;
	}
	
	private EventBus eventBus = null;
	private boolean isFacebookOnly = false;
	/**
	 * Static cache for getQa. It stays filled across all NetworkManager instances until a call
	 * passes forceReload true.
	 */
	private static List<QA> qaList = null;
	/**
	 * Static map from profile _id to Profile, shared by every instance. fetchProfiles uses it to
	 * skip profiles already seen, and getProfile uses it to avoid a request. resetProfilePool
	 * clears it.
	 */
	public static HashMap<String, Profile> profileDb = new HashMap<String,Profile>();

	
	public static class ProfilePoolRegular {}
	public static class ProfilePoolFb {}
	
	/**
	 * The list this instance fills and hands out. It may be null until getProfilePool or
	 * fetchProfiles creates it.
	 */
	private LinkedList<Profile> profilePool;
	private LinkedList<Profile> profileFacebookPool;
	private LinkedList<Profile> profileNearMePool;

	
	public NetworkManager() {
		isFacebookOnly = false;
	}
	
	/**
	 * The flag selects whether fetchProfiles calls "profiles/fb" or "profiles". profilePool takes
	 * whichever pool field the flag picks, and if that field is null a new list is made on first
	 * use.
	 */
	public NetworkManager(boolean isFacebookOnly) {
		this.isFacebookOnly = isFacebookOnly;
		profilePool = this.isFacebookOnly ? profileFacebookPool : profileNearMePool;
	}
	
	public NetworkManager(boolean isFacebookOnly, EventBus eventBus) {
		this.isFacebookOnly = isFacebookOnly;
		profilePool = this.isFacebookOnly ? profileFacebookPool : profileNearMePool;
		this.eventBus = eventBus;
	}
	
	/**
	 * Each call builds a new DefaultHttpClient. A null pair list sends the POST with no body, and
	 * a null authString sends it with no Authorization header, as registerMe does.
	 */
	private HttpResponse httpClientPost(String URL, List<NameValuePair> nameValuePairs, String authString) throws IOException {
		Log.d(TAG, "httpClientPost, URL = " + URL);
		HttpClient client = new DefaultHttpClient();
		// Sets UTF-8 as the protocol content charset so that non-ASCII text, such as chat
		// messages, keeps its characters.
		client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		HttpPost post = new HttpPost(URL);
		if (nameValuePairs != null) post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		if (authString != null) post.addHeader(HEADER_AUTH_KEY , HEADER_AUTH_VALUE_PREFIX + authString);
		HttpResponse response = client.execute(post);
		return response;
	}
	
	/**
	 * Synchronous GET on the caller's thread. The token, when given, goes out as "Authorization:
	 * Bearer <token>".
	 */
	private static HttpResponse httpClientGet(String URL, String authString) throws IOException {
		Log.d(TAG, "httpClientGet, URL = " + URL);
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(URL);
		if (authString != null) get.addHeader(HEADER_AUTH_KEY , HEADER_AUTH_VALUE_PREFIX + authString);
		HttpResponse response = client.execute(get);
		return response;
	}
	
	private static HttpResponse httpClientDelete(String URL, String authString) throws IOException {
		Log.d(TAG, "httpClientDelete, URL = " + URL);
		HttpClient client = new DefaultHttpClient();
		HttpDelete delete = new HttpDelete(URL);
		if (authString != null) delete.addHeader(HEADER_AUTH_KEY , HEADER_AUTH_VALUE_PREFIX + authString);
		HttpResponse response = client.execute(delete);
		return response;
	}
	
	/**
	 * Reads the whole entity as a string and parses it as a JSON object. A body that is not a JSON
	 * object throws JSONException, which registerMe passes on to its caller.
	 */
	private JSONObject responseToJson(HttpResponse response) throws IOException, JSONException {
		String responseText = EntityUtils.toString(response.getEntity());
		JSONObject responseJson = new JSONObject(responseText);
		return responseJson;
	}
	
	private static String TAG = "NetworkManager";

	/**
	 * The Runnable is executed with run() rather than on a new thread, so the three-second sleep
	 * happens on the caller's thread before null is returned.
	 */
	public static Profile getNextProfile() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).run();
		return null;
	}

	/**
	 * Downloads candidate profiles and appends the ones not yet in profileDb to this instance's
	 * pool. It returns null when Gson yields no array (for example an empty body), and true
	 * otherwise.
	 */
	public Boolean fetchProfiles(final Context context) throws Exception {

		// The URL is "profiles/fb" for a Facebook-only manager, otherwise "profiles".
		String URL = API_URL + "profiles" + (isFacebookOnly ? "/fb":"");
		Log.d(TAG, "fetchProfiles - started");
		String token = new ParametersManager(context).getToken();
		
		HttpResponse response = httpClientGet(URL, token);
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "fetchProfiles - received answer :\n" + stringResponse);
		// A one-element array, so the anonymous Runnable can write the flag that is read after it.
		final boolean[] stophere = {false};
		// When the backend reports that no location is known, the Runnable is run inline. It waits
		// 20 seconds and sets the flag, and the method then calls itself to request the profiles
		// again.
		if (stringResponse.contains("Location undefined")) {
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Log.e(TAG, "fetchProfiles - Location undefined");
						Thread.sleep(20000);
						stophere[0] = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}) ;
			thread.run();
		} 
		
		// The recursive call parses its own response and fills the pool, so its result is returned
		// as is and this response is dropped.
		if (stophere[0] == true) {
			return fetchProfiles(context);
		}

		// Creating the pool lazily covers the constructor case where the chosen pool field was
		// null.
		if (profilePool == null) profilePool = new LinkedList<Profile>(); 
		Profile[] profileArray = (new Gson()).fromJson(stringResponse, Profile[].class);
		if (profileArray == null) return null;
		Log.d(TAG, "fetchProfiles - Received " + profileArray.length + " profiles");
		for (Profile p : profileArray) {
			// A profile whose _id is already a key is skipped, so a profile appears in the pool at
			// most once until profileDb is cleared.
			if (profileDb.containsKey(p._id) == false) {
				// An empty pool gets a null placeholder at its head before the first new profile.
				// Code that reads getProfilePool must expect a leading null entry.
				if (profilePool.size()==0) {
					Log.d(TAG, "fetchProfiles - profilePool size 0");
					profilePool.add(null);
				}
					Log.d(TAG, "fetchProfiles - Adding 1 profile");
					profilePool.add(p);
					profileDb.put(p._id, p);
					
			}
		}
		return true;
	}
	
	/**
	 * Creates the list on first call if needed, so this method never returns null, and callers
	 * share this instance's list.
	 */
	public LinkedList<Profile> getProfilePool() {
		if (profilePool == null) profilePool = new LinkedList<Profile>();
		return profilePool;
	}

	/**
	 * Clears this instance's pool and also the static profileDb shared by all instances. After
	 * this, fetchProfiles will add back profiles it had skipped before.
	 */
	public void resetProfilePool() {
		getProfilePool().clear();
		profileDb.clear();
	}

	/**
	 * Exchanges a Facebook access token for a backend user id and token and stores both. It then
	 * loads the user's own profile. The result is true when that profile loads, and null when id
	 * or token is blank or no profile comes back.
	 */
	public Boolean registerMe(Context context, String fbSessionAccessToken) throws Exception {

		Log.d(TAG, "registerMe - started");
		String URL = API_URL + "register";
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// The token is URL-decoded before it goes into the form, while the undecoded value is what
		// gets stored below as the Facebook access token.
		list.add(new BasicNameValuePair("fb_access_token", URLDecoder.decode(fbSessionAccessToken)));
		list.add(new BasicNameValuePair("locale", Locale.getDefault().getLanguage()));
		
		// Registration is the one POST sent without an Authorization header, because no backend
		// token exists yet.
		HttpResponse response = httpClientPost(URL, list, null);
		
		JSONObject jsonObject = responseToJson(response);
		Log.d(TAG, "registerMe - received answer");
		String id = jsonObject.getString("_id");
		String token = jsonObject.getString("token");
		Boolean newUser = jsonObject.getBoolean("newUser");
		
		Log.d(TAG, "registerMe - ID = " + id);
		Log.d(TAG, "registerMe - token received");
		Log.d(TAG, "registerMe - newUser = " + newUser);

		// id and token are trimmed before both the emptiness checks and the storing below, so a
		// value of only spaces counts as missing.
		if (id == null) return null;
		if (id.trim().isEmpty()) return null;
		if (token == null) return null;
		if (token.trim().isEmpty()) return null;
		
		// These values must be saved before getMyProfile runs, because that call reads the token
		// back through ParametersManager.
		ParametersManager pManager = new ParametersManager(context);
		pManager.setUserId(id.trim());
		pManager.setToken(token.trim());
		pManager.setFacebookAccessToken(fbSessionAccessToken);

		// A cached profile is returned without a request only when it is this user's.
		return getMyProfile(context, profile != null && !id.trim().equalsIgnoreCase(profile._id)) == null ? null : true;
	}

	/**
	 * Returns the cached profile for id when there is one; otherwise it fetches "profiles/<id>".
	 * The answer is cached under its own _id rather than under the id that was requested.
	 */
	public static Profile getProfile(Context context, String id) throws IOException {
		Log.d(TAG, "getProfile - started, ID = " + id);
		Profile p;
		
		if (profileDb.containsKey(id)) {
			p = profileDb.get(id);
		} else {
			
			String token = new ParametersManager(context).getToken();
			String URL = API_URL + "profiles/" + id;
			HttpResponse response = httpClientGet(URL, token);
			String stringResponse = EntityUtils.toString(response.getEntity());
			Log.d(TAG, "getProfile - received answer :\n" + stringResponse);

			// Gson yields null for an empty body. In that case nothing is cached and null is
			// returned.
			p = (new Gson()).fromJson(stringResponse, Profile.class);
			if (p != null) profileDb.put(p._id, p);
		}
		
		return p;
	}
	
	public static class UpdateProfilDetailBundle 
	{
		public Runnable runnable;
		public Object value;
		public String key;
		public UpdateProfilDetailBundle(Runnable runnable, Object value, String key) {
			this.runnable = runnable;
			this.value = value;
			this.key = key;
		}
	}
	
	/**
	 * Counts consecutive empty answers from "profiles/me". It is reset only after a profile is
	 * parsed, so it carries across calls that end without one.
	 */
	private static int getMyProfileAttempts = 0;
	public static Profile profile = null;
	
	/**
	 * Returns the user's own profile, from the static cache unless the first vararg is true. After
	 * a fetch it copies the server-side filters into the local UI settings.
	 */
	public static Profile getMyProfile(Context context, boolean... forceReload) throws Exception {
		Log.d(TAG, "getMyProfile - started");
		// Only the first vararg is read, and passing none means use the cache.
		boolean reload = (forceReload.length > 0 && forceReload[0] == true) ? true : false;
		
		// Cache mechanism
		if (profile != null && reload == false) {
			Log.d(TAG, "getMyProfile - returning the value in cache");
			return profile;
		}

		// No cache, launch request
		Log.d(TAG, "getMyProfile - launching request toward backend");

		// Calling backend, waiting for answer
		String token = new ParametersManager(context).getToken();
		String URL = API_URL + "profiles/me";
		HttpResponse response = httpClientGet(URL, token);
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "getMyProfile - received answer :\n" + stringResponse);
		// A null parse result leads to a retry. With the counter at 0, the calls go 0→1→2→3, so up
		// to four requests are made before null is returned.
		Profile tempProfile = (new Gson()).fromJson(stringResponse, Profile.class);
		// Checking answer
		if (tempProfile != null) {
			profile = tempProfile;
		} else {
			// The recursive call passes the same forceReload, so a retry sends a new request
			// rather than returning the cached profile.
			if (getMyProfileAttempts < 3) {
				getMyProfileAttempts++;
				return getMyProfile(context, forceReload);
			} else {
				return null;
			}
		}
		
		/* 
		 * if we are here then `profile` var is setted
		 * - cache mecanism
		 * - automatically set filter values if redondant with GUI
		 */

		// extract filter from `profile`
		ParametersManager pManager = new ParametersManager(context);
		
		// Each filter is copied only when the server sent it, so values missing from the profile
		// keep their local settings.
		if (profile.distance_filter != null) 
			pManager.UserInterface_setDistance(profile.distance_filter);
		if (profile.age_filter_min != null) 
			pManager.UserInterface_setAgeFrom(profile.age_filter_min);
		if (profile.age_filter_max != null) 
			pManager.UserInterface_setAgeTo(profile.age_filter_max);
		
		// "female" is tested first because it contains "male" as a substring. Checked the other
		// way round, "female" would map to 1. Any other value, including "both", maps to 2.
		if (profile.interested != null) {
			if (profile.interested.contains("female")) {
				pManager.UserInterface_setShowMe(0);
			} else if (profile.interested.contains("male")) {
				pManager.UserInterface_setShowMe(1);
			} else { // both
				pManager.UserInterface_setShowMe(2);
			}
		}
		
		// initialize counter
		getMyProfileAttempts = 0;
		
		// finally return
		return profile;
	}

	/**
	 * Static cache of the last conversation list, shared across instances; fetchConversations
	 * refreshes it.
	 */
	private static Conversations[] conversations = null;
	/**
	 * Requests "chats/" when force is true or nothing is cached, and otherwise returns the cached
	 * array. The returned array is the cached object itself.
	 */
	public Conversations[] fetchConversations(Context context, Boolean force) throws IOException {
		Log.d(TAG, "fetchConversations - started");
		
		if (force == true || conversations == null) {
			Log.d(TAG, "fetchConversations - launching request toward backend");
			String token = new ParametersManager(context).getToken();
			String URL = API_URL + "chats/";
			HttpResponse response = httpClientGet(URL, token);
			String stringResponse = EntityUtils.toString(response.getEntity());
			Log.d(TAG, "fetchConversations - received answer :\n" + stringResponse);
			// Dates in the JSON are parsed with this fixed pattern, in which the Z is a literal
			// and not a time-zone field.
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
			conversations = gson.fromJson(stringResponse, Conversations[].class);
		}
		
		if (conversations != null) Log.d(TAG, "fetchConversations - finished with "+conversations.length+" conversations");
		return conversations;
	}
	
	/**
	 * Fetches one conversation by id each time, with no caching, using the same date pattern as
	 * fetchConversations.
	 */
	public Conversations getConversation(Context context, String id) throws IOException {
		Log.d(TAG, "getConversation - started");
		Log.d(TAG, "getConversation - launching request toward backend");
		String token = new ParametersManager(context).getToken();
		String URL = API_URL + "chats/" + id;
		HttpResponse response = httpClientGet(URL, token);
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "getConversation - received answer :\n" + stringResponse);
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
		Conversations conversations = gson.fromJson(stringResponse, Conversations.class);
		return conversations;
	}
	
	/**
	 * Builds the URL by concatenation only; photoName is not encoded.
	 */
	public static String getPhotoDownloadUrl(String photoName) {
		return NetworkManager.API_URL + "downloaded/" + photoName;
	}

	/**
	 * Marks a conversation as read by posting with no body and reports success when the response
	 * contains "true".
	 */
	public Boolean setConversationRead(Context context, Conversations conv) throws IOException {
		Log.d(TAG, "setConversationRead - started");
		
		// The URL uses the id of the other participant in the conversation, not an id of the
		// conversation itself.
		String id = conv.profiles.they._id;
		
		String token = new ParametersManager(context).getToken();
		String URL = API_URL + "chats/readed/" + id;
		HttpResponse response = httpClientPost(URL, null, token);
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "setConversationRead - received answer :\n" + stringResponse);
		
		return stringResponse.contains("true");
		
	}

	/**
	 * The recipient id is sent both in the URL path and as a form field, alongside the message
	 * text.
	 */
	public Boolean sendMessage(Context context, String id, String message) throws IOException {
		Log.d(TAG, "sendMessage - started");
		String token = new ParametersManager(context).getToken();
		String URL = API_URL + "chats/" + id;

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		
		parameters.add(new BasicNameValuePair("id", id));
		parameters.add(new BasicNameValuePair("message", message));
		
		HttpResponse response = httpClientPost(URL, parameters, token);
		
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "sendMessage - received answer :\n" + stringResponse);
		return stringResponse.contains("true");
	}

	/**
	 * Posts with no body to "report/<userId>"; any response containing "true" counts as success.
	 */
	public Boolean reportUser(Context context, String userId) throws IOException {
		Log.d(TAG, "reportUser - started");
		
		String token = new ParametersManager(context).getToken();
		String URL = API_URL + "report/" + userId;
		HttpResponse response = httpClientPost(URL, null, token);
		
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "reportUser - received answer :\n" + stringResponse);
		return stringResponse.contains("true");
	}

	/**
	 * Uses DELETE on the same "chats/<id>" path that sendMessage posts to.
	 */
	public Boolean unmatchUser(Context mContext, String userId) throws IOException {
		Log.d(TAG, "unmatchUser - started");
		
		String token = new ParametersManager(mContext).getToken();
		String URL = API_URL + "chats/" + userId;
		HttpResponse response = httpClientDelete(URL, token);
		
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "unmatchUser - received answer :\n" + stringResponse);
		return stringResponse.contains("true");
	}

	/**
	 * Reads the meetup place currently set with a contact; dates in the answer use the same
	 * pattern as the chat calls.
	 */
	public YelpPlace getCurrentYelpWith(Context mContext, String id) throws IOException {
		Log.d(TAG, "getCurrentYelpWith - started, ID = " + id);

		String token = new ParametersManager(mContext).getToken();
		String URL = API_URL + "meetup/" + id;
		
		HttpResponse response = httpClientGet(URL, token);
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "getCurrentYelpWith - received answer :\n" + stringResponse);
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		YelpPlace place = gsonBuilder.create().fromJson(stringResponse, YelpPlace.class);
		
		return place;
	}

	/**
	 * Posts the coordinates as decimal strings to "profiles/ping".
	 */
	public Boolean sendCurrentLocation(Context mContext, Location loc) throws IOException {
		
		Log.d(TAG, "sendCurrentLocation - started");
		
		// Returns true without a request in airplane mode.
		if (AIRPLANE_MODE) return true;

		// Calling backend, waiting for answer
		String token = new ParametersManager(mContext).getToken();
		String URL = API_URL + "profiles/ping";
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();

		parameters.add(new BasicNameValuePair("latitude", String.valueOf(loc.getLatitude())));
		parameters.add(new BasicNameValuePair("longitude", String.valueOf(loc.getLongitude())));
		
		HttpResponse response = httpClientPost(URL, parameters, token);
		
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "sendCurrentLocation - Response from backend = " + stringResponse);

		// Checking answer
		if (stringResponse == null) return null;
		
		// Success needs the exact literal "save":"true" with no spaces, so a boolean true without
		// quotes would count as failure.
		return stringResponse.contains("\"save\":\"true\"");
	}

	/**
	 * Registers the device push token with the backend; success means the response contains
	 * "true".
	 */
	public Boolean registerAndroidGcm(Context mContext, String regid) throws IOException {
		
		Log.d(TAG, "registerAndroidGcm - started");
		
		// Calling backend, waiting for answer
		String token = new ParametersManager(mContext).getToken();
		String URL = API_URL + "notifications/android";
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();

		parameters.add(new BasicNameValuePair("device_token", regid));
		
		HttpResponse response = httpClientPost(URL, parameters, token);
		
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "registerAndroidGcm - received answer :\n" + stringResponse);

		return stringResponse.contains("true") ? true : false;
	}

	/**
	 * Cached like getMyProfile: the request goes out only when nothing is cached or the first
	 * vararg is true.
	 */
	public static List<QA> getQa(Context context, boolean... forceReload) throws IOException {
		Log.d(TAG, "getQa - started");
		boolean reload = forceReload.length == 0 ? false : forceReload[0];
		// Cache mechanism
		if (qaList == null || reload == true) {
			Log.d(TAG, "getQa - launching request toward backend");
			String token = new ParametersManager(context).getToken();
			String URL = API_URL + "questions";
			HttpResponse response = httpClientGet(URL, token);
			String stringResponse = EntityUtils.toString(response.getEntity());
			Log.d(TAG, "getQa - received answer :\n" + stringResponse);
			QA[] tempQuestionArray = (new Gson()).fromJson(stringResponse, QA[].class);
			// Copying into an ArrayList gives callers a list they can resize, which the fixed-size
			// Arrays.asList view is not.
			qaList = new ArrayList<QA>(Arrays.asList(tempQuestionArray));
		}
		
		return qaList;
	}
	
	/**
	 * Replaces the profile's image list. The stored Facebook access token is sent too, alongside
	 * the Bearer token.
	 */
	public Boolean updatePhotos(Context mContext, List<String> photosId) throws IOException {
		Log.d(TAG, "updatePhotos - started");

		// Calling backend, waiting for answer
		ParametersManager pManager = new ParametersManager(mContext);
		String token = pManager.getToken();
		String URL = API_URL + "profiles/images";
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();

		// The ids are sent as one form field holding a JSON array, e.g. ids a and b become
		// ["a","b"].
		String images_id = (new Gson()).toJson(photosId.toArray());
		Log.d(TAG, "updatePhotos - images_id = '" + images_id + "'");

		parameters.add(new BasicNameValuePair("images_id", images_id));
		parameters.add(new BasicNameValuePair("fb_access_token", pManager.getFacebookAccessToken()));
		
		HttpResponse response = httpClientPost(URL, parameters, token);
		
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "updatePhotos - received answer :\n" + stringResponse);

		return stringResponse.contains("true") ? true : false;
	}

	/**
	 * Each social handle is posted as its own form field to "profiles/".
	 */
	public Boolean updateSocialAccounts(Context mContext, String facebook, String snap, String twitter, String insta) throws IOException {
		Log.d(TAG, "updateSocialAccounts - started");
		
		// Calling backend, waiting for answer
		ParametersManager pManager = new ParametersManager(mContext);
		String token = pManager.getToken();
		String URL = API_URL + "profiles/";
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();

		parameters.add(new BasicNameValuePair("facebook", facebook));
		parameters.add(new BasicNameValuePair("snapchat", snap));
		parameters.add(new BasicNameValuePair("twitter", twitter));
		parameters.add(new BasicNameValuePair("instagram", insta));
		
		HttpResponse response = httpClientPost(URL, parameters, token);
		
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "updateSocialAccounts - received answer :\n" + stringResponse);

		// Success is any "1" in the response body, unlike the "true" check used by most other
		// calls.
		return stringResponse.contains("1") ? true : false;
	}
	
	/**
	 * Sends the filters stored in the user interface settings to the backend.
	 * @param mContext
	 * @return true if the backend accepted the filters, or else false
	 * @throws IOException
	 */
	public Boolean updateFilters(Context mContext) throws IOException {
		Log.d(TAG, "updateFilters - started");
		
		// Calling backend, waiting for answer
		ParametersManager pManager = new ParametersManager(mContext);
		String token = pManager.getToken();
		String URL = API_URL + "profiles/";
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();

		// Reads the values that getMyProfile writes into the UI settings, so this sends them back
		// the other way.
		int distance_filter = pManager.UserInterface_getDistance();
		int age_filter_min = pManager.UserInterface_getAgeFrom();
		int age_filter_max = pManager.UserInterface_getAgeTo();
		
		String interested;
		// Reverses the mapping in getMyProfile: 0 is sent as "female", 1 as "male", and any other
		// value as "both".
		if (pManager.UserInterface_getShowMe() == 0) {
			interested = "female";
		} else if (pManager.UserInterface_getShowMe() == 1) {
			interested = "male";
		} else { // both
			interested = "both";
		}
		
		parameters.add(new BasicNameValuePair("distance_filter", String.valueOf(distance_filter)));
		parameters.add(new BasicNameValuePair("age_filter_min", String.valueOf(age_filter_min)));
		parameters.add(new BasicNameValuePair("age_filter_max", String.valueOf(age_filter_max)));
		parameters.add(new BasicNameValuePair("interested", interested));
		
		HttpResponse response = httpClientPost(URL, parameters, token);
		
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "updateFilters - received answer :\n" + stringResponse);

		return stringResponse.contains("1") ? true : false;
	}
	
	/**
	 * The custom answer is sent even when it is null; the request body then holds no text for it.
	 */
	public boolean updateQuestionAnswer(Context mContext, String questionId, String answerId, String customAnswer) throws IOException {
		Log.d(TAG, "updateQuestionAnswer - started");
		
		// Calling backend, waiting for answer
		ParametersManager pManager = new ParametersManager(mContext);
		String token = pManager.getToken();
		String URL = API_URL + "questions/answer";
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();

		Log.d(TAG, "updateQuestionAnswer - questionId = '" + questionId + "', answerId = '" + answerId + "', customAnswer = '" + customAnswer + "'");
		
		parameters.add(new BasicNameValuePair("question", questionId));
		parameters.add(new BasicNameValuePair("answer", answerId));
		parameters.add(new BasicNameValuePair("custom_answer", customAnswer));
		
		HttpResponse response = httpClientPost(URL, parameters, token);
		
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "updateQuestionAnswer - received answer :\n" + stringResponse);
		
		return stringResponse.contains("true");
	}
	
	/**
	 * Success is detected by the word "deleted" in the response rather than "true".
	 */
	public boolean deleteQuestionAnswer(Context mContext, String questionId) throws IOException {
		Log.d(TAG, "deleteQuestionAnswer - started");
		
		// Calling backend, waiting for answer
		ParametersManager pManager = new ParametersManager(mContext);
		String token = pManager.getToken();
		String URL = API_URL + "questions/" + questionId;
		
		Log.d(TAG, "deleteQuestionAnswer - questionId = '" + questionId + "'");
		
		HttpResponse response = httpClientDelete(URL, token);
		
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "deleteQuestionAnswer - received answer :\n" + stringResponse);
		
		return stringResponse.contains("deleted");
	}

	/**
	 * Sends "accept" or "decline" for a meetup request.
	 */
	public Boolean answerMeetupRequest(Context context, String id, boolean accepted) throws IOException {
		Log.d(TAG, "answerMeetupRequest - started");

		String token = new ParametersManager(context).getToken();
		String URL = API_URL + "meetup/reply/" + id;
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		
		Log.d(TAG, "answerMeetupRequest - answer = '" + (accepted ? "accept" : "decline") +"'");
		parameters.add(new BasicNameValuePair("answer", accepted ? "accept" : "decline"));
		
		HttpResponse response = httpClientPost(URL, parameters, token);
		
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "answerMeetupRequest - received answer :\n" + stringResponse);
		
		// Both checks must pass: "allowed":true must be present and "status":"error" absent, so an
		// error body that also says allowed is treated as failure.
		return stringResponse.contains("\"allowed\":true") && !stringResponse.contains("\"status\":\"error\"");
	}

	/**
	 * Returns the suggested places for a meetup with a contact. An empty array means the request
	 * is allowed but no places were returned, while null means the answer could not be used.
	 */
	public YelpPlace[] getYelpSuggestions(Context mContext, String id) throws IOException {
		Log.d(TAG, "getYelpSuggestions - started, ID = " + id);
		
		String token = new ParametersManager(mContext).getToken();
		String URL = API_URL + "meetup/list/" + id;
		
		HttpResponse response = httpClientGet(URL, token);

		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "getYelpSuggestions - received answer :\n" + stringResponse);

		// A body that is exactly {"allowed":true} carries no businesses, so an empty array is
		// returned without parsing.
		if (stringResponse.contentEquals("{\"allowed\":true}")) {
			return new YelpPlace[0];
		} else {
			Gson gson = new GsonBuilder().create();
			try {
				YelpSuggestions yelpSuggestions = gson.fromJson(stringResponse, YelpSuggestions.class);
				return yelpSuggestions.businesses;
			} catch (Exception e) {
				Log.e(TAG, "getYelpSuggestions exception", e);
				Crashlytics.logException(e);
				// When parsing fails, the exception is logged to Crashlytics, and the allowed flag
				// still decides between an empty array and null.
				return stringResponse.contains("\"allowed\":true") ? new YelpPlace[0] : null;
			}
		}
	}

	/**
	 * @param id user ID of the contact
	 * @param place_id ID of the place, not sent if null
	 * @param date Date of the meetup, not sent if null
	 * @return true if every sent value was accepted by the backend
	 * @throws IOException 
	 */
	public Boolean updateMeetupInfo(Context mContext, String id, String place_id, Date date) throws IOException {
		// Only the given values are posted, so a null place or date leaves that part of the meetup
		// unchanged.
		Log.d(TAG, "updateMeetupInfo - started");
		
		// Calling backend, waiting for answer
		ParametersManager pManager = new ParametersManager(mContext);
		String token = pManager.getToken();
		String URL = API_URL + "meetup/" + id;
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();

		String preparedDate = null;
		// The pattern always writes 00 as the seconds and appends the zone as a numeric offset
		// such as +0100.
		if (date != null) preparedDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:00ZZZ")).format(date);
		
		Log.d(TAG, "updateMeetupInfo - user id = '" + id + "', place_id = '" + place_id + "', date = '" + preparedDate +"'");
		
		if (place_id != null)
			parameters.add(new BasicNameValuePair("place_id", place_id));
		if (date != null)
			parameters.add(new BasicNameValuePair("date", preparedDate));
		
		HttpResponse response = httpClientPost(URL, parameters, token);
		
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "updateMeetupInfo - received answer :\n" + stringResponse);

		// result starts as true and is combined with a check for each value sent. With neither
		// place nor date given, it returns true whatever the response says.
		boolean result = true;
		
		// Parsed as (result && contains) ? true : false, so one missing "place":true or
		// "date":true makes the result false.
		if (place_id != null)
			result = result && stringResponse.contains("\"place\":true") ? true : false;
		if (date != null)
			result = result && stringResponse.contains("\"date\":true") ? true : false;
				
		return result;
	}

	/**
	 * Posts with no body; success depends only on the "allowed":true literal.
	 */
	public Boolean sendMeetupRequest(Context context, String id) throws IOException {
		Log.d(TAG, "sendMeetupRequest - started");

		String token = new ParametersManager(context).getToken();
		String URL = API_URL + "meetup/ask/" + id;

		HttpResponse response = httpClientPost(URL, null, token);
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "sendMeetupRequest - received answer :\n" + stringResponse);
		
		return stringResponse.contains("\"allowed\":true");
	}

	/**
	 * Records a like or a pass with a GET request. It returns the parsed match only when the
	 * response reports one, and null otherwise, including in airplane mode.
	 */
	public ProfileMatched judgeUser(Context context, String id, boolean like) throws IOException {
		Log.d(TAG, "judgeUser - started");

		if (AIRPLANE_MODE) return null;
		
		String token = new ParametersManager(context).getToken();
		// The verb goes into the path, e.g. like=true and id "x" give "like/x".
		String URL = API_URL + (like == true ? "like/" : "pass/") + id;
		
		HttpResponse response = httpClientGet(URL, token);
		
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "judgeUser - received answer :\n" + stringResponse);
		
		// Both spacings of the "match" key are accepted; only then is the body parsed into
		// ProfileMatched.
		return (stringResponse.contains("\"match\": true") || stringResponse.contains("\"match\":true") == true) ?
				(new Gson()).fromJson(stringResponse, ProfileMatched.class) : null;
	}

	
	/**
	 * Sends DELETE to "profiles/" with the stored token and reports success when the answer
	 * contains "true". No local cache or stored parameter is cleared here.
	 */
	public Boolean deleteAccount(Context mContext) throws IOException {
		String URL = API_URL + "profiles/";
		HttpResponse response = httpClientDelete(URL, new ParametersManager(mContext).getToken());
		
		String stringResponse = EntityUtils.toString(response.getEntity());
		Log.d(TAG, "deleteAccount - received answer :\n" + stringResponse);
		return stringResponse.contains("true");
	}
	
}
