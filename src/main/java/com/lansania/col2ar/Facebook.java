/*
 * Wraps the Facebook Android SDK session for one activity. It opens and restores the login
 * session, asks for the user_friends and public_profile read permissions, fetches the user profile
 * and friend lists, and shows share and app-request dialogs. Results reach native code through the
 * static jniCallback stored in onCreate, mostly as raw Graph API JSON strings. onCreate must run
 * before the other methods, since it sets the static activity, the callback and the
 * UiLifecycleHelper that the lifecycle forwarders use. Session changes arrive at
 * SessionStatusCallback, which either continues a pending share (m_isShare) or runs the permission
 * check that ends in requestMe, whose stored s_FBID is later sent by sendRequestWeb.
 */
package com.lansania.col2ar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook
{
	
	/**
	 * Share texts set through the setters and read by both the native share dialog and the web
	 * feed dialog; they are null until set.
	 */
	private String m_strCaption;
	private String m_strDesc;
	private String m_strLink;
	private String m_strPic;
	/**
	 * Invite message read by inviteFbFriends; m_strInvateIds below is passed unchanged as the
	 * dialog's to parameter.
	 */
	private String m_strInvateMsg;
	private static final String s_FBTag = "facebook";
	/**
	 * Statics shared by every instance: the activity and callback set in onCreate, and the user id
	 * parsed by requestMe; each stays null until that code has run.
	 */
	private static col s_Instance = null;
	private static String s_FBID = null;
	private static jniCallback s_jniCallback = null;
	private String m_strInvateIds;  
	
    /**
     * Read permissions the profile fetch depends on, compared against the session's granted list
     * by sessionHasNecessaryPerms and getMissingPermissions.
     */
    private static final List<String> PERMISSIONS = new ArrayList<String>() {
        {
            add("user_friends");
            add("public_profile");
        }
    };
	
    public void setLink(String strLink)    	
    {
    	Random rand = new Random();
    	m_strLink = strLink + "?randdata=" + rand.nextInt();
    }
    
    public void setCaption(String strCaption)
    {
    	m_strCaption = strCaption;
    }
    
    public void setDesc(String strDesc)
    {
    	m_strDesc = strDesc;
    }
    
    /**
     * Same randdata suffix as setLink, so the picture URL differs on every call.
     */
    public void setPic(String strPic)
    {
    	Random rand = new Random();
    	m_strPic = strPic + "?randdata=" + rand.nextInt();
    }
    
    public void setInvateMsg(String strInvateMsg)
    {
    	m_strInvateMsg = strInvateMsg;
    }
    
    public void setInvateIds(String strInvateIds)
    {
    
    	m_strInvateIds = strInvateIds;
    }
    
	/**
	 * Created in onCreate; the lifecycle forwarders and shareToFacebook use it, so they need
	 * onCreate to have run first.
	 */
	private UiLifecycleHelper uiHelper;
	private boolean m_bSwitch = false;
	// Set while missing permissions are asked for, so the token update that answers it is acted on.
	private boolean m_bNewPermissions = false;

	/**
	 * One callback object is used for restore, open requests and onStart/onStop registration, so
	 * removeCallback in onStop detaches the same object that onStart added.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	/**
	 * Reuses an active session if one exists; otherwise it restores one from savedInstanceState,
	 * or creates a new one, and makes it active. The activity must be a col, or the cast throws
	 * ClassCastException.
	 */
	public void onCreate(Activity activity, Bundle savedInstanceState, jniCallback jniCallback)
	{
		s_jniCallback = jniCallback;
		s_Instance = (col)activity;
        Session session = Session.getActiveSession();    
        if (session == null) 
        { 
            if (savedInstanceState != null) 
            { 
                session = Session.restoreSession(activity, null, statusCallback, savedInstanceState); 
            } 
            if (session == null) 
            { 
                session = new Session(activity); 
            }       			
			
            Session.setActiveSession(session); 
            // A token cached from an earlier login is opened right here; a session in any other
            // state waits for onClickLogin.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
            { 
                Session.OpenRequest request = new Session.OpenRequest(activity).setCallback(statusCallback);
                // request by default
                if(session.getPermissions().isEmpty())
                {
                	List<String> perList = new ArrayList<String>();
                	perList.add("public_profile");
                	perList.add("user_friends");
                	request.setPermissions(perList);
                	Log.v(s_FBTag, "onCreate session is empty!");
                }
                session.openForRead(request); 
            }
                      
        }
        uiHelper = new UiLifecycleHelper(s_Instance, statusCallback);
        uiHelper.onCreate(savedInstanceState);
        
        // Checked once here; shareToFacebook chooses between the native share dialog and the web
        // feed dialog from this flag.
        canPresentShareDialog = FacebookDialog.canPresentShareDialog(s_Instance,
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG);        
	}
	
	/**
	 * Assumes onCreate has set an active session; paired with onStop so the status callback is
	 * attached only while the activity is started.
	 */
	public void onStart()
	{
		Session.getActiveSession().addCallback(statusCallback);
	}
	
	public void onStop()
	{
		Session.getActiveSession().removeCallback(statusCallback);
	}

	/**
	 * The session consumes login and permission results, and uiHelper consumes native share dialog
	 * results, which it passes on to dialogCallback.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
        Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}
	
	/**
	 * Saving the session lets onCreate restore it through Session.restoreSession after the
	 * activity is recreated.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
		uiHelper.onSaveInstanceState(outState);
	}

	public void onResume()
	{
		uiHelper.onResume();
	}

	public void onPause()
	{
		uiHelper.onPause();
	}

	public void onDestroy()
	{
		uiHelper.onDestroy();
	}

	/**
	 * Logs a Base64 SHA-1 digest of each signing certificate of the hard-coded package; nothing is
	 * returned or stored, and exceptions are caught without logging.
	 */
	public void createKey(Activity activity)
	{
		try
		{
			// get public key information of the package to obtain
			PackageInfo info = activity.getPackageManager().getPackageInfo("com.lansania.col2ar", PackageManager.GET_SIGNATURES);
			// loop through the results
			for (Signature signature : info.signatures) 
			{
				// create a MessageDigest object using SHA1 algorithm
				MessageDigest md = MessageDigest.getInstance("SHA");
				// hash the encoded signature bytes
                md.update(signature.toByteArray());
				// convert the digest bytes to a Base64 encoded string
				String sign=Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.v(s_FBTag, "hash key: " + sign);
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * A session that is neither opened nor closed, such as one just created in onCreate, is opened
	 * in place, with the default permissions if it has none. An opened or closed one goes through
	 * Session.openActiveSession with login UI allowed. In both cases the outcome arrives at
	 * statusCallback.
	 */
	public void onClickLogin(Activity activity) 
	{
		Log.v(s_FBTag, "login");
		Session session = Session.getActiveSession();	
		if (!session.isOpened() && !session.isClosed())
		{
			Log.v(s_FBTag, "login new");
			Session.OpenRequest request = new Session.OpenRequest(activity).setCallback(statusCallback);
			// request by default
			if(session.getPermissions().isEmpty())
			{
				List<String> perList = new ArrayList<String>();
				perList.add("public_profile");
				perList.add("user_friends");
				request.setPermissions(perList);
				Log.v(s_FBTag, "onCreate session is empty!");
			}
			session.openForRead(request); 			
		}
		else
		{
			Log.v(s_FBTag, "login open");
			Session.openActiveSession(activity, true, statusCallback);
		}
	}
	
	/**
	 * Logs out by closing the session and clearing its cached token, so the next login cannot
	 * reuse it, and then tells native code through facebookSwitch.
	 */
	public void onClickSwitch(Activity activity) 
	{
		Log.v(s_FBTag, "switch");
		m_bSwitch = true;
		Session session = Session.getActiveSession();
		if (!session.isClosed()) 
		{
			Log.v(s_FBTag, "logout");
			session.closeAndClearTokenInformation();
		}
		s_jniCallback.facebookSwitch();
	}
	
	/**
	 * Receives each state change of sessions opened or restored with statusCallback, and of the
	 * active session while it is registered between onStart and onStop.
	 */
	private class SessionStatusCallback implements Session.StatusCallback
	{
		@Override
		public void call(final Session session, final SessionState state, final Exception exception)
		{
			Log.v(s_FBTag, "session call back: " + state.toString());
			// Only OPENED, the token update after missing permissions were asked for, and
			// CLOSED_LOGIN_FAILED are acted on. Any other state is only logged.
			if (state == SessionState.OPENED || (state == SessionState.OPENED_TOKEN_UPDATED && m_bNewPermissions))
			{
				m_bNewPermissions = false;
				Log.v(s_FBTag, "request me");
				// A share that was waiting for login, flagged by shareToFacebook, takes
				// precedence: the feed dialog is shown instead of the permission check, and the
				// flag is cleared so later openings take the normal login path.
				if(m_isShare)
				{
					publishFeedDialog();
					m_isShare = false;
				}
				else
				{
					onSessionStateChanged(session, state, exception);		
					
				}
				
			}
			else if(state == SessionState.CLOSED_LOGIN_FAILED)
			{
				// The same failure is reported either to the share path or to the login path,
				// depending on which one started the login.
				if(m_isShare)
				{
					m_isShare = false;
					s_jniCallback.shareCallback(0, 0);						
				
				}
				else
				{				
					Log.v(s_FBTag, "login fail");
					s_jniCallback.facebookLoginFail(0);
					
				}
			}
		}
	}
	
	/**
	 * Does nothing unless the active session is open. On success the access token and profile JSON
	 * go to native code first, and then the id is parsed into s_FBID for sendRequestWeb; a parse
	 * failure is only logged and leaves s_FBID as it was.
	 */
	public void requestMe()
	{
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			Request request = Request.newMeRequest(session, new Request.GraphUserCallback()
			{
				@Override
				public void onCompleted(GraphUser user, Response response) 
				{
					Log.v(s_FBTag, "request completed");
					Session session = Session.getActiveSession();
					// Drops the response if the active session changed while the request was in
					// flight, for example after onClickSwitch.
					if (response.getRequest().getSession() == session)
					{
						GraphObject go = response.getGraphObject();
						FacebookRequestError error = response.getError();
						if (error != null)
						{
	                        Log.v(s_FBTag, "requestMe error: " + error.getErrorMessage());
						}
						else
						{
							String strUser = go.getInnerJSONObject().toString();
							s_jniCallback.facebookLogin(session.getAccessToken(), strUser);
							Log.v(s_FBTag, strUser);
							try
							{
								JSONObject json = new JSONObject(strUser);
								// get id
								s_FBID = json.getString("id");
								Log.v(s_FBTag, "fb id: " + s_FBID);
							}
							catch (Exception e)
							{
								Log.v(s_FBTag, "parse json fail");
							}
						}
					}
				}		        
			});
			request.executeAsync();
		}
	}
	
	/**
	 * Fetches me/friends with default fields. Errors are only logged, so native code gets no
	 * callback on failure, unlike getPlayerFriends.
	 */
	public void getfriends()
	{
		if (!(Session.getActiveSession() == null) && Session.getActiveSession().isOpened())
		{
			Request request = new Request(Session.getActiveSession(), "me/friends", null, HttpMethod.GET, new Request.Callback() 
			{
				@Override
				public void onCompleted(Response response)
				{
					GraphObject go = response.getGraphObject();
					FacebookRequestError error = response.getError();
					if (error != null)
					{
                        Log.v(s_FBTag, "getfriends error: " + error.getErrorMessage());
					}
					else
					{
						String strFriends = go.getInnerJSONObject().toString();
						s_jniCallback.facebookFriends(strFriends);
						Log.v(s_FBTag, "getfriends response: " + strFriends);

					}
				}
			});
			request.executeAsync();
		}	
	}
	
    /**
     * Fetches the friend list, drops each id found in vectFilerFirends (compared ignoring case),
     * and opens the apprequests dialog with the rest as comma-separated suggestions. For friends
     * 1, 2 and 3 and a filter of "2", suggestions is "1,3".
     */
    public void sendFilteredRequest(final Vector<String> vectFilerFirends, final String strMsg) 
    {
        final Session session = Session.getActiveSession();
        
        Request requestMyFiends = Request.newGraphPathRequest(session, "me/friends", new Request.Callback() 
		{
            @Override
            public void onCompleted(Response response) 
            {
                
            	FacebookRequestError error = response.getError();    	
                
    			// Stops without any callback on an error or when the session changed during the
    			// request; the empty-list check below likewise shows no dialog.
    			if(error != null || session != 	Session.getActiveSession() || response == null)
    				return;
    					
        		GraphObject graphObject = response.getGraphObject();        		
        		
        		JSONArray jsonArray =  (JSONArray) graphObject.getProperty("data");
        		if(jsonArray.length() <= 0)
        			return;
        		
                ArrayList<String> filteredFriendIDs = new ArrayList<String>();
                for (int i = 0; i < jsonArray.length(); i++) 
                {
                	
                   JSONObject currentUser = jsonArray.optJSONObject(i);                   
                   
                   if (currentUser == null) 
                       continue;
                   String strId = currentUser.optString("id");
                   boolean bFlag = false;
                   
                   // Linear scan of the filter for each friend, so the cost grows with the number
                   // of friends times the filter size.
                   for(int j = 0; j < vectFilerFirends.size(); ++j)
                   {
                	   if(strId.equalsIgnoreCase(vectFilerFirends.get(j)))
                	   {
                		   bFlag = true;
                		   break;
                	   }                	   
                   }
                   if(bFlag != true)
                   	filteredFriendIDs.add(currentUser.optString("id"));
                  
                }

                Bundle params = new Bundle();
                params.putString("message", strMsg);
                params.putString("suggestions", TextUtils.join(",", filteredFriendIDs.toArray(new String[filteredFriendIDs.size()])));
                showDialogWithoutNotificationBar("apprequests", params);
            }
        });

        Bundle requestMyFriendsParams = new Bundle();
        // Asks for name and devices; only id is read from each entry in the callback.
        requestMyFriendsParams.putString("fields", "name,devices");
        
        requestMyFiends.setParameters(requestMyFriendsParams);
        Request.executeBatchAsync(requestMyFiends);
    }
   
	/**
	 * Shows a Graph web dialog full screen by setting FLAG_FULLSCREEN on its window before show.
	 * On completion or cancellation with returned values, it collects the recipient ids and the
	 * request id and passes them to sendRequestWeb; other errors end with no callback.
	 */
	private void showDialogWithoutNotificationBar(String action, Bundle params) 
	{		
	    WebDialog dialog = (new WebDialog.Builder(s_Instance, Session.getActiveSession(), action, params))
	        .setOnCompleteListener(new WebDialog.OnCompleteListener() 
	        {
	            @Override
	            public void onComplete(Bundle values, FacebookException error) 
	            {
	                if (error == null || error instanceof FacebookOperationCanceledException)
	                {
	                	if(values != null)
	                	{									                		
	                		final CharSequence CharSeqRequestID = values.getCharSequence("request");      
	                		
	                		Vector<String> vectString = new Vector<String>();
	                		// Recipients come back as keys to[0], to[1] and so on. Only indices 0
	                		// to 199 are read, and missing or empty values are skipped rather than
	                		// ending the loop, so gaps in the numbering are tolerated.
	                		for(int i = 0; i < 200; ++i)
	                		{	
	                			String strKey = "to[" + i + "]";
	                			String strValue = values.getString(strKey);
	                			if(strValue != null && strValue.equalsIgnoreCase("") != true)
	                			{
	                				vectString.add(strValue);
	                			}
	                		}
	                		
	                		sendRequestWeb(vectString, (String) CharSeqRequestID);
	                	}
	                }
	            }
	        })
	        .build();
	    Window dialog_window = dialog.getWindow();
	    dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    dialog.show();

	}
	
	/**
	 * Sends nothing for an empty list. Ids are joined with a trailing comma that is then cut:
	 * ["11","22"] gives "11,22," and then "11,22". The GET goes through ColNotify.httpGetNewThread
	 * with the id from payV2.getIggID and the s_FBID stored by requestMe.
	 */
	private void sendRequestWeb(Vector<String> list, String strRquestId)
	{
		if(list.isEmpty() != true)
		{
			
			String listString = "";

			for (String s : list)
			{
				listString += s +",";				
			}
			
			
			listString = listString.substring(0, listString.length() - 1);
			
			String strIgGid = payV2.getIggID();
			String httpUrl = col.getFacebookRequestUrl() + "iggid=" + strIgGid + "&fb_id=" + s_FBID + "&invite_arr=" + listString;
			ColNotify.httpGetNewThread(httpUrl);
			Log.v(s_FBTag, httpUrl);
		}
	}
	
	/**
	 * canPresentShareDialog is set in onCreate. m_isShare marks a share waiting for login and is
	 * cleared by statusCallback when the session opens or the login fails.
	 */
	private boolean canPresentShareDialog;
	private boolean m_isShare = false;
	
	/**
	 * Does nothing before onCreate. When the native share dialog is available, it is presented and
	 * tracked through uiHelper, and its result reaches dialogCallback via onActivityResult.
	 * Otherwise the web feed dialog is shown if the session is open; if not, a login is started
	 * and statusCallback shows the dialog once the session opens.
	 */
	public void shareToFacebook()
	{
		if(s_Instance != null)
		{	
			if (canPresentShareDialog)
			{
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(s_Instance)
						.setCaption(m_strCaption)
						.setDescription(m_strDesc)
						.setLink(m_strLink)
						.setPicture(m_strPic)
						.build();				
	
				uiHelper.trackPendingDialogCall(shareDialog.present());
			}
			else
			{
				if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) 
				{
					publishFeedDialog();
	
				} 
				else 
				{
					Log.v(s_FBTag, "share session is close!!");
					m_isShare = true;
					onClickLogin(s_Instance);					
				}
			}
		}
	}

	/**
	 * Shows the web feed dialog with the share fields. A result with post_id reports
	 * shareCallback(0, 1); no post_id, a cancel or any other error reports shareCallback(0, 0),
	 * and the two error cases also close the session and clear its token.
	 */
	private void publishFeedDialog()
	{
		if(s_Instance != null)
		{	
			Bundle params = new Bundle();
			params.putString("caption", m_strCaption);
			params.putString("description", m_strDesc);
			params.putString("link", m_strLink);
			params.putString("picture", m_strPic);
			
			WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(s_Instance, Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() 
			{
	
				@Override
				public void onComplete(Bundle values, FacebookException error)
				{
					if (error == null) 
					{
						// When the story is posted, echo the success and the post Id.
						final String postId = values.getString("post_id");
						if (postId != null) 
						{
							Log.v(s_FBTag ,"Posted story, id: " + postId);
							s_jniCallback.shareCallback(0, 1);						
						} 
						else 
						{
							// User clicked the Cancel button
							s_jniCallback.shareCallback(0, 0);
							Log.v(s_FBTag, "Publish cancelled");
						}
					} 
					else 
					{
						if (error instanceof FacebookOperationCanceledException) 
						{
							// User clicked the "x" button
							Log.v(s_FBTag, "Publish cancelled");
							s_jniCallback.shareCallback(0, 0);
							closeSession();
						}
						else
						{
							// Generic, ex: network error
							Log.v(s_FBTag, "Error posting story");
							s_jniCallback.shareCallback(0, 0);
							closeSession();
						}
					}
				}
	
			}).build();
			feedDialog.show();		
		}
	}
	
    /**
     * Handles the native share dialog result: shareCallback(0, 1) only when the dialog completed
     * with a gesture other than cancel. An error, an incomplete dialog, a missing gesture or a
     * cancel each give shareCallback(0, 0).
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() 
    {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) 
        {
            Log.d(s_FBTag, String.format("Error: %s", error.toString()));
            s_jniCallback.shareCallback(0, 0);
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) 
        {
            if (FacebookDialog.getNativeDialogDidComplete(data)) 
            {
                // Our application can now check if the user took an action
                // like clicking the Post button, and if so, which one.
                if (FacebookDialog.getNativeDialogCompletionGesture(data) == null || 
                        FacebookDialog.COMPLETION_GESTURE_CANCEL.equals(
                                FacebookDialog.getNativeDialogCompletionGesture(data)) == true)
                {
                    // User cancelled or took no action
                	s_jniCallback.shareCallback(0, 0);
                    
                } 
                else
                {
                    // User posted the story
                	s_jniCallback.shareCallback(0, 1);
                    Log.d(s_FBTag, "Success!");
                }
            } 
            else 
            {
            	s_jniCallback.shareCallback(0, 0);
            }
        }
    };
    
	private void onSessionStateChanged(final Session session, final SessionState state, final Exception exception) 
    {
		// The profile is fetched only once every entry in PERMISSIONS is granted. Otherwise only
		// the missing entries are requested, and a request for them that is closed or fails is a
		// login fail.
		if (exception != null)
		{
			// Any exception from the session reports a login fail before permissions are looked
			// at.
			s_jniCallback.facebookLoginFail(0);
		}
		else if (state.isOpened() && !sessionHasNecessaryPerms(session))
		{
			// Setting the flag before the request makes statusCallback act on the
			// OPENED_TOKEN_UPDATED state the grant produces. That runs this method again, which
			// reaches requestMe once every permission is granted.
			m_bNewPermissions = true;
			session.requestNewReadPermissions(new Session.NewPermissionsRequest(s_Instance, getMissingPermissions(session)));
			
			Log.v(s_FBTag, "onSessionStateChanged NewPermissionsRequest");
		}
		else if (state.isOpened()) 
		{
			requestMe();
			Log.v(s_FBTag, "onSessionStateChanged request me ");
        }
    }
    
    /**
     * Starts from all of PERMISSIONS and removes each one already granted; with only
     * public_profile granted it returns [user_friends]. A null session or permission list leaves
     * the full list.
     */
    private List<String> getMissingPermissions(Session session) 
    {
        List<String> missingPerms = new ArrayList<String>(PERMISSIONS);
        if (session != null && session.getPermissions() != null) 
        {
            for (String requestedPerm : PERMISSIONS) 
            {
                if (session.getPermissions().contains(requestedPerm))
                {
                    missingPerms.remove(requestedPerm);
                }
            }
        }
        return missingPerms;
    }
    
    /**
     * True only if every entry of PERMISSIONS is granted; a null session or permission list counts
     * as not granted.
     */
    private boolean sessionHasNecessaryPerms(Session session)
    {
        if (session != null && session.getPermissions() != null) 
        {
            for (String requestedPerm : PERMISSIONS) 
            {
				if (session.getPermissions().contains(requestedPerm) != true) 
				{
					return false;
				}

            }
            return true;
        }
        return false;
    }
    
    /**
     * Leaves a missing or already closed session alone; otherwise it closes the session and clears
     * the cached token, so the next login starts fresh.
     */
    private void closeSession() 
    {
    	Session session = Session.getActiveSession();
    	if (session != null && !session.isClosed()) 
    	{
    		session.closeAndClearTokenInformation();
    	}
    }	
    
    /**
     * Fetches the user's friends with id and name, up to 500, and passes the raw response JSON to
     * native code; a Graph error calls fbPlayerFriendsFail instead.
     */
    public void getPlayerFriends() 
    {    	
        final Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) 
        {
            Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback()
            {
                @Override
                public void onCompleted(List<GraphUser> users, Response response) 
                {
        			FacebookRequestError error = response.getError();
        			if (error != null)
        			{
                        Log.v(s_FBTag, "getPlayerfriends error: " + error.getErrorMessage());
                        s_jniCallback.fbPlayerFriendsFail();
                        
        			}
        			else
        			{
        				GraphObject go = response.getGraphObject();
        				String strFriends = go.getInnerJSONObject().toString();
        				s_jniCallback.fbPlayerFriends(strFriends);
        				Log.v(s_FBTag, "getPlayerfriends response: " + strFriends);
        			}
                }
            });

            Bundle params = new Bundle();
            params.putString("fields", "id,name");
            params.putString("limit", "500");
            request.setParameters(params);

            request.executeAsync();
        }
    }
    
    /**
     * Fetches me/invitable_friends with id, name and picture, up to 500 per page. A null response,
     * a Graph error or a changed active session each report getfbFriendListFail; a good page goes
     * to parseFriendListData, which also follows further pages.
     */
    public void getFriendList()
    {
        final Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) 
        {
            Request request = Request.newGraphPathRequest(session, "me/invitable_friends", new Request.Callback()
            {
    			@Override
    			public void onCompleted(Response response)
    			{
                    if(response == null)
                    {
                        s_jniCallback.getfbFriendListFail();
                    }
    				else
    				{
	    				FacebookRequestError error = response.getError();
	    				if (error != null)
	    				{
	                        Log.v(s_FBTag, "getFriendList error: " + error.getErrorMessage());	  
	                        s_jniCallback.getfbFriendListFail();
	    				}
	    				else
	    				{
	                        if(session != Session.getActiveSession())
	                        {
	                            Log.v(s_FBTag, "getFriendList session error!");
	                            s_jniCallback.getfbFriendListFail();
	                        }
	                        else
	                        {    				
	        					GraphObject go = response.getGraphObject();
	        					String strFriendList = go.getInnerJSONObject().toString();
	        					
	        					parseFriendListData(strFriendList);       					
	                        }	                            					
	    				}
    				}
    			}		        
            });
            
            Bundle params = new Bundle();
            params.putString("fields", "id,name,picture");
            params.putString("limit", "500");
            request.setParameters(params);

            Request.executeBatchAsync(request);
        }
    }
    
    /**
     * Needs an open session; otherwise it returns with no callback.
     */
    public void inviteFbFriends()
    {
        Session session = Session.getActiveSession();
        if(session == null || session.isOpened() != true)
        {
            return;
        }
    	    	    
	    Bundle params = new Bundle();
	    params.putString("message", m_strInvateMsg);
	    params.putString("to", m_strInvateIds);
	    
    	showDialogWithoutNotificationBarNew("apprequests", params);
    	
    }
    
	/**
	 * Same full-screen web dialog as showDialogWithoutNotificationBar, but it reports the outcome
	 * directly. An error, cancellation included, calls inviteFbFriendsCallBack(2); any completion
	 * without error calls inviteFbFriendsCallBack(1), whether or not values came back.
	 */
	private void showDialogWithoutNotificationBarNew(String action, Bundle params) 
	{		
	    WebDialog dialog = (new WebDialog.Builder(s_Instance, Session.getActiveSession(), action, params))
	        .setOnCompleteListener(new WebDialog.OnCompleteListener() 
	        {
	            @Override
	            public void onComplete(Bundle values, FacebookException error) 
	            {
	                if (error != null) 
	                {
                        Log.v(s_FBTag, "apprequests error: " + error.getMessage());	            		
                        s_jniCallback.inviteFbFriendsCallBack(2);	                    
                    
	                } 
	                else 
	                {
	                    if (values != null) 
	                    {
	                        Log.v(s_FBTag, "apprequests succ , values: " + values.toString());
	                    }
	                    
	                    s_jniCallback.inviteFbFriendsCallBack(1);
	                }
	            }
	        })
	        .build();
	    
	    Window dialog_window = dialog.getWindow();
	    dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    dialog.show();

	}
	
    

    /**
     * Sends one page of friend JSON to native code with a flag that is true when no more pages
     * follow. When paging.next holds a URL, the page goes out with false and the next page is
     * fetched on a new thread by executeHttpGet, which calls back into this method. Pages
     * therefore arrive one by one in order, with later ones delivered on background threads. JSON
     * that fails to parse is still sent, marked as the last page.
     */
    private void parseFriendListData(final String strObj)
    {
        Log.v(s_FBTag, "parseFriendListData: " + strObj);
        try
        {
            JSONObject obj = new JSONObject(strObj);
            if(obj.has("paging") != true)
            {
                s_jniCallback.getfbFriendList(strObj, true);
                Log.v(s_FBTag, "parseFriendListData not contains paging");
                return;
            }
            JSONObject objPaging = obj.getJSONObject("paging");       
            if(objPaging == null)
            {
                s_jniCallback.getfbFriendList(strObj, true);
                Log.v(s_FBTag, "parseFriendListData paging is empty");
            }
            else
            {
            	if(objPaging.has("next")!= true)
                {
                    s_jniCallback.getfbFriendList(strObj, true);
                    Log.v(s_FBTag, "parseFriendListData not contains next");
                    return;                	
                }
            	
                final String strNext = objPaging.getString("next");
                
                if(strNext != null && strNext.isEmpty() != true)
                {
                    s_jniCallback.getfbFriendList(strObj, false);
                    
                    // fetch the next page in the background
                    Thread th = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                executeHttpGet(strNext);
                            }
                            catch(Exception e)
                            {
                                Log.v(s_FBTag, "parseFriendListData Runnable err: " + e.getMessage());
                                
                                s_jniCallback.getfbFriendList(strObj, true);
                            }
                        }
                    });
                    th.start();
                    
                    Log.v(s_FBTag, "strnext: " + strNext);
                }
                else
                {
                    s_jniCallback.getfbFriendList(strObj, true);
                    Log.v(s_FBTag, "parseFriendListData next is empty");
                }            	
            }


        }
        catch(JSONException err)
        {
            Log.v(s_FBTag, "parseFriendListData JSONException err: " + err.getMessage());
            
            s_jniCallback.getfbFriendList(strObj, true);
        } 
    }
    
    /**
     * Reads the whole response body line by line, dropping the line breaks, and hands it to
     * parseFriendListData. Any failure reports an empty last page. The connection and the reader
     * are released in finally whether or not the read succeeded.
     */
    public void executeHttpGet(String strUrl)
    {        
        HttpURLConnection urlConn = null;
        InputStreamReader in = null;
        try 
        {  
            URL url = new URL(strUrl);  
            urlConn = (HttpURLConnection) url.openConnection();
            in = new InputStreamReader(urlConn.getInputStream());  
            BufferedReader buffer = new BufferedReader(in);  
            String inputLine  = null;  
            StringBuffer strBuffer = new StringBuffer();
            
            while (((inputLine = buffer.readLine()) != null))  
            {
                strBuffer.append(inputLine);
            }
            
            String strResult = strBuffer.toString();
            parseFriendListData(strResult);
        } 
        catch (Exception e) 
        {
            s_jniCallback.getfbFriendList("", true);
            e.printStackTrace();
        }
        finally
        {
            if(urlConn != null)
            {
                urlConn.disconnect();
            }
            if(in != null)
            {
                try 
                {
                    in.close();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }            
            
        }
    }
	
	
}
