/*
 * Shows the user's matched conversations and, for each one, a live chat and a meetup screen. A
 * ViewFlipper steps from the conversation list (index 0) to the chat (1) and the meetup view (2).
 * viewFlipperCurrentSelection tracks that index, and onBackPressed steps back through it, while a
 * second flipper switches between the conversations and meetup tabs. Network work runs in
 * AsyncTasks: GetConversations loads the list, setConversation fetches a tapped row in full before
 * setFullConversation fills the chat adapter and toolbar header, and sending, reading, unmatching,
 * reporting and meetup replies each have their own task. A socket opened once per view pushes
 * incoming messages, which are appended on the UI thread to the open chat and to the matching list
 * entry, while the static token and firstRun flags control overlapping fetches and the loading
 * animation.
 */
package com.ixravan.heyyy.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.common.base.Joiner;
import com.google.common.eventbus.EventBus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixravan.heyyy.MainActivity;
import com.ixravan.heyyy.R;
import com.ixravan.heyyy.Utils.GraphicalTools;
import com.ixravan.heyyy.Utils.MeetupHelpers;
import com.ixravan.heyyy.Utils.Models.Conversations;
import com.ixravan.heyyy.Utils.NetworkManager;
import com.ixravan.heyyy.Utils.ParametersManager;
import com.ixravan.heyyy.Utils.ProfileHelpers;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Matches extends FragmentInterface {
    private String TAG = "Matches";
    /**
     * Set while a GetConversations task runs, from its onPreExecute to its onPostExecute;
     * getConversations starts no new fetch while it is true. Being static, it is shared by every
     * instance of this fragment.
     */
    private static boolean token = false;
    /**
     * True until a fetch returns at least one conversation, and set back to true by the retry
     * click after a failed fetch; while it is true, a fetch hides the list and shows the loading
     * animation in its place.
     */
    private static boolean firstRun = true;
    /**
     * Flips between the conversation list (child 0), the chat (child 1) and the meetup view (child
     * 2). It is static, so it points at the views of the most recently created view.
     */
    public static ViewFlipper viewFlipper;
    private ViewFlipper rootViewFlipper;
    /**
     * Index of the tab flipper's shown child, 0 for conversations and 1 for meetup;
     * selectConversations and selectMeetup keep it within that range.
     */
    private int rootViewFlipperCurrentSelection = 0;

    /**
     * Index of viewFlipper's shown child, kept in step with the showNext and showPrevious calls in
     * this class; onBackPressed reads it to choose how to step back.
     */
    public static int viewFlipperCurrentSelection = 0;
    private EventBus eventBus;
    private Context mContext;
    private static ActionBar actionBar = null;
    private Toolbar mtActionBar;
    private FrameLayout rootView;

    private int defaultColor;

    // 'Conversations' tab
    private LinearLayout tabs_conv_layout;
    private TextView tabs_conv_tv;
    private View tabs_conv_under;

    // 'Meetup' tab
    private LinearLayout tabs_meetup_layout;
    private TextView tabs_meetup_tv;
    private View tabs_meetup_under;

    // Conversations content
    private LinearLayout contentLayout;
    private PullToRefreshListView listViewConversations;
    private ListViewConversationsAdapter conversationsAdapter;

    // Full conversations content
    private RelativeLayout convers_layout;
    private ListViewConversationAdapter convers_adapter;
    private RelativeLayout convers_header;
    private RelativeLayout convers_footer;
    private EditText convers_edittext;
    private TextView convers_send;
    private ListView convers_listview;
    private ImageView actionImg;
    private LinearLayout convers_header_profile;
    private LinearLayout convers_header_unmatch;
    private LinearLayout convers_header_report;
    private LinearLayout convers_header_meetup;

    // match ? No match !
    private RelativeLayout match_layout;

    private List<Conversations> conversationsArraylist;

    /**
     * Index in conversationsArraylist of the open conversation, used by SendAsyncTask to write the
     * updated conversation back into the list.
     */
    private int currentConversationPosition;
    /**
     * The fully fetched conversation shown in the chat, null until the first row is opened; the
     * socket listener checks it for null before matching senders.
     */
    private Conversations currentConversation;
    private String accessToken;
    /**
     * Share of the screen width, in percent, that each chat bubble row may take.
     */
    private int screenPercentage = 80;
    /**
     * Created by startSocketIo and disconnected in onDestroy.
     */
    private Socket mSocket = null;

    /**
     * Builds the view and binds every widget and listener, then highlights the conversations tab,
     * starts the first list fetch and opens the socket. The tab selection and the fetch come after
     * the views are found, since both touch the tab and list views.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (FrameLayout) inflater.inflate(R.layout.fragment_matches, container, false);
        // A new view shows the conversation list, whatever an earlier view had open.
        viewFlipperCurrentSelection = 0;
        mContext = getActivity();
        eventBus = new EventBus();
        eventBus.register(this);

        // Tab highlight colours: the user's chosen colour for the selected tab, the default text
        // colour for the other one.
        selectedColor = new ParametersManager(mContext).UserInterface_getColor();
        defaultColor = mContext.getResources().getColor(R.color.heyyy_text_default);

        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.matches_viewflipper);
        rootViewFlipper = (ViewFlipper) rootView.findViewById(R.id.matches_rootViewFlipper);

        // 'Conversations' tab
        tabs_conv_layout = (LinearLayout) rootView.findViewById(R.id.matches_tabs_conversations_layout);
        tabs_conv_tv = (TextView) rootView.findViewById(R.id.matches_tabs_conversations_tv);
        tabs_conv_under = rootView.findViewById(R.id.matches_tabs_conversations_under);

        // 'Meetup' tab
        tabs_meetup_layout = (LinearLayout) rootView.findViewById(R.id.matches_tabs_meetup_layout);
        tabs_meetup_tv = (TextView) rootView.findViewById(R.id.matches_tabs_meetup_tv);
        tabs_meetup_under = rootView.findViewById(R.id.matches_tabs_meetup_under);

        // Switch between the tabs' contents
        tabs_conv_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false lets selectConversations also flip back to the conversations child when
                // the meetup tab is shown.
                selectConversations(false);
            }
        });
        tabs_meetup_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMeetup(false);
            }
        });

        contentLayout = (LinearLayout) rootView.findViewById(R.id.matches_conversations_content);
        listViewConversations = (PullToRefreshListView) rootView.findViewById(R.id.matches_conversations_listview);
        listViewConversations.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull asks for a forced fetch; it is dropped while another fetch runs, because
                // getConversations checks the token flag.
                getConversations(true);
            }
        });
        listViewConversations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicked positions are one ahead of adapter indexes, so position - 1 is the
                // conversation's index in the adapter and in conversationsArraylist; the first
                // conversation arrives as position 1 and is read at index 0.
                Conversations conv = conversationsAdapter.getItem(position - 1);
                // An unread row is marked read locally at once, so its highlight goes right away,
                // while ReadAsyncTask tells the server; the full conversation is fetched in both
                // cases.
                if (!conv.read) {
                    new ReadAsyncTask().execute(position - 1);
                    conv.read = true;
                    updateConversation(conv, position - 1);
                }
                setConversation(conv, position - 1);
            }
        });

        // Conversation chat window
        convers_layout = (RelativeLayout) rootView.findViewById(R.id.matches_convers_layout);

        // Footer
        convers_footer = (RelativeLayout) rootView.findViewById(R.id.matches_convers_footer);
        // Footer background is the dark gray at 40 percent alpha.
        convers_footer.setBackgroundColor(GraphicalTools.adjustAlpha(mContext.getResources().getColor(android.R.color.darker_gray), 0.4f));
        convers_send = (TextView) rootView.findViewById(R.id.matches_convers_footer_send);
        convers_listview = (ListView) rootView.findViewById(R.id.matches_convers_listview);
        // Normal transcript mode with stacking from the bottom keeps the newest message in view as
        // rows are added, as long as the list was already at its end.
        convers_listview.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        convers_listview.setStackFromBottom(true);
        convers_edittext = (EditText) rootView.findViewById(R.id.matches_convers_footer_edittext);
        convers_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only input is not sent; non-blank text is sent as typed,
                // without trimming.
                if (!convers_edittext.getText().toString().trim().isEmpty()) {
                    new SendAsyncTask(convers_edittext.getText().toString()).execute();
                }
            }
        });
        convers_edittext.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean result = false;
                // Enter on key-down is consumed even when the text is blank, so the key never
                // reaches the field itself; key-up and other keys are passed on.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (!convers_edittext.getText().toString().trim().isEmpty())
                        new SendAsyncTask(convers_edittext.getText().toString()).execute();
                    result = true;
                }
                return result;
            }
        });

        // Header
        convers_header = (RelativeLayout) rootView.findViewById(R.id.matches_convers_header);
        // The action header starts hidden and is toggled from the toolbar's more button through
        // triggerHeader.
        convers_header.setBackgroundColor(GraphicalTools.adjustAlpha(selectedColor, 0.85f));
        convers_header.setVisibility(View.GONE);
        convers_header_profile = (LinearLayout) rootView.findViewById(R.id.matches_convers_header_profile);
        convers_header_unmatch = (LinearLayout) rootView.findViewById(R.id.matches_convers_header_unmatch);
        convers_header_report = (LinearLayout) rootView.findViewById(R.id.matches_convers_header_report);
        convers_header_meetup = (LinearLayout) rootView.findViewById(R.id.matches_convers_header_meetup);

        match_layout = (RelativeLayout) rootView.findViewById(R.id.matches_match_layout);

        // Init (Only display conversations tab)
        selectConversations(false);

        // The first load is not forced; pull-to-refresh and the error retry click force theirs.
        getConversations(false);

        // Get socket IO
        startSocketIo();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes this fragment's own connection, so it stops reconnecting once the fragment is gone.
        if (mSocket != null) mSocket.disconnect();
    }

    /**
     * Starts a GetConversations task unless one is already running, in which case the request is
     * dropped, not queued; force is passed through to NetworkManager.fetchConversations.
     */
    private void getConversations(boolean force) {
        Log.d(TAG, "getConversations - force = " + force);
        if (!token) {
            new GetConversations().execute(force);
        }
    }

    /**
     * Stores the context, action bar and toolbar for later header changes, then lets the base
     * class set up the bar with the layout and title ids from the fragment arguments, which
     * therefore must be set. backFromConversation and onBackPressed call it again to restore the
     * list's bar after a chat replaced the toolbar contents.
     */
    @Override
    public void onStart(Context context, ActionBar ab, Toolbar ttActionBar) {
        Log.d(TAG, "onStart");
        mContext = context;
        actionBar = ab;
        mtActionBar = ttActionBar;

        super.onStart(mContext, ab, getArguments().getInt(BUNDLE_KEY_CUSTOM_LAYOUT_ID), getArguments().getInt(BUNDLE_KEY_TITLE_STRING_ID), ttActionBar);
    }

    /**
     * Only logs; views already tinted keep their colour until they are rebuilt.
     */
    @Override
    public void onColorChanged(int newColor) {
        Log.d(TAG, "onColorChanged");
    }

    /**
     * When the chat or meetup view is shown, steps viewFlipper back one child and returns true. At
     * the list (index 0) it does nothing and returns false, leaving back handling to the caller.
     * optArgs is forwarded to backFromMeetup.
     */
    @Override
    public boolean onBackPressed(boolean... optArgs) {
        boolean res = false;

        if (viewFlipperCurrentSelection > 0) {
            // Leaving the meetup view goes through backFromMeetup, which rebuilds the chat
            // toolbar.
            if (viewFlipperCurrentSelection == 2) {
                backFromMeetup(currentConversation.profiles.they.name, optArgs);
            }
            else if (viewFlipperCurrentSelection == 1){
                // We are on the conversation view
                onStart(mContext, actionBar, tActionBar);
                GraphicalTools.hideKeyboard(convers_edittext);
            }
            // Shared step for both views: decrement the index and show the previous child.
            viewFlipperCurrentSelection--;
            viewFlipper.setInAnimation(mContext, R.anim.slide_in_from_right);
            viewFlipper.setOutAnimation(mContext, R.anim.slide_out_to_left);
            viewFlipper.showPrevious();
            res = true;
        }

        return res;
    }

    /**
     * Highlights the conversations tab and, unless force is true, flips the tab flipper back to
     * child 0 when it is on child 1. Example: at index 1 with force false it shows the previous
     * child and the index becomes 0; at index 0 nothing flips.
     */
    private void selectConversations(boolean force) {
        GraphicalTools.coupleHighlighting(defaultColor,
                selectedColor,
                tabs_conv_tv,
                tabs_conv_under,
                tabs_meetup_tv,
                tabs_meetup_under);
        if (!force && rootViewFlipperCurrentSelection > 0) {
            rootViewFlipper.showPrevious();
            rootViewFlipperCurrentSelection--;
        }
    }

    /**
     * Mirror of selectConversations: highlights the meetup tab and, unless force is true, moves
     * from child 0 to child 1; the <= 0 check keeps a second click from flipping again.
     */
    private void selectMeetup(boolean force) {
        GraphicalTools.coupleHighlighting(defaultColor,
                selectedColor,
                tabs_meetup_tv,
                tabs_meetup_under,
                tabs_conv_tv,
                tabs_conv_under);
        if (!force && rootViewFlipperCurrentSelection <= 0) {
            rootViewFlipper.showNext();
            rootViewFlipperCurrentSelection++;
        }
    }

    /**
     * Generates data source for the ListView
     */
    private void setConversationsList(Conversations[] conversationsArray) {
        // The array is copied into an ArrayList because the fixed-size list from Arrays.asList
        // would reject an adapter add or remove; conversationsArraylist and the adapter share this
        // same list, which updateConversation writes into.
        conversationsArraylist = new ArrayList<Conversations>(Arrays.asList(conversationsArray));
        conversationsAdapter = new ListViewConversationsAdapter(mContext, R.layout.fragment_matches_conversations_listitem, conversationsArraylist);
        listViewConversations.setAdapter(conversationsAdapter);
    }
    /**
     * Tints the meetup icon with the selected colour and makes it visible; the list adapter sets
     * it INVISIBLE for rows that need no icon.
     */
    private void displayMeetupIcon(ImageView img) {
        img.setImageDrawable(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.meetup_icon));
        img.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches and displays the full conversation
     */
    private void setConversation(final Conversations conversation, final int position) {
        // The list is hidden and contentLayout shows a loading animation while the full
        // conversation is fetched by the other user's id; onPostExecute brings the list back
        // whatever the outcome.
        new AsyncTask<Conversations, Void, Conversations>() {
            @Override
            protected void onPreExecute() {
                listViewConversations.setVisibility(View.INVISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                contentLayout.removeAllViewsInLayout();
                contentLayout.addView(GraphicalTools.waveAnimation(mContext, R.style.Heyyy_TextAppearance, selectedColor));
            }

            @Override
            protected Conversations doInBackground(Conversations... params) {
                Conversations conv = null;
                try {
                    // An IOException leaves conv null, which onPostExecute reports with an error
                    // toast.
                    conv = new NetworkManager().getConversation(mContext, params[0].profiles.they._id);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return conv;
            }

            @Override
            protected void onPostExecute(Conversations res) {
                listViewConversations.setVisibility(View.VISIBLE);
                contentLayout.removeAllViewsInLayout();
                contentLayout.setVisibility(View.INVISIBLE);

                // Only a fetched conversation opens the chat; position is passed on so later sends
                // write back to the same list entry.
                if (res != null) {
                    setFullConversation(res, position);
                }
                else {
                    Toast.makeText(mContext, R.string.error_occured_try_again, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(conversation);
    }
    private void setFullConversation(final Conversations conversation, int position) {
        // Moves from the list (0) to the chat (1), setting the index alongside showNext so both
        // stay in step.
        viewFlipperCurrentSelection = 1;
        viewFlipper.setInAnimation(mContext, R.anim.slide_in_from_right);
        viewFlipper.setOutAnimation(mContext, R.anim.slide_out_to_left);
        viewFlipper.showNext();

        // Inside the chat child, the match layout is hidden and the conversation layout shown.
        match_layout.setVisibility(View.GONE);
        convers_layout.setVisibility(View.VISIBLE);
        currentConversation = conversation;
        currentConversationPosition = position;

        // The adapter gets its own ArrayList copy of the messages array, so rows it adds or
        // removes change this list and not conversation.messages; SendAsyncTask appends to that
        // array separately.
        List<Conversations.Messages> currentConversationMessages = new ArrayList<Conversations.Messages>(Arrays.asList(conversation.messages));
        convers_adapter = new ListViewConversationAdapter(mContext, R.layout.fragment_matches_conversation_listitem, currentConversationMessages);
        convers_listview.setAdapter(convers_adapter);

        // Scroll to the last message so the chat opens at the newest one.
        convers_listview.setSelection(convers_listview.getCount() - 1);

        // Builds the chat toolbar; it reads currentConversation, which must be set above first.
        backFromProfileView();

        // These listeners are set again for each opened conversation, replacing those of the
        // previous one.
        convers_header_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProfilePopup(conversation.profiles.they._id, conversation.profiles.they.name);
                // false forces the action header hidden behind the profile popup instead of
                // toggling it.
                triggerHeader(false);
            }
        });
        convers_header_unmatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setTitle(R.string.matches_conversation_unmatch_confirmation);

                alertDialog.setPositiveButton(mContext.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after confirmation; the outcome is only shown by a toast and
                        // the chat stays open.
                        new UnmatchUserAsyncTask().execute(conversation.profiles.they._id);
                    }
                });
                alertDialog.setNegativeButton(mContext.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialogCreated = alertDialog.create();
                alertDialogCreated.show();
            }
        });
        convers_header_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setTitle(R.string.matches_conversation_report_confirmation);

                alertDialog.setPositiveButton(mContext.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reporting also needs confirmation and only shows a toast with the
                        // outcome.
                        new ReportUserAsyncTask().execute(conversation.profiles.they._id);
                    }
                });
                alertDialog.setNegativeButton(mContext.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialogCreated = alertDialog.create();
                alertDialogCreated.show();
            }
        });
        convers_header_meetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chosen from the meetup state: accepted null does nothing, accepted true opens
                // the meetup view, and otherwise a request may be sent only when can_ask is true,
                // else a toast says it cannot be asked.
                if (currentConversation.accepted != null) {
                    if (currentConversation.accepted) {
                        setMeetup();
                        triggerHeader(false);
                    }
                    else if (currentConversation.can_ask != null && currentConversation.can_ask) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                        alertDialogBuilder.setTitle(R.string.meetup_title);
                        alertDialogBuilder.setMessage(R.string.matches_meetup_suggest);
                        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Send request to the user
                                new AsyncTask<String, Void, Boolean>() {

                                    @Override
                                    protected void onPreExecute() {
                                        Toast.makeText(mContext, R.string.loading, Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    protected Boolean doInBackground(String ... params) {
                                        // An IOException gives null, which onPostExecute reports
                                        // the same way as a false result.
                                        Boolean result = null;
                                        try {
                                            result = new NetworkManager().sendMeetupRequest(mContext, params[0]);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        return result;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        if (result != null && result) {
                                            Toast.makeText(mContext, R.string.matches_conversation_meetup_request_sent, Toast.LENGTH_LONG).show();
                                        }
                                        else {
                                            Toast.makeText(mContext, R.string.error_occured_try_again, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }.execute(currentConversation.profiles.they._id);
                                // The header is hidden and the dialog closed at once, without
                                // waiting for the request's result.
                                triggerHeader(false);
                                dialog.cancel();
                            }
                        });
                        alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        alertDialogBuilder.show();
                    }
                    else {
                        Toast.makeText(mContext, R.string.matches_conversation_meetup_cannotask, Toast.LENGTH_LONG).show();
                    }
                }

            }
        });

        // the other user suggest to meetup, use have to reply
        if (currentConversation.haveToReply != null && currentConversation.haveToReply) {
            // Shown each time a conversation opens while haveToReply is true, so the user answers
            // the other side's meetup request; both buttons close the dialog and send the answer
            // through replyToRequestInvitation.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle(R.string.meetup_title);
            alertDialogBuilder.setMessage(currentConversation.profiles.they.name + " " + mContext.getString(R.string.matches_meetup_suggest_confirmation));
            alertDialogBuilder.setNegativeButton("No way !", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    replyToRequestInvitation(currentConversation.profiles.they._id, false);
                }
            });
            alertDialogBuilder.setPositiveButton("Challenge accepted !", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    replyToRequestInvitation(currentConversation.profiles.they._id, true);
                }
            });
            alertDialogBuilder.show();
        }
    }

    /**
     * An IOException is swallowed and gives null. A true result to an accepted invitation opens
     * the meetup view with a flipper move, a true result to a declined one changes nothing, false
     * shows the no-suggestion message, and null shows the generic error.
     */
    public void replyToRequestInvitation(String userId, final boolean accept) {
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                Boolean result = null;
                try {
                    result = new NetworkManager().answerMeetupRequest(mContext, params[0], accept);
                }
                catch (IOException e) {}
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result != null && result) {
                    if (accept) {
                        Toast.makeText(mContext, R.string.matches_conversation_meetup_successful, Toast.LENGTH_LONG).show();
                        setMeetup(true);
                    }
                }
                else if (result != null && !result) {
                    Toast.makeText(mContext, R.string.newmeetup_no_suggestion, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(mContext, R.string.error_occured_try_again, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(userId);
    }

    /**
     * Shows the other user's profile over the chat. While the profile popup is open, back is
     * routed to the popup instead of this fragment.
     */
    private void showProfilePopup(String userId, String name) {
        final ProfileHelpers profileHelpers = new ProfileHelpers(mContext, userId, tActionBar);
        profileHelpers.showPopup(name);
        MainActivity.onBackPressedRun = new Runnable() {
            @Override
            public void run() {
                profileHelpers.onBackKeyPressed();
            }
        };
    }

    /**
     * Rebuilds the chat toolbar for currentConversation: the other user's name, a round photo, a
     * done button back to the list, a more button that toggles the action header, and a photo
     * click that opens the profile. setFullConversation calls it on opening and backFromMeetup on
     * leaving the meetup view, since setMeetup hides or rewrites some of these views. Each call
     * inflates a fresh view and replaces the toolbar's children.
     */
    public void backFromProfileView() {
        Log.d(TAG, "backFromProfileView");
        // Set header
        View abView = LayoutInflater.from(mContext).inflate(R.layout.bar_matches_conversation, null);
        abView.setBackgroundColor(selectedColor);

        // Add user name
        TextView userNameTextView = (TextView) abView.findViewById(R.id.bar_matches_conversation_name);
        userNameTextView.setText(currentConversation.profiles.they.name);

        // Add image being squared
        ImageView imgTmp = (ImageView) abView.findViewById(R.id.bar_matches_conversation_img);
        // Loads the first of the other user's images, so that profile must hold at least one
        // image; the logo shows until it loads.
        Ion.with(imgTmp)
                .transform(GraphicalTools.getRoundedTransform(0x32, 0f, selectedColor))
                .animateIn(android.R.anim.fade_in)
                .placeholder(R.drawable.heyyy_bgless_logo)
                .load(NetworkManager.getPhotoDownloadUrl(currentConversation.profiles.they.images[0].name));

        // Switch on converstation's lists on 'done' clicked
        TextView doneTextView = (TextView) abView.findViewById(R.id.bar_matches_conversation_done);
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backFromConversation();
            }
        });

        // Set header 'more' (report / unmatch / ...)
        actionImg = (ImageView) abView.findViewById(R.id.bar_matches_conversation_action);
        actionImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerHeader();
            }
        });

        imgTmp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfilePopup(currentConversation.profiles.they._id, currentConversation.profiles.they.name);
            }
        });

        // Any failure here, such as mtActionBar still being null before onStart stored it, is
        // logged to the crash reporter and not thrown.
        try {
            mtActionBar.removeAllViewsInLayout();
            abView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mtActionBar.addView(abView);
        }
        catch (Exception e) {
            Crashlytics.log(Log.ERROR, TAG, "mtActionBar null");
            Crashlytics.logException(e);
        }
    }

    /**
     * With no argument or with true, toggles the action header and swaps the more and less icons;
     * with false, always hides it. Example: a visible header is hidden by triggerHeader(), a
     * hidden one is shown by triggerHeader(true), and triggerHeader(false) hides in both cases.
     * actionImg must already exist, so backFromProfileView must have run first.
     */
    private void triggerHeader(boolean... forceToBe) {
        if (convers_header.getVisibility() == View.VISIBLE || (forceToBe.length > 0 && !forceToBe[0])) {
            convers_header.setVisibility(View.GONE);
            actionImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.chat_icon_more_options));
        }
        else {
            convers_header.setVisibility(View.VISIBLE);
            actionImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.chat_icon_less_options));
        }
    }

    /**
     * Returns from the chat to the list with the reverse slide and hides the action header so it
     * starts closed in the next chat. It then restores the list's toolbar through onStart.
     */
    private void backFromConversation() {
        viewFlipperCurrentSelection = 0;
        viewFlipper.setInAnimation(mContext, R.anim.slide_in_from_left);
        viewFlipper.setOutAnimation(mContext, R.anim.slide_out_to_right);
        viewFlipper.showPrevious();

        triggerHeader(false);

        onStart(mContext, actionBar, tActionBar);
    }

    /**
     * Moves to the meetup child and sets the toolbar for suggested places, with a cancel link back
     * to the chat; the meetup child is emptied and nothing is added to it here.
     */
    private void setNewMeetup() {
        viewFlipperCurrentSelection = 2;
        viewFlipper.setInAnimation(mContext, R.anim.slide_in_from_right);
        viewFlipper.setOutAnimation(mContext, R.anim.slide_out_to_left);
        viewFlipper.showNext();
        final String userName = currentConversation.profiles.they.name;
        final String userId = currentConversation.profiles.they._id;
        final RelativeLayout meetupLayout = (RelativeLayout) viewFlipper.getChildAt(viewFlipperCurrentSelection);
        if (meetupLayout.getChildCount() > 0) { meetupLayout.removeAllViewsInLayout(); }

        // Update the header
        mtActionBar.findViewById(R.id.bar_matches_conversation_action).setVisibility(View.GONE);
        ((TextView) mtActionBar.findViewById(R.id.bar_matches_conversation_name)).setText(R.string.meetup_title_places_suggested);
        mtActionBar.findViewById(R.id.bar_matches_conversation_img).setVisibility(View.GONE);
        TextView matchesMeetupHeaderBackTV = (TextView) mtActionBar.findViewById(R.id.bar_matches_conversation_done);
        matchesMeetupHeaderBackTV.setText("< " + mContext.getString(android.R.string.cancel));
        matchesMeetupHeaderBackTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backFromMeetup(userName, true);
            }
        });
    }
    /**
     * Shows the meetup view for currentConversation. The flipper moves only when no argument is
     * given or the first is true, so setMeetup(false) just refills the current child. The child's
     * content is replaced by a MeetupHelpers view for the other user's id, and the toolbar
     * switches to a title with that user's name and a back link to the chat.
     */
    private void setMeetup(boolean... arguments) {
        // If a parameter is defined and he is true or if no parameters have been passed
        if (arguments.length > 0 && arguments[0] || arguments.length == 0) {
            viewFlipper.setInAnimation(mContext, R.anim.slide_in_from_right);
            viewFlipper.setOutAnimation(mContext, R.anim.slide_out_to_left);

            if (viewFlipperCurrentSelection < 2) {
                viewFlipper.showNext();
            }
            else {
                viewFlipper.showPrevious();
            }
            viewFlipperCurrentSelection = 2;
        }
        final String userName = currentConversation.profiles.they.name;
        final String userId = currentConversation.profiles.they._id;
        // The child at the current index is cast to the meetup RelativeLayout, and its earlier
        // content is removed before the new view goes in.
        final RelativeLayout meetupLayout = (RelativeLayout) viewFlipper.getChildAt(viewFlipperCurrentSelection);
        if (meetupLayout.getChildCount() > 0) { meetupLayout.removeAllViewsInLayout(); }

        // Display personalized meetup layout
        final View mView = new MeetupHelpers(mContext, userId).getView();
        // A view already attached elsewhere is detached first, because Android's addView refuses a
        // child that still has a parent.
        if (mView != null && mView.getParent() != null)
            ((ViewGroup) mView.getParent()).removeView(mView);
        meetupLayout.addView(mView);

        // Update the header
        mtActionBar.findViewById(R.id.bar_matches_conversation_action).setVisibility(View.GONE);
        ((TextView) mtActionBar.findViewById(R.id.bar_matches_conversation_name)).setText(mContext.getText(R.string.meetup_title_with) + " " + userName);
        mtActionBar.findViewById(R.id.bar_matches_conversation_img).setVisibility(View.GONE);
        TextView matchesMeetupHeaderBackTV = (TextView) mtActionBar.findViewById(R.id.bar_matches_conversation_done);
        matchesMeetupHeaderBackTV.setText("< " + mContext.getString(R.string.chat));
        matchesMeetupHeaderBackTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backFromMeetup(userName, true);
            }
        });
    }
    /**
     * The flipper moves here only when the first optional argument is true, setting the index to 1
     * and showing the previous child; otherwise the caller moves it, as onBackPressed does. In
     * both cases the chat toolbar is rebuilt.
     */
    private void backFromMeetup(String userName, boolean... optArgs) {
        if (optArgs.length == 1 && optArgs[0]) {
            viewFlipperCurrentSelection = 1;
            viewFlipper.showPrevious();
        }

        backFromProfileView();
    }

    /**
     * Writes conv into the shared list at position, then sets the same adapter on the list view
     * again so its rows are redrawn from the list; position must be a valid adapter index.
     */
    private void updateConversation(final Conversations conv, final int position) {
        conversationsArraylist.set(position, conv);
        synchronized (listViewConversations) {
            listViewConversations.notifyAll();
            listViewConversations.setAdapter(conversationsAdapter);
        }
    }

    /**
     * Opens the chat socket once per fragment; a later call does nothing while mSocket is set. The
     * access token is appended as a query parameter to a base URL taken from the heyyy.chat_url
     * system property, or a built-in default when that property is unset.
     */
    private void startSocketIo() {
        if (mSocket == null) {
            try {
                accessToken = new ParametersManager(mContext).getToken();
                String socketURL = System.getProperty("heyyy.chat_url", "https://chat-api.example/") + "?token=" + accessToken;

                Log.d(TAG, "startSocketIo - connecting to socket");

                IO.Options opts = new IO.Options();
                // forceNew makes the client open its own connection instead of sharing one, and
                // reconnection lets it reconnect after drops until onDestroy disconnects it.
                opts.forceNew = true;
                opts.reconnection = true;

                mSocket = IO.socket(socketURL, opts);
                mSocket.on("newMessage", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "newMessage : " + Joiner.on(",").skipNulls().join(args));
                        // The first argument must be a JSON object with sender and message fields.
                        // The listener runs off the UI thread, so views are touched only inside
                        // runOnUiThread, which needs mContext to be an Activity.
                        final JSONObject newMessageJson = (JSONObject) args[0];

                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Conversations.Messages newMessage;
                                    newMessage = new Conversations.Messages();
                                    newMessage.message = newMessageJson.getString("message");
                                    newMessage.sending = false;
                                    newMessage.transmissionFailed = false;
                                    // The date is the time of receipt on this device, not a value
                                    // from the event.
                                    newMessage.date = new java.sql.Date(System.currentTimeMillis());
                                    newMessage.sender = newMessageJson.getString("sender");
                                    // Added to the open chat only when the sender matches,
                                    // ignoring case, the other user or the bot of
                                    // currentConversation.
                                    if (currentConversation != null && (newMessageJson.getString("sender").equalsIgnoreCase(currentConversation.profiles.they._id) ||
                                            newMessageJson.getString("sender").equalsIgnoreCase(currentConversation.profiles.bot._id))) {
                                        convers_adapter.add(newMessage);
                                        convers_listview.setSelection(convers_listview.getCount() - 1);
                                    }
                                    if (conversationsAdapter != null) {
                                        // The first list entry whose other user matches the sender
                                        // gets the message appended to a copied array and is
                                        // written back through updateConversation, and the loop
                                        // stops there. A sender with no entry leaves the list
                                        // unchanged.
                                        for (int i = 0; i < conversationsAdapter.getCount(); i++) {
                                            if (conversationsAdapter.getItem(i).profiles.they._id.equalsIgnoreCase(newMessageJson.getString("sender"))) {
                                                // Conversation found
                                                Conversations myCurrentConversation = conversationsAdapter.getItem(i);
                                                ArrayList<Conversations.Messages> currentMessageArray = new ArrayList<>(Arrays.asList(myCurrentConversation.messages));
                                                // Append new messages
                                                currentMessageArray.add(newMessage);
                                                // Reassign messages
                                                myCurrentConversation.messages = currentMessageArray.toArray(new Conversations.Messages[0]);
                                                updateConversation(myCurrentConversation, i);
                                                break;
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A message missing either field is logged and dropped.
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
                // The remaining listeners only log connection and transport events.
                mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "Socket.EVENT_CONNECT : " + Joiner.on(",").skipNulls().join(args));
                    }
                });
                mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "Connect error : " + Joiner.on(",").skipNulls().join(args));
                    }
                });
                mSocket.on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "Socket.EVENT_MESSAGE : " + Joiner.on(",").skipNulls().join(args));
                    }
                });
                mSocket.on(Socket.EVENT_ERROR, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "Socket.EVENT_ERROR : " + Joiner.on(",").skipNulls().join(args));
                    }
                });
                mSocket.on("error", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "Transport.EVENT_ERROR : " + Joiner.on(",").skipNulls().join(args));
                    }
                });
                mSocket.on("open", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "Transport.EVENT_OPEN : " + Joiner.on(",").skipNulls().join(args));
                    }
                });
                mSocket.on("packet", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "Transport.EVENT_PACKET : " + Joiner.on(",").skipNulls().join(args));
                    }
                });

                mSocket.connect();
            } catch (URISyntaxException e) {
                // A malformed URL leaves mSocket null and no connection is made.
                e.printStackTrace();
                Log.e(TAG, "Impossible de se connecter au socket", e);
            }
        }
    }

    /**
     * Asks the server to unmatch the given user id and reports the outcome by toast.
     */
    private class UnmatchUserAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean result = null;

            try {
                result = new NetworkManager(false).unmatchUser(mContext, strings[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Only an explicit true reports success. A null result from an IOException is a failure.
            if (aBoolean == null || !aBoolean) {
                Toast.makeText(mContext, R.string.matches_conversation_unmatch_failed, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(mContext, R.string.matches_conversation_unmatch_succeeded, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Asks the server to report the given user id, with the same null-or-false failure handling as
     * unmatch.
     */
    private class ReportUserAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean result = null;

            try {
                result = new NetworkManager(false).reportUser(mContext, strings[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // As with unmatch, only an explicit true reports success; a null result is a failure.
            if (aBoolean == null || !aBoolean) {
                Toast.makeText(mContext, R.string.matches_conversation_report_failed, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(mContext, R.string.matches_conversation_report_succeeded, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Marks the conversation at the given adapter index as read on the server. Any exception,
     * including a bad index, gives null. Only a true result sets the read flag on the adapter item
     * and redraws; the item click has already set that flag locally.
     */
    private class ReadAsyncTask extends AsyncTask<Integer, Void, Boolean> {
        private Integer position;
        private Conversations conv;

        @Override
        protected Boolean doInBackground(Integer... position) {
            Boolean result = null;

            try {
                this.position = position[0];
                // position is kept on the task so onPostExecute finds the same item.
                conv = conversationsArraylist.get(this.position);
                result = new NetworkManager(false).setConversationRead(mContext, conv);
            } catch (Exception e) {
                Log.e(TAG, "Exception in 'setOnConversationRead' :" + e.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result) {
                conversationsAdapter.getItem(position).read = true;
                conversationsAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Sends one chat message to the other user of currentConversation. It appears at once in a
     * sending state, and after the request it is shown as sent or failed. It is then appended to
     * currentConversation.messages and written back to the list entry.
     */
    private class SendAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private String message;
        private Conversations.Messages newMessage;

        public SendAsyncTask(String message) {
            super();
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request: the placeholder row is added and the input
            // cleared, so a second send starts from an empty field.
            newMessage = new Conversations.Messages();
            newMessage.message = message;
            newMessage.sending = true;
            newMessage.transmissionFailed = false;
            newMessage.date = new java.sql.Date(System.currentTimeMillis());
            // The sender is the user's own id, which the chat adapter's isItMe check uses to draw
            // it on the right.
            newMessage.sender = currentConversation.profiles.me._id;

            // Add a tmp message (sending status == true) and update the view
            convers_adapter.add(newMessage);
            convers_edittext.getEditableText().clear();
            convers_listview.setSelection(convers_listview.getCount() - 1);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean result = null;
            try {
                // An IOException is swallowed and gives null, which counts as a failure.
                result = new NetworkManager(false).sendMessage(mContext, currentConversation.profiles.they._id, message);
            } catch (IOException e) {}

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Failure is the default; only an explicit true clears it.
            boolean transmissionFailed = true;
            if (result != null && result) {
                transmissionFailed = false;
                conversationsAdapter.notifyDataSetChanged();
            }

            // Update the view to indicate that the message is sended or not
            // The row is reached through its own message, as a resend meanwhile may have moved it.
            newMessage.transmissionFailed = transmissionFailed;
            newMessage.sending = false;
            convers_adapter.notifyDataSetChanged();

            // Update the underlying data and commit it in the conversationsAdapter
            ArrayList<Conversations.Messages> currentMessageArray = new ArrayList<>(Arrays.asList(currentConversation.messages));
            // Append new messages
            currentMessageArray.add(newMessage);
            // Reassign messages
            currentConversation.messages = currentMessageArray.toArray(new Conversations.Messages[0]);
            // The message is appended whether or not it was sent, so the list's preview shows the
            // last attempted message; a failed one also stays in the chat adapter for a retry.
            updateConversation(currentConversation, currentConversationPosition);
        }
    }

    /**
     * Adapter for the open chat's messages; it draws each one as a bubble, on the right for the
     * user's own messages and on the left for all others.
     */
    private class ListViewConversationAdapter extends ArrayAdapter<Conversations.Messages> {
        private final int layoutResourceId;
        private final Context mContext;
        private final List<Conversations.Messages> data;

        public ListViewConversationAdapter(Context context, int resource, List<Conversations.Messages> mObjects) {
            super(context, resource, mObjects);
            layoutResourceId = resource;
            mContext = context;
            data = mObjects;
        }

        /**
         * Rows are disabled so tapping a message does nothing by itself; only the photo and the
         * retry views have their own listeners.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * A row is inflated on every call instead of reusing convertView, because the method adds
         * layout rules and child views that a recycled row would carry over to another message.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View customView = null;

            LayoutInflater inflater = LayoutInflater.from(mContext);
            customView = inflater.inflate(layoutResourceId, parent, false);
            Conversations.Messages objectItem = data.get(position);
            customView.setTag(objectItem);

            final boolean isMe = isItMe(objectItem.sender);
            final boolean isBot = isBot(objectItem.sender);
            RelativeLayout layout = (RelativeLayout) customView.findViewById(R.id.fragment_matches_conversation_listitem_layout);

            // Compute dimensions
            int maxWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            // Each row is capped at screenPercentage of the display width: for a 1080-pixel-wide
            // screen at 80 percent, that is 1080 * 80 / 100 = 864 pixels.
            layout.setLayoutParams(new LinearLayout.LayoutParams(maxWidth * screenPercentage / 100, LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout.LayoutParams layoutLayoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();

            ImageView img = (ImageView) customView.findViewById(R.id.fragment_matches_conversation_listitem_photo);
            LinearLayout underTxt = (LinearLayout) customView.findViewById(R.id.fragment_matches_conversation_listitem_undertxt);

            // Profil img
            if (isBot) {
                // The bot has no photo to load, so the logo tinted with the selected colour is
                // drawn in its place.
                img.setImageDrawable(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.heyyy_logo_rounded));
            }
            else {
                // View profile if you click on the image of someone
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showProfilePopup(currentConversation.profiles.they._id, currentConversation.profiles.they.name);
                    }
                });

                // Loads the sender's first image; getProfileFromId has to find the sender among
                // the three profiles of currentConversation.
                Ion.with(img)
                        .transform(GraphicalTools.getRoundedTransform(0x32, 0f, 0))
                        .animateIn(android.R.anim.fade_in)
                        .load(NetworkManager.getPhotoDownloadUrl(getProfileFromId(objectItem.sender).images[0].name));
            }

            // Set msg
            TextView message = (TextView) customView.findViewById(R.id.fragment_matches_conversation_listitem_txt);
            message.setText(objectItem.message);

            final RelativeLayout.LayoutParams imgLayout = (RelativeLayout.LayoutParams) img.getLayoutParams();
            RelativeLayout.LayoutParams txtLayout = (RelativeLayout.LayoutParams) message.getLayoutParams();
            RelativeLayout.LayoutParams undertxtLayout = (RelativeLayout.LayoutParams) underTxt.getLayoutParams();

            if (isMe) {
                float alpha = 1f;

                // Own messages that are sending or failed get a bubble at 30 percent alpha;
                // sending adds a wave animation under the text, and failure adds an italic notice.
                if (objectItem.sending || objectItem.transmissionFailed) {
                    alpha = 0.3f;
                    if (objectItem.sending) {
                        // Ajout du code d'envoi
                        underTxt.addView(GraphicalTools.waveAnimation(mContext, R.style.Heyyy_TextAppearance, mContext.getResources().getColor(R.color.heyyy_text_default)));
                    }
                    else {
                        TextView errorMsg = new TextView(mContext);
                        errorMsg.setTextAppearance(mContext, R.style.Heyyy_TextAppearance);
                        errorMsg.setTypeface(null, Typeface.ITALIC);
                        errorMsg.setTextColor(mContext.getResources().getColor(R.color.heyyy_text_default));
                        errorMsg.setText(R.string.matches_conversation_send_failed);
                        underTxt.addView(errorMsg);
                        // Tapping the text or the notice resends: the failed row is removed from
                        // the adapter and a new SendAsyncTask adds a fresh placeholder at the end.
                        View.OnClickListener errorOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Conversations.Messages messageFailing = data.get(position);
                                String message = new String(messageFailing.message);

                                convers_adapter.remove(messageFailing);
                                new SendAsyncTask(message).execute();
                            }
                        };
                        message.setOnClickListener(errorOnClickListener);
                        underTxt.setOnClickListener(errorOnClickListener);
                    }
                }

                // Aligné à droite
                layoutLayoutParams.gravity = Gravity.RIGHT;
                // Own messages sit at the right of the row, with the photo on the right edge and
                // the text to its left.
                layout.setLayoutParams(layoutLayoutParams);

                imgLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                undertxtLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                txtLayout.addRule(RelativeLayout.LEFT_OF, img.getId());

                message.setBackground(GraphicalTools.applyColorOverlay(
                        mContext,
                        GraphicalTools.adjustAlpha(selectedColor, alpha),
                        R.drawable.bubble_right_icon));
            }
            else {
                // Messages from others mirror this, with the photo on the left, the text to its
                // right and the bubble in the full selected colour.
                imgLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                undertxtLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                txtLayout.addRule(RelativeLayout.RIGHT_OF, img.getId());

                message.setBackground(GraphicalTools.applyColorOverlay(
                        mContext,
                        selectedColor,
                        R.drawable.bubble_left_icon));
            }

            img.setLayoutParams(imgLayout);
            message.setLayoutParams(txtLayout);
            underTxt.setLayoutParams(undertxtLayout);

            return customView;
        }

        /**
         * Compares the id, ignoring case, with the other user, the user and the bot, in that
         * order, and returns null when none matches.
         */
        private Conversations.Profiles.ConversationProfile getProfileFromId(String id) {
            if (currentConversation.profiles.they._id.equalsIgnoreCase(id))
                return currentConversation.profiles.they;
            else if (currentConversation.profiles.me._id.equalsIgnoreCase(id))
                return currentConversation.profiles.me;
            else if (currentConversation.profiles.bot._id.equalsIgnoreCase(id))
                return currentConversation.profiles.bot;
            return null;
        }

        /**
         * True when the id is the user's own, ignoring case.
         */
        private boolean isItMe(String id) {
            return currentConversation.profiles.me._id.equalsIgnoreCase(id);
        }
        /**
         * True when the id is the bot's, ignoring case.
         */
        private boolean isBot(String id) {
            return id.equalsIgnoreCase(currentConversation.profiles.bot._id);
        }
    }
    /**
     * Adapter for the conversation list; rows are recycled, so every value that differs per row is
     * set on each call.
     */
    private class ListViewConversationsAdapter extends ArrayAdapter<Conversations> {
        private final int layoutResourceId;
        private final Context mContext;
        private final List<Conversations> data;

        public ListViewConversationsAdapter(Context context, int resource, List<Conversations> mObjects) {
            super(context, resource, mObjects);
            layoutResourceId = resource;
            mContext = context;
            data = mObjects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View customView = null;
            if (convertView != null) {
                customView = convertView;
            }
            else {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                customView = inflater.inflate(layoutResourceId, parent, false);
            }

            Conversations objectItem = data.get(position);

            // Set profil img
            ImageView img = (ImageView) customView.findViewById(R.id.fragment_matches_conversations_listitem_photo);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Ion.with(img)
                    .transform(GraphicalTools.getRoundedTransform(0x32, 0f, 0))
                    .animateIn(android.R.anim.fade_in)
                    .load(NetworkManager.getPhotoDownloadUrl(objectItem.profiles.they.images[0].name));

            // Set profil name
            TextView name = (TextView) customView.findViewById(R.id.fragment_matches_conversations_listitem_name);
            name.setTextColor(selectedColor);
            name.setText(objectItem.profiles.they.name);

            // Set about msg
            TextView message = (TextView) customView.findViewById(R.id.fragment_matches_conversations_listitem_overview);
            // The preview and the date come from the last message, so each conversation needs at
            // least one message.
            message.setText(objectItem.messages[objectItem.messages.length - 1].message);

            // Set date
            TextView date = (TextView) customView.findViewById(R.id.fragment_matches_conversations_listitem_date);
            if (objectItem.messages[objectItem.messages.length - 1].date != null) {
                // Formats the date as two-digit day and month; day 5 of month 3 shows as 05/03.
                date.setText(new SimpleDateFormat("dd/MM").format(objectItem.messages[objectItem.messages.length - 1].date));
            }

            // Highlight unread conversation
            if (!objectItem.read) {
                // Unread rows get the selected colour at 30 percent alpha, while read rows are set
                // transparent so a recycled unread row loses its tint.
                customView.setBackgroundColor(GraphicalTools.adjustAlpha(selectedColor, 0.3f));
            }
            else customView.setBackgroundColor(Color.TRANSPARENT);

            // Set "hidden" meetup icon
            ImageView meetupImg = (ImageView) customView.findViewById(R.id.fragment_matches_conversations_listitem_meetup);
            // The icon shows when a meetup is accepted, awaits the user's reply, or may be asked;
            // otherwise it is hidden but still takes its space.
            if (objectItem.accepted != null && objectItem.accepted) {
                displayMeetupIcon(meetupImg);
            }
            else if (objectItem.haveToReply != null && objectItem.haveToReply) {
                displayMeetupIcon(meetupImg);
            }
            else if (objectItem.can_ask != null && objectItem.can_ask) {
                displayMeetupIcon(meetupImg);
            }
            else {
                meetupImg.setVisibility(View.INVISIBLE);
            }

            return customView;
        }
    }

    /**
     * Loads the conversation list and holds the token flag for its whole run. onPostExecute then
     * shows the list, a no-conversations text, or an error text that retries when clicked.
     */
    private class GetConversations extends AsyncTask<Boolean, Void, Conversations[]> {

        @Override
        protected void onPreExecute() {
            token = true;
            // Only the first run hides the list; a pull-to-refresh keeps the current rows in view.
            if (firstRun) {
                listViewConversations.setVisibility(View.INVISIBLE);
                contentLayout.removeAllViewsInLayout();
                contentLayout.addView(GraphicalTools.waveAnimation(mContext, R.style.Heyyy_TextAppearance, selectedColor));
            }
        }

        @Override
        protected Conversations[] doInBackground(Boolean... forceUpdate) {
            Conversations[] conversationArray;
            try {
                // Any exception, not only IOException, ends as null and the error state.
                conversationArray = new NetworkManager(false).fetchConversations(mContext, forceUpdate[0]);
            } catch (Exception e) {
                e.printStackTrace();
                conversationArray = null;
            }

            return conversationArray;
        }

        @Override
        protected void onPostExecute(Conversations[] result) {
            // Stop refresh pull to refresh animation
            listViewConversations.onRefreshComplete();

            // The flag is cleared before the views are updated, so a new fetch may start from here
            // on.
            token = false;
            // contentLayout is emptied first, which drops the loading animation or an earlier
            // message before the new state is shown.
            contentLayout.removeAllViewsInLayout();
            contentLayout.setVisibility(View.VISIBLE);
            if (result != null) {
                if (result.length == 0) {
                    TextView msg = new TextView(mContext);
                    msg.setText(R.string.matches_no_conversations);
                    msg.setTextAppearance(mContext, R.style.Heyyy_TextAppearance);
                    msg.setTextColor(selectedColor);
                    contentLayout.addView(msg);
                }
                else {
                    Log.d(TAG, "onPostExecute - Retrieved " + result.length + " conversations");

                    // Only a non-empty result ends the first-run state, so later fetches keep the
                    // list visible.
                    firstRun = false;
                    listViewConversations.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                    setConversationsList(result);
                }
            }
            else {
                TextView msg = new TextView(mContext);
                msg.setText(R.string.matches_error);
                msg.setTextAppearance(mContext, R.style.Heyyy_TextAppearance);
                msg.setTextColor(selectedColor);
                contentLayout.addView(msg);
                contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Setting firstRun again brings back the loading animation for the retry,
                        // which is forced.
                        firstRun = true;
                        getConversations(true);
                    }
                });
            }
        }
    }
}
