/*
 * Shows a dialog where the user picks, types or clears their answer to one profile interview
 * question. The caller passes the question id and text, plus the current answer id and custom
 * text, as arguments. onCreateView inflates and tints the layout, then starts a background task
 * that fetches every question/answer pair. When that task finishes, it keeps the matching
 * question's answers and only then wires the list clicks, Save and Delete. A list pick or Save
 * runs UpdateQaAsyncTask, and Delete runs DeleteQaAsyncTask. Both show the loading layout, call
 * NetworkManager, and on success refresh the profile display and cancel the dialog.
 */
package com.ixravan.heyyy.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixravan.heyyy.R;
import com.ixravan.heyyy.Utils.Models.Profile;
import com.ixravan.heyyy.Utils.Models.QA;

import java.io.IOException;
import java.util.List;

public class ProfileInterviewPicker extends DialogFragment {

    private static final String TAG = "ProfileInterviewPicker";

    private TextView mSave;
    private TextView mDelete;
    private EditText mEditText;
    private ListView mAnswersList;
    private LinearLayout mLoadingLayout;

    private Context mContext;

    /**
     * Keys for the arguments Bundle. KEY_QUESTION_TXT is read only for the title; the other three
     * are read by the loading task in onCreateView.
     */
    public static final String
            KEY_QUESTION_ID = "key_question_id",
            KEY_QUESTION_TXT = "key_question_txt",
            KEY_ANSWER_ID = "key_answer_id",
            KEY_CUSTOM_ANSWER_TXT = "key_custom_answer";

    /**
     * Loaded from ParametersManager in onCreateView; tints both buttons and the header and fills
     * the background of the row holding the current answer.
     */
    private int selectedColor;

    /**
     * These three stay null until the loading task's doInBackground copies them from the
     * arguments. answerId may remain null, and then no row is highlighted.
     */
    private String questionId;
    private String answerId;
    private String customAnswer;

    /**
     * Holds the matched question's answers, or an empty array when none matches. The click handler
     * indexes it by list position, which lines up because the adapter is built on this same array.
     */
    private Profile.Answer.InnerAnswer[] focusedAnswers;

    @Override
    public void onAttach(Activity activity) {
        // Kept for inflating, tinting, toasts and network calls, including calls made from
        // background threads.
        mContext = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.interview_picker_dialog, container, false);

        TextView title = ((TextView) mView.findViewById(R.id.interview_picker_dialog_title));
        title.setText(getArguments().getString(KEY_QUESTION_TXT));

        mAnswersList = (ListView) mView.findViewById(R.id.interview_picker_dialog_listview);
        mLoadingLayout = (LinearLayout) mView.findViewById(R.id.interview_picker_dialog_loading_layout);
        // The wave animation is added once and hidden; each task's onPreExecute shows it and its
        // onPostExecute hides it again.
        mLoadingLayout.addView(GraphicalTools.waveAnimation(mContext));
        mLoadingLayout.setVisibility(View.GONE);

        mEditText = (EditText) mView.findViewById(R.id.interview_picker_dialog_edittext);
        mSave = (TextView) mView.findViewById(R.id.interview_picker_dialog_save);
        mDelete = (TextView) mView.findViewById(R.id.interview_picker_dialog_delete);

        selectedColor = new ParametersManager(mContext).UserInterface_getColor();
        mSave.setBackground(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.middle_empty_multibutton));
        mDelete.setBackground(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.middle_empty_multibutton));

        mSave.setTextColor(selectedColor);
        mDelete.setTextColor(selectedColor);

        ImageView header = (ImageView) mView.findViewById(R.id.interview_picker_dialog_img_header);
        GraphicalTools.applyColorOverlay(header, selectedColor);

        // Loading Main Data
        new AsyncTask<Bundle, Void, List<QA>>() {

            @Override
            protected void onPreExecute() {
                mLoadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<QA> doInBackground(Bundle... params) {
                // params[0] is the Bundle from getArguments(), passed to execute() at the end of
                // this method.
                Bundle bun = params[0];
                questionId = bun.getString(KEY_QUESTION_ID);
                answerId = bun.getString(KEY_ANSWER_ID);
                customAnswer = bun.getString(KEY_CUSTOM_ANSWER_TXT);

                List<QA> qas = null;
                try {
                    // An IOException is only printed, so qas stays null and onPostExecute takes
                    // the error branch.
                    qas = new NetworkManager(false).getQa(mContext);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return qas;
            }

            @Override
            protected void onPostExecute(List<QA> qas) {

                mLoadingLayout.setVisibility(View.GONE);

                // A null list means the fetch failed. In that case no listeners are attached and
                // the dialog closes after a toast.
                if (qas != null) {
                    // Stays empty when no question's _id matches questionId. The match ignores
                    // case.
                    focusedAnswers = new Profile.Answer.InnerAnswer[0];
                    for (QA question : qas) {
                        if (question._id.equalsIgnoreCase(questionId)) {
                            focusedAnswers = question.answers;
                            break;
                        }
                    }

                    if (customAnswer != null) {
                        mEditText.setText(customAnswer);
                    }

                    mAnswersList.setAdapter(new InterviewArrayAdapter(mContext, R.layout.interview_picker_dialog_item, focusedAnswers));
                    mAnswersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Log.d(TAG, "onItemClick : position " + position + ", text = '" + focusedAnswers[position].answer + "'");
                            // A tap submits straight away: tapping position 2 sends
                            // focusedAnswers[2]._id together with whatever text is in the edit
                            // field.
                            new UpdateQaAsyncTask().execute(focusedAnswers[position]._id);
                        }
                    });

                    mSave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Save sends the answer id the dialog was opened with (null if there
                            // was none) along with the edited custom text.
                            new UpdateQaAsyncTask().execute(answerId);
                        }
                    });

                    mDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Delete identifies the entry by question id alone.
                            new DeleteQaAsyncTask().execute(questionId);
                        }
                    });

                } else {
                    Toast.makeText(mContext, R.string.error_occured_try_again, Toast.LENGTH_LONG).show();
                    goBack();
                }
            }
        }.execute(getArguments());

        return mView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the window gets its content. onCreateDialog runs before
        // the fragment's view is attached, so removing the title bar here is accepted.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set in onResume because getDialog() is available by then. Back is consumed on both down
        // and up so the default handling never runs, but goBack is called only on ACTION_DOWN, so
        // one press cancels once.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        goBack();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Cancels the dialog when one exists; otherwise it logs the missing dialog to Logcat and
     * Crashlytics and does nothing else. The varargs parameter is not read.
     */
    private void goBack(boolean... boss) {

        if (getDialog() != null) {
            getDialog().cancel();
        } else {
            Log.e(TAG, "goBack - getDialog was null");
            Crashlytics.log(Log.ERROR, TAG, "goBack - getDialog was null");
        }
    }

    /**
     * Renders each answer as a row and marks the one whose id matches answerId.
     */
    public class InterviewArrayAdapter extends ArrayAdapter<Profile.Answer.InnerAnswer> {

        private LayoutInflater mInflater;

        public InterviewArrayAdapter(Context context, int resource, Profile.Answer.InnerAnswer[] objects) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InterviewItem holder;
            // A new row is inflated only when no recycled view is offered. Its child views are
            // cached in an InterviewItem tag so later calls skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.interview_picker_dialog_item, parent, false);
                holder = new InterviewItem();
                holder.checkMark = (ImageView) convertView.findViewById(R.id.interview_picker_dialog_item_img);
                holder.answer = (TextView) convertView.findViewById(R.id.interview_picker_dialog_item_tv);

                convertView.setTag(holder);
            } else {
                holder = (InterviewItem) convertView.getTag();
            }

            Profile.Answer.InnerAnswer ans = getItem(position);
            holder.answer.setText(ans.answer);

            // The id comparison ignores case, like the question match. Both branches set text
            // colour, background and check mark, so a recycled row never keeps a previous row's
            // highlight. setSelection scrolls the list to the highlighted row.
            if (answerId != null && ans._id.equalsIgnoreCase(answerId)) {
                holder.answer.setTextColor(getResources().getColor(android.R.color.white));
                convertView.setBackgroundColor(selectedColor);
                holder.checkMark.setVisibility(View.VISIBLE);
                holder.checkMark.setImageDrawable(GraphicalTools.applyColorOverlay(mContext, mContext.getResources().getColor(android.R.color.white), R.drawable.check_mark_icon));
                mAnswersList.setSelection(position);
            } else {
                holder.answer.setTextColor(mContext.getResources().getColor(android.R.color.black));
                convertView.setBackgroundColor(getResources().getColor(android.R.color.white));
                holder.checkMark.setVisibility(View.GONE);
            }

            return convertView;
        }

        class InterviewItem {

            ImageView checkMark;
            TextView answer;

            InterviewItem() {

            }

        }

    }

    /**
     * Saves an answer for questionId: param[0] is the chosen answer id, and the edit field's
     * current text goes along as the custom answer.
     */
    private class UpdateQaAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            mLoadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... param) {
            // Stays false when the request throws, so onPostExecute shows the toast as for an
            // explicit failure.
            Boolean succeeded = false;
            try {
                succeeded = new NetworkManager(false).updateQuestionAnswer(mContext, questionId, param[0], mEditText.getText().toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return succeeded;
        }

        @Override
        protected void onPostExecute(Boolean succeeded) {
            mLoadingLayout.setVisibility(View.GONE);
            if (succeeded != null) {
                if (succeeded) {
                    // On success the profile screen is refreshed through
                    // profileHelpers.resetDisplay and the dialog is cancelled. On failure the
                    // dialog stays open so the user can retry.
                    com.ixravan.heyyy.Fragments.Profile.profileHelpers.resetDisplay(true, false);
                    goBack();
                } else {
                    Toast.makeText(mContext, R.string.error_occured_try_again, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Works like UpdateQaAsyncTask, except param[0] is the question id and the call is
     * deleteQuestionAnswer. An IOException leaves succeeded false, which shows the retry toast.
     */
    private class DeleteQaAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            mLoadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... param) {
            Boolean succeeded = false;
            try {
                succeeded = new NetworkManager(false).deleteQuestionAnswer(mContext, param[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return succeeded;
        }

        @Override
        protected void onPostExecute(Boolean succeeded) {
            mLoadingLayout.setVisibility(View.GONE);
            if (succeeded != null) {
                if (succeeded) {
                    // After a successful delete the profile screen is redrawn and the dialog
                    // closed, the same as after an update.
                    com.ixravan.heyyy.Fragments.Profile.profileHelpers.resetDisplay(true, false);
                    goBack();
                } else {
                    Toast.makeText(mContext, R.string.error_occured_try_again, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
