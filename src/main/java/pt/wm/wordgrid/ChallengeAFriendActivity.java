/*
 * Shows the player's Facebook friends so one can be challenged or invited. When a Facebook login
 * exists, it registers itself on FacebookManager and loads friends, either from the static cache
 * or through a background task. That task waits for FacebookManager to finish loading, then merges
 * friends (matched to Parse users by facebookID) and invitable friends into one Friend list. The
 * list is filtered by the search text and rebound to the ListView on every query change. Picking
 * an invitable friend sends a Facebook game request, while picking a friend with a Parse account
 * passes that user to ChoosePowerUpsActivity through its static fields.
 */
package pt.wm.wordgrid;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.parse.ParseUser;
import com.walkme.wmanalytics.WMAnalyticsManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.ui.adapters.FriendAdapter;
import pt.wm.wordgrid.ui.dialogs.GeneralDialog;
import pt.wm.wordgrid.ui.dialogs.GenericDialog;
import pt.wm.wordgrid.ui.views.challengefriend.ItemChallengeAFriend;
import pt.wm.wordgrid.utils.FacebookManager;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.PopUp;
import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.TestConnection;
import pt.wm.wordgrid.utils.Utils;

public class ChallengeAFriendActivity extends SuperActivity implements ItemChallengeAFriend.OnFriendSelectedDelegate, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Static cache shared by every instance, so it outlives this activity; loadFriends only
     * fetches again when it is null or empty.
     */
    static ArrayList<Friend> friends;

    /**
     * Rows shown for the current query; with no query it is the same list object as friends.
     */
    ArrayList<Friend> displayArray;
    SearchView searchView;
    /**
     * Starts empty so the first filterArray call shows every friend.
     */
    String currentQuery = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_a_friend);
        setListeners();
        // Without a Facebook login no adapter is ever set, so the list stays blank.
        if (PreferencesManager.hasFacebookLogin()) {
            FacebookManager.chooseFriendActivity = this;
            loadFriends();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.backButtonImageViewButton:
                doButtonBack();
                break;
            case R.id.friendSearchView:
                openSearchView();
                break;
            default:
                break;
        }

    }

    private void setListeners() {
        findViewById(R.id.backButtonImageViewButton).setOnClickListener(this);

        searchView = (SearchView) findViewById(R.id.friendSearchView);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        //once the search view has opened, stop handling clicks on it until it closes again
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                searchView.setOnClickListener(null);
            }
        });
        // While the search view is closed, a tap anywhere on it reaches onClick and opens it;
        // onClose puts this listener back.
        searchView.setOnClickListener(this);
    }

    private void doButtonBack() {
        MediaUtils.playClick();
        finish();
    }

    private void openSearchView() {
        MediaUtils.playClick();
        //open the search view as if its search icon had been tapped
        try {
            // Calls a non-public SearchView method by reflection; any failure is only printed, and
            // the click listener is still cleared below.
            Method onSearchClicked = SearchView.class.getDeclaredMethod("onSearchClicked");
            onSearchClicked.setAccessible(true);
            onSearchClicked.invoke(searchView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchView.setOnClickListener(null);
    }

    private void loadFriends() {
        // A cached non-empty list skips the progress dialog and the task; an empty cached list is
        // fetched again.
        if (friends != null && friends.size() > 0) {
            buildFriendList();
            return;
        }

        // Hidden again in onPostExecute.
        PopUp.showProgressDialog(this);

        final AsyncTask<Void, Void, ArrayList<Friend>> task = new AsyncTask<Void, Void, ArrayList<Friend>>() {

            @Override
            protected ArrayList<Friend> doInBackground(final Void... voids) {

                //Wait while the Facebook friends are still being loaded.
                if (FacebookManager.isCurrentlyLoadingFriends || FacebookManager.getUserFriends() == null || FacebookManager.getUserInvitableFriends() == null) {
                    // wait() needs the monitor of the object it is called on, here the task
                    // itself; wait(100) re-checks the loading flag every 100 ms. If loading is not
                    // in progress but a list is still null, the loop ends at once and the null
                    // lists are skipped below.
                    synchronized (this) {
                        while (FacebookManager.isCurrentlyLoadingFriends) {
                            try {
                                this.wait(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Read after the wait, so these reflect the finished load; each may still be null.
                final ArrayList<JSONObject> localFriends = FacebookManager.getUserFriends();
                final ArrayList<JSONObject> invitableFriends = FacebookManager.getUserInvitableFriends();
                final ArrayList<ParseUser> parseFriends = FacebookManager.getParseFriends();

                final ArrayList<Friend> response = new ArrayList<>();

                if (localFriends != null) {

                    for (final JSONObject data : localFriends) {
                        try {
                            final Friend friend = new Friend();
                            friend.isInvitable = false;
                            friend.facebookId = data.optString("id");
                            friend.name = data.optString("name");

                            friend.photoUrl = "https://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", friend.facebookId);

                            if (parseFriends != null) {
                                for (final ParseUser parseUser : parseFriends) {
                                    // The first Parse user with the same facebookID wins; a friend
                                    // with no match keeps parseUser null and is ignored when
                                    // selected.
                                    if (parseUser.getString("facebookID").equals(friend.facebookId)) {
                                        friend.parseUser = parseUser;
                                        break;
                                    }
                                }
                            }

                            response.add(friend);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Invitable friends are appended after local friends, so they follow them in the
                // list order.
                if (invitableFriends != null) {
                    for (final JSONObject data : invitableFriends) {
                        try {
                            final Friend friend = new Friend();
                            friend.isInvitable = true;
                            friend.facebookId = data.optString("id");
                            friend.name = data.optString("name");

                            try {
                                // Each nested key is checked before reading, so a missing picture
                                // keeps photoUrl as "" instead of throwing.
                                if (data.has("picture") && data.getJSONObject("picture").has("data") && data.getJSONObject("picture").getJSONObject("data").has("url")) {
                                    friend.photoUrl = data.getJSONObject("picture").getJSONObject("data").getString("url");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            response.add(friend);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                return response;
            }

            @Override
            protected void onPostExecute(final ArrayList<Friend> response) {

                // Runs on the main thread, so touching views and the static cache here is done
                // after the background work ends.
                PopUp.hideProgressDialog();

                friends = response;

                buildFriendList();
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void buildFriendList() {
        // Recomputes displayArray from friends and currentQuery before any adapter is built.
        filterArray();

        final ListView listView = (ListView) findViewById(R.id.challengeAFriendListView);

        // A new adapter is created on each call, which includes every keystroke in the search
        // view.
        final FriendAdapter listAdapter = new FriendAdapter(this, displayArray == null ? new ArrayList<>() : displayArray);

        listView.setAdapter(listAdapter);
    }

    @Override
    public void onFriendSelected(final Friend friend) {
        if (friend == null) {
            return;
        }

        // Invitable friends get a Facebook invite; other friends are challenged only if they have
        // a Parse account.
        if (friend.isInvitable) {//Send Invite on Facebook

            // When offline, a one-button warning is shown and its callbacks do nothing.
            if (!TestConnection.test()) {

                new GenericDialog(new GeneralDialog.GeneralDialogInterface() {
                    @Override
                    public void onClose() {
                    }

                    @Override
                    public void onOptionChosen(final int position) {
                    }

                    @Override
                    public Activity getActivity() {
                        return ChallengeAFriendActivity.this;
                    }
                }, App.getLocalizedString(R.string.warning), App.getLocalizedString(R.string.errorNeedConnection), App.getLocalizedString(R.string.ok)).show();

                return;
            }

            // When the dialog cannot be shown, the selection has no effect and nothing is logged.
            if (GameRequestDialog.canShow()) {
                WMAnalyticsManager.Companion.logInviteWithMethod("Facebook", null);
                final List<String> list = new ArrayList<>();
                list.add(friend.facebookId);
                final GameRequestContent content = new GameRequestContent.Builder()
                        .setRecipients(list)
                        .setTitle(App.getMyString(R.string.app_name))
                        .setMessage(App.getMyString(R.string.inviteMessage))
                        .build();
                GameRequestDialog.show(this, content);
            }

        } else if (friend.parseUser != null) {

            // These static fields must be set before startActivity, because ChoosePowerUpsActivity
            // reads its opponent and origin from them.
            ChoosePowerUpsActivity.gameType = ChoosePowerUpsActivity.GameType.Facebook;
            ChoosePowerUpsActivity.player2 = friend.parseUser;
            ChoosePowerUpsActivity.previousScreen = this.getClass().getSimpleName();

            final Intent intent = new Intent(this, ChoosePowerUpsActivity.class);
            startActivity(intent);
            // Finishing removes this picker from the back stack once the challenge starts.
            finish();
        }
    }


    /**
     * Synchronized on the activity, so overlapping calls do not interleave their writes to
     * displayArray.
     */
    private synchronized void filterArray() {
        // A null or empty query, or no loaded friends, shows the full list without copying it.
        if (currentQuery == null || currentQuery.equals("") || friends == null) {
            displayArray = friends;
            return;
        }
        // Query and names are lower-cased with a fixed English locale, so matching does not depend
        // on the device language.
        final String query = currentQuery.toLowerCase(Locale.ENGLISH);
        final ArrayList<Friend> displayArray = new ArrayList<>();
        final String query2 = Utils.removeAccents(query);

        for (final Friend friend : friends) {
            final String name = friend.name.toLowerCase(Locale.ENGLISH);
            // A friend matches if the raw lower-case name contains the query, or if both match
            // after Utils.removeAccents.
            if (name.contains(query) || Utils.removeAccents(name).contains(query2)) {
                displayArray.add(friend);
            }
        }

        this.displayArray = displayArray;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        currentQuery = newText;
        buildFriendList();
        // Returning false lets the SearchView apply its default behaviour as well.
        return false;
    }

    @Override
    public boolean onClose() {
        // Restores the click listener so a later tap on the closed view opens it again.
        searchView.setOnClickListener(this);
        return false;
    }

    @Override
    public Activity getActivity() {
        return this;
    }


    /**
     * Holds one friend row: isInvitable is true only for entries from the invitable list, and
     * parseUser is set only for local friends with a matching Parse user.
     */
    public static class Friend {

        public String name = "";
        public boolean isInvitable = false;
        public ParseUser parseUser;
        public String facebookId = "";
        public String photoUrl = "";

        @Override
        public String toString() {
            // Uses the display name wherever the object is turned into text.
            return name;
        }
    }
}
