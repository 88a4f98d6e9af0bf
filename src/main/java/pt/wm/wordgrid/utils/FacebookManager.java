/*
 * Logs the player in to the Parse backend, either through Facebook or anonymously. It then merges
 * locally kept temporary stats into the server stats, copies premium status both ways and rebuilds
 * the local stats from the server. Results arrive through static delegates: login stores
 * _loginDelegate and passes the single _instance as the callback, so done and onSuccess report to
 * whichever delegate was stored last. The Facebook path fetches the profile with a Graph request
 * before finishing, and onActivityResult hands the host activity's results to the Facebook and
 * Parse SDKs. Friend lists are cached in static fields; the getters return the current cache at
 * once, possibly null, and start a background LoadUserFriendsTask when something is missing,
 * guarded by isCurrentlyLoadingFriends.
 */
package pt.wm.wordgrid.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.facebook.ParseFacebookUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.objects.Stats;

public class FacebookManager implements FacebookCallback<LoginResult>, LogInCallback {
    /**
     * Host activity for the Facebook log-in that LoadUserFriendsTask starts when there is no
     * access token; it is read only there.
     */
    @SuppressLint("StaticFieldLeak")
    public static Activity chooseFriendActivity;

    /**
     * Receives a Facebook LoginResult. The current token must hold the first two entries of
     * FB_READ_PERMISSIONS, public_profile and user_friends, while email may be declined. With both
     * granted, the Graph profile is fetched and the Parse user updated before the delegate hears
     * true with the profile JSON.
     */
    @Override
    public void onSuccess(LoginResult loginResult) {
        if (AccessToken.getCurrentAccessToken().getPermissions().contains(FB_READ_PERMISSIONS[0]) && AccessToken.getCurrentAccessToken().getPermissions().contains(FB_READ_PERMISSIONS[1])) {
            getUserDataWithCompletion(new RequestsRunnable() {
                @Override
                public void run() {
                    try {
                        _loginDelegate.onFacebookLoginResult(true, objects);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            _loginDelegate.onFacebookLoginResult(false, null);
        }
    }

    @Override
    public void onCancel() {
    }

    /**
     * Any Facebook SDK error reports failure with no profile.
     */
    @Override
    public void onError(FacebookException error) {
        _loginDelegate.onFacebookLoginResult(false, null);
    }

    /**
     * Result of the Parse log-in started by login. A Parse error ends with false. Otherwise the
     * linked stats object is loaded and the Facebook profile is fetched and merged. The delegate
     * hears true before the login achievement check runs on its activity.
     */
    @Override
    public void done(final ParseUser user, ParseException err) {
        if (err != null) {
            err.printStackTrace();
            _loginDelegate.onFacebookLoginResult(false, null);
        } else {

            //get stats
            try {
                // A user without a stats pointer makes s null. The resulting exception, like any
                // fetch failure, is only printed, so the profile step still runs.
                ParseObject s = user.getParseObject("stats");
                s.fetchIfNeeded();
            } catch (Exception e) {
                e.printStackTrace();
            }


            //update current facebook information
            getUserDataWithCompletion(new RequestsRunnable() {
                @Override
                public void run() {
                    try {
                        _loginDelegate.onFacebookLoginResult(true, objects);
                        AchievementsManager.checkLoginAchievement(_loginDelegate.getActivity());//check login achievement
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /////////////////////////////////////////////////////ACCESS FACEBOOK SDK
    private static CallbackManager _callbackManager = CallbackManager.Factory.create();
    /**
     * Order matters: onSuccess checks indexes 0 and 1, so email stays optional.
     */
    private final static String[] FB_READ_PERMISSIONS = {"public_profile", "user_friends", "email"};
    /**
     * Shared by every Facebook callback here. A second login call before the first finishes sends
     * both results to the newer delegate.
     */
    private static FacebookLoginDelegate _loginDelegate;

    /**
     * Needs a delegate whose getActivity returns a live activity, since the log-in is started from
     * that activity. The result goes to done on _instance, not straight to the delegate.
     */
    public static void login(FacebookLoginDelegate delegate) {
        _loginDelegate = delegate;
        ParseFacebookUtils.logInWithReadPermissionsInBackground(_loginDelegate.getActivity(), Arrays.asList(FB_READ_PERMISSIONS), _instance);
    }

    /////////////////////////////////////////////////////LOGIN ANONYMOUS
    private static AnonymousLoginDelegate _anonymousDelegate;

    /**
     * Runs a chain of callbacks: anonymous Parse log-in, then a server-generated name, then saving
     * the profile, then merging stats. Each step runs only if the one before succeeded, and any
     * failure reports false with no name.
     */
    public static void logInAnonymous(final AnonymousLoginDelegate delegate) {
        _anonymousDelegate = delegate;
        ParseAnonymousUtils.logIn(new LogInCallback() {
            @Override
            public void done(final ParseUser user, ParseException parseException) {
                if (parseException == null) {

                    API.getAnonymousName(new FunctionCallback<Object>() {
                        @Override
                        public void done(Object o, ParseException err) {

                            if (err == null) {
                                // An answer of 1234 gives the name User#1234. The user's objectId
                                // is also stored on the installation as playerID.
                                user.put("name", "User#" + o);

                                String country = PreferencesManager.getLanguage();
                                user.put("country", country);
                                user.put("currentLanguage", PreferencesManager.getLanguageShort());
                                ParseInstallation.getCurrentInstallation().put("playerID", user.getObjectId());
                                ParseInstallation.getCurrentInstallation().saveEventually();
                                user.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            try {
                                                Stats stats = Stats.tempStats;
                                                // Only a new account gets the local premium flag and
                                                // achievements. On the paths without a fetch, these
                                                // values reach the server through the saveEventually
                                                // in finishLogIn.
                                                if (user.isNew()) {

                                                    user.put("isPremium", PreferencesManager.IsPremium());
                                                    user.put("achievements", stats.getAchievements());
                                                    // When the local copy has no stats pointer, the user
                                                    // is fetched again so that the server's stats object
                                                    // can be used.
                                                    if (user.getParseObject("stats") == null) {
                                                        user.fetchInBackground(new GetCallback<ParseObject>() {
                                                            @Override
                                                            public void done(ParseObject parseObject, ParseException e) {
                                                                if (e == null) {
                                                                    ParseUser u = (ParseUser) parseObject;
                                                                    // Temporary stats must be applied here, before
                                                                    // finishLogIn, because finishLogIn clears them.
                                                                    stats.increment(u.getParseObject("stats"));
                                                                    FacebookManager.finishLogIn(u, stats);
                                                                    _anonymousDelegate.onAnonymousLoginResult(true, u.getString("name"));
                                                                } else {
                                                                    _anonymousDelegate.onAnonymousLoginResult(false, null);
                                                                }
                                                            }
                                                        });
                                                        // Stops here so that finishLogIn and the delegate
                                                        // run once, from the fetch callback, and not now
                                                        // with no stats object.
                                                        return;
                                                    } else {
                                                        stats.increment(user.getParseObject("stats"));
                                                    }
                                                } else {
                                                    stats.increment(user.getParseObject("stats"));
                                                }
                                                FacebookManager.finishLogIn(user, stats);
                                                _anonymousDelegate.onAnonymousLoginResult(true, user.getString("name"));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                _anonymousDelegate.onAnonymousLoginResult(false, null);
                                            }
                                        } else {
                                            _anonymousDelegate.onAnonymousLoginResult(false, null);
                                        }
                                    }
                                });

                            } else {
                                _anonymousDelegate.onAnonymousLoginResult(false, null);
                            }
                        }
                    });


                } else {
                    _anonymousDelegate.onAnonymousLoginResult(false, null);
                }
            }
        });
    }

    /**
     * Reconciles premium status: a premium server account makes the device premium, and a premium
     * device marks the server account premium. This method never sets either side to false. Then
     * the temporary stats, already applied to the server object, are cleared and saved, and the
     * main stats are rebuilt from the server stats object. Finally the user and the installation
     * are saved whenever the network allows.
     */
    private static void finishLogIn(ParseUser user, Stats stats) {
        if (user.getBoolean("isPremium")) {
            PreferencesManager.setIsPremium(true);
        } else if (PreferencesManager.IsPremium()) {
            user.put("isPremium", true);
        }

        //clear stats and save
        stats.clear();
        // save(true) pairs with tempStats and save(false) with mainStats, as in the calls here and
        // in CoinsManager.
        stats.save(true);

        //load stats
        Stats s = Stats.initFromParseObject(user.getParseObject("stats"));
        s.save(false);
        Stats.mainStats = s;
        // Reloading from preferences after the clear gives a fresh temporary stats object that
        // holds the cleared state.
        Stats.tempStats = Stats.loadFromPrefs(true);

        user.saveEventually();

        ParseInstallation.getCurrentInstallation().put("playerID", user.getObjectId());
        ParseInstallation.getCurrentInstallation().saveEventually();
    }

    //////////////////////LOGOUT
    public static void logout() {
        // A device that passes the connection test logs out of Parse synchronously, others in the
        // background. Either way the Facebook session ends and the installation's playerID is
        // blanked, so it no longer points at the user.
        if (TestConnection.test()) {
            ParseUser.logOut();
        } else {
            ParseUser.logOutInBackground();
        }
        LoginManager.getInstance().logOut();
        ParseInstallation.getCurrentInstallation().put("playerID", "");
        ParseInstallation.getCurrentInstallation().saveEventually();
    }

    //////////////////////GET USER INFORMATION
    private static void getUserDataWithCompletion(final RequestsRunnable completion) {
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me", new GraphRequest.Callback() {
            @Override
            public void onCompleted(final GraphResponse response) {
                if (response.getJSONObject() != null) {
                    try {
                        ParseUser u = ParseUser.getCurrentUser();
                        u.put("facebookID", response.getJSONObject().optString("id", ""));
                        u.put("name", response.getJSONObject().optString("name", ""));
                        u.put("email", response.getJSONObject().optString("email", ""));
                        // Facebook's locale string is stored as country, with en_US when it is
                        // absent.
                        u.put("country", response.getJSONObject().optString("locale", "en_US"));
                        u.put("currentLanguage", PreferencesManager.getLanguageShort());

                        final Stats stats = Stats.tempStats;

                        if (u.isNew()) {
                            u.put("isPremium", PreferencesManager.IsPremium());
                            u.put("achievements", stats.getAchievements());

                            if (u.getParseObject("stats") == null) {
                                u.fetchInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject parseObject, ParseException e) {
                                        if (e == null) {
                                            ParseUser u = (ParseUser) parseObject;
                                            stats.increment(u.getParseObject("stats"));
                                            finishLogIn(u, stats);
                                            completion.objects = response.getJSONObject();
                                            completion.run();
                                        } else {
                                            // A failed fetch reports false directly to
                                            // _loginDelegate and skips completion.
                                            _loginDelegate.onFacebookLoginResult(false, null);
                                        }
                                    }
                                });
                                return;
                            } else {
                                stats.increment(u.getParseObject("stats"));
                            }
                        } else {
                            stats.increment(u.getParseObject("stats"));
                        }
                        finishLogIn(u, stats);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reached after the merge, or after an exception from it has been printed, so
                    // the delegate still hears true with the profile JSON in both cases.
                    completion.objects = response.getJSONObject();
                    completion.run();
                }
            }
        });
        Bundle params = new Bundle();
        params.putString("fields", "id,email,name,locale,cover");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * Carries the Graph profile JSON to the completion. The caller sets objects just before
     * calling run, so run sees it.
     */
    private static class RequestsRunnable implements Runnable {
        public JSONObject objects;

        @Override
        public void run() {
        }
    }

    //get picture
    public static void getUserCoverImage(String id, final FacebookCoverImageDelegate delegate) {
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), id, new GraphRequest.Callback() {
            @Override
            public void onCompleted(final GraphResponse response) {
                if (response.getJSONObject() != null && delegate != null) {
                    String cover = "";
                    if (response.getJSONObject().has("cover")) {
                        try {
                            JSONObject o = response.getJSONObject().getJSONObject("cover");
                            if (o.has("source")) {
                                cover = o.getString("source");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    delegate.onCoverImageLoaded(cover);

                }
            }
        });

        Bundle params = new Bundle();
        params.putString("fields", "cover");
        request.setParameters(params);
        request.executeAsync();
    }

    ////////////////////////////ACTIVITY RESULT
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            _callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    //get friends
    private static ArrayList<JSONObject> _userFriends = null;
    /**
     * Null until a load succeeds. A task replaces these lists only with non-null results, so an
     * earlier list stays when a reload fails.
     */
    private static ArrayList<JSONObject> _userInvitableFriends = null;
    private static ArrayList<ParseUser> _userParseFriends = null;

    /**
     * Set when a getter starts a task; while it is set, the getters start no new task.
     */
    public static boolean isCurrentlyLoadingFriends = false;

    @SuppressLint("StaticFieldLeak")
    private static FacebookManager _instance = new FacebookManager();

    /**
     * Returns the cached Parse friends at once, null until a load has finished. A load starts only
     * when none is running and this list is missing, and a later call returns the loaded list.
     */
    public static ArrayList<ParseUser> getParseFriends() {
        //load friends
        if (!isCurrentlyLoadingFriends) {

            if (_userParseFriends == null) {
                isCurrentlyLoadingFriends = true;
                new LoadUserFriendsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        return _userParseFriends;
    }

    public static ArrayList<JSONObject> getUserFriends() {
        //load friends
        if (!isCurrentlyLoadingFriends) {
            // Either JSON list missing starts a load, which refreshes both lists and the Parse
            // friends.
            if (_userFriends == null || _userInvitableFriends == null) {
                isCurrentlyLoadingFriends = true;
                new LoadUserFriendsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        return _userFriends;
    }

    public static ArrayList<JSONObject> getUserInvitableFriends() {
        //load friends
        if (!isCurrentlyLoadingFriends) {
            if (_userFriends == null || _userInvitableFriends == null) {
                isCurrentlyLoadingFriends = true;
                new LoadUserFriendsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        return _userInvitableFriends;
    }


    /**
     * Sends two Graph requests in parallel. finishedFriendsRequests counts finished callbacks, and
     * 2 means both are done.
     */
    private static class LoadUserFriendsTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Per-task results, moved into the static caches only when non-null; each new task starts
         * with both null.
         */
        ArrayList<JSONObject> _friends;
        ArrayList<JSONObject> _invitable;
        int finishedFriendsRequests = 0;

        private void loadFriendsString() {
            // Reset so that a retry after a token refresh or a log-in counts its own two
            // callbacks.
            finishedFriendsRequests = 0;

            // With no usable token, no request is sent now. An existing token is refreshed and the
            // load retried; otherwise a Facebook log-in is started on chooseFriendActivity. Both
            // happen while doInBackground keeps waiting, so a retry that finishes inside the wait
            // window still counts.
            if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().getToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                        @Override
                        public void OnTokenRefreshed(AccessToken accessToken) {
                            loadFriendsString();
                        }

                        @Override
                        public void OnTokenRefreshFailed(FacebookException exception) {
                            // A failed refresh is only printed, and the wait then ends the task
                            // with false.
                            exception.printStackTrace();
                        }
                    });
                } else {
                    FacebookManager.login(new FacebookLoginDelegate() {
                        @Override
                        public void onFacebookLoginResult(boolean loggedIn, JSONObject objects) {
                            // A failed or declined log-in is not asked again; the wait then ends
                            // the task with false.
                            if (loggedIn) {
                                loadFriendsString();
                            }
                        }

                        @Override
                        public Activity getActivity() {
                            return chooseFriendActivity;
                        }
                    });
                }
                return;
            }

            GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray objects, GraphResponse response) {

                    // A null array leaves _friends null, and the task then returns false.
                    if (objects != null) {
                        _friends = new ArrayList<>();
                        for (int i = 0; i < objects.length(); i++) {
                            try {
                                JSONObject json = objects.getJSONObject(i);
                                _friends.add(json);
                            } catch (Exception e) {
                                _friends = null;
                                e.printStackTrace();
                            }
                        }
                    }
                    // Counted whether the request succeeded or not, so a failed request still ends
                    // the wait.
                    finishedFriendsRequests++;
                }
            });
            Bundle params = new Bundle();
            params.putInt("limit", 5000);
            request.setParameters(params);
            request.executeAsync();


            GraphRequest invitableRequest = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/invitable_friends", new GraphRequest.Callback() {

                @Override
                public void onCompleted(final GraphResponse response) {

                    try {
                        // Starts empty, so a response without JSON gives an empty list. A parse
                        // error, such as a missing data array, gives null.
                        _invitable = new ArrayList<>();
                        JSONObject json = response.getJSONObject();
                        if (json != null) {
                            JSONArray saved = json.getJSONArray("data");
                            if (saved != null) {
                                for (int i = 0; i < saved.length(); i++) {
                                    JSONObject jsonObject = saved.getJSONObject(i);
                                    _invitable.add(jsonObject);
                                }
                            }
                        }
                    } catch (Exception e) {
                        _invitable = null;
                        e.printStackTrace();
                    }
                    finishedFriendsRequests++;
                }
            });

            Bundle invitableParams = new Bundle();

            int size = App.getMyResources().getDimensionPixelSize(R.dimen.imageSizeMedium);
            // If imageSizeMedium resolves to 120 pixels, the fields become
            // name,picture.width(120).
            invitableParams.putString("fields", "name,picture.width(" + size + ")");
            invitableParams.putInt("limit", 5000);

            invitableRequest.setParameters(invitableParams);
            invitableRequest.executeAsync();
        }

        /**
         * Returns true only after the Parse friends call has been sent; that call's callback then
         * clears the loading flag. Every false result leaves clearing it to onPostExecute.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {

                // A Parse friends call that failed, or an invitable list that is missing, loads
                // again too.
                if (_userFriends == null || _userInvitableFriends == null || _userParseFriends == null) {

                    loadFriendsString();
                    // wait up to 20 seconds for both requests to finish
                    int j = 20;
                    // The counter is written by the Graph callbacks on another thread. wait(1000)
                    // has no matching notify, so each pass just pauses one second. j starts at 20
                    // and the loop breaks when it reaches 0, giving at most 20 pauses, about 20
                    // seconds.
                    while (finishedFriendsRequests < 2) {
                        synchronized (this) {
                            wait(1000);
                        }
                        if (--j <= 0)
                            break;
                    }

                    // Missing Facebook friends or a timeout fails the task; a missing invitable
                    // list doesn't.
                    if (_friends == null || finishedFriendsRequests < 2) {
                        finishedFriendsRequests = 0;
                        return false;
                    }

                    try {
                        ArrayList<String> friendsIDs = new ArrayList<>();
                        for (JSONObject json : _friends) {
                            // Every friend needs an id. One without it throws, and the catch below
                            // clears the loading flag with no Parse call.
                            friendsIDs.add(json.getString("id"));
                        }

                        API.getFriends(friendsIDs, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object o, ParseException e) {
                                if (e == null) {
                                    // The Parse result is cast, unchecked, to a list of ParseUser.
                                    _userParseFriends = (ArrayList<ParseUser>) o;
                                } else {
                                    e.printStackTrace();
                                }
                                // Cleared here, so loading counts as running until the Parse call
                                // returns. The answer may come before onPostExecute, so the lists
                                // are put in place first, as onPostExecute does.
                                if (_friends != null) {
                                    _userFriends = _friends;
                                }
                                if (_invitable != null) {
                                    _userInvitableFriends = _invitable;
                                }
                                isCurrentlyLoadingFriends = false;
                            }
                        });


                    } catch (Exception e) {
                        e.printStackTrace();
                        isCurrentlyLoadingFriends = false;
                    }


                } else {
                    // Loaded meanwhile: no Parse call runs, so onPostExecute clears the flag.
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                _friends = null;
                _invitable = null;
                // No Parse call is running, so onPostExecute clears the loading flag.
                return false;
            }

            return true;
        }

        /**
         * Cancellation clears the flag so that later getter calls can start a new load.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            isCurrentlyLoadingFriends = false;
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            isCurrentlyLoadingFriends = false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs on the main thread after doInBackground and copies only the non-null lists, so
            // a failed reload keeps the previous ones.
            if (_friends != null) {
                _userFriends = _friends;
            }

            if (_invitable != null) {
                _userInvitableFriends = _invitable;
            }


            // On true the Parse callback clears the flag instead.
            if (result != null && !result) {
                isCurrentlyLoadingFriends = false;
            }
        }
    }

    ///////////////////////////////////////DELEGATES///////////////////////////////////////////////////
    public interface FacebookLoginDelegate {
        /**
         * loggedIn true comes with the Graph profile JSON; false comes with null.
         */
        void onFacebookLoginResult(boolean loggedIn, JSONObject objects);

        /**
         * Supplies the activity that starts the log-in and that the login achievement check uses.
         */
        Activity getActivity();
    }

    public interface AnonymousLoginDelegate {
        /**
         * On success, name is the user's stored name, such as User#1234; on failure it is null.
         */
        void onAnonymousLoginResult(boolean loggedIn, String name);
    }

    public interface FacebookCoverImageDelegate {
        /**
         * url is the cover source, or an empty string when the profile has no cover.
         */
        void onCoverImageLoaded(String url);
    }
}
