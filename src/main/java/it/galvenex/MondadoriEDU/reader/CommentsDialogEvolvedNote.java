/*
 * Shows a modal dialog that lists the comments on an evolved note and lets the user add or delete
 * them. One cursor from DBEvolvedNoteCommentService feeds a CursorAdapter, and that same cursor is
 * requeried after each insert or delete so the list refreshes. New comments go through
 * saveNoteComment, which stamps the author and time and inserts them. The close button marks the
 * note's comments read, and onStop closes the shared cursor.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.CustomAlertDialogBuilder;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBEvolvedNote;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteComment;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteCommentService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommentsDialogEvolvedNote extends AlertDialog {

    /**
     * Kept as a field so onStop can close it; it is the same object the adapter reads and both
     * click handlers requery.
     */
    private Cursor commentsCursor;

    protected CommentsDialogEvolvedNote(Context ctx, final DBEvolvedNote note) {
        super(ctx);

        final LayoutInflater layoutInflater = LayoutInflater.from(ctx);

        // A tap outside the dialog does not dismiss it.
        setCanceledOnTouchOutside(false);
        // Resize mode keeps the input field and list visible when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View dialogView = layoutInflater.inflate(R.layout.note_comments_dialog, null);
        setView(dialogView);

        ImageButton closeBtn = (ImageButton) dialogView.findViewById(R.id.closeButton);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comments are marked read only from this button; a dismissal by any other route
                // skips that call.
                CommentsDialogEvolvedNote.this.dismiss();

                // segno i commenti come letti
                DBEvolvedNoteCommentService.getInstance().markNoteCommentsRead(note);
            }
        });

        Button addCommentBtn = (Button) dialogView.findViewById(R.id.addComment);
        final EditText commentTx = (EditText) dialogView.findViewById(R.id.commentText);
        final ListView lvCommentsList = (ListView) dialogView.findViewById(R.id.commentsList);

        // Rows must expose the columns status, text, read, author_friendlyname, creationtime and
        // _id; a missing one makes getColumnIndexOrThrow throw in bindView.
        final Cursor cursor = DBEvolvedNoteCommentService.getInstance().getEvolvedNoteComments(note);
        commentsCursor = cursor;

        final CursorAdapter noteCommentsAdapter = new CursorAdapter(ctx, cursor) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // newView only inflates, so bindView must reset every field, background and tag,
                // because row views are reused.
                return layoutInflater.inflate(R.layout.note_comment_item, parent, false);
            }

            @Override
            public void bindView(final View view, Context context, final Cursor cursor) {
                String noteStatus = cursor.getString(cursor.getColumnIndexOrThrow("status"));

                TextView commentText = (TextView) view.findViewById(R.id.commentTextTx);
                TextView commentAuthor = (TextView) view.findViewById(R.id.commentAuthorTx);
                TextView commentDate = (TextView) view.findViewById(R.id.commentDateTx);
                ImageButton deleteCommentBtn = (ImageButton) view.findViewById(R.id.commentDeleteBtn);
                // Only comments with status "N", the value saveNoteComment writes, get a visible
                // delete button.
                deleteCommentBtn.setVisibility((noteStatus.equals("N") ? View.VISIBLE : View.GONE));

                commentText.setText(cursor.getString(cursor.getColumnIndexOrThrow("text")));

                int read = cursor.getInt(cursor.getColumnIndexOrThrow("read"));
                // se la nota è da leggere ha un colore di sfondo diverso
                if (read == 0) {
                    view.setBackgroundColor(getContext().getResources().getColor(R.color.mondadori_gray_red));
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }

                commentAuthor.setText(cursor.getString(cursor.getColumnIndexOrThrow("author_friendlyname")));

                String creationtime = cursor.getString(cursor.getColumnIndexOrThrow("creationtime"));
                // creationtime holds epoch milliseconds as text; a non-numeric value makes
                // parseLong throw NumberFormatException.
                Long creationTimeMillis = Long.parseLong(creationtime);
                Date creationDate = new Date(creationTimeMillis);
                // The pattern gives day-month-year with a 24-hour clock, in the device's default
                // time zone.
                String convertedDate = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ITALIAN).format(creationDate);
                commentDate.setText(convertedDate);

                // The row's _id is stored on the view so the delete confirmation can read it when
                // the button is clicked.
                view.setTag(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));

                deleteCommentBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final AlertDialog alertDialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
                        alertDialog.setMessage(MondadoriHelpers.getString(R.string.AFLIPIT_READER_DELETE_COMMENT_CONFIRM));

                        // The first button ("No") only closes the confirmation; deletion happens
                        // only under the second ("Yes").
                        alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }

                        });

                        alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                                // After deleting by the tagged id, the adapter's own cursor is
                                // requeried and observers notified so the row disappears.
                                DBEvolvedNoteCommentService.getInstance().deleteEvolvedNoteComment((Integer) view.getTag());

                                // riapplico la query per la vista dei commenti della nota
                                getCursor().requery();
                                notifyDataSetChanged();
                            }
                        });

                        alertDialog.show();


                    }
                });
            }

        };

        addCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input such as "   " trims to length 0 and shows a warning
                // instead of saving.
                if (commentTx.getText().toString().trim().length() == 0) {
                    // This cast requires MondadoriHelpers.getContext() to return an Activity, or
                    // it throws ClassCastException.
                    MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(),
                            MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),
                            MondadoriHelpers.getContext().getString(R.string.AFLIPIT_READER_MISSING_COMMENT_TEXT), 1, new String[]{"Ok"}, new Object[]{null}, true);
                } else {
                    // The untrimmed text is saved, the field is cleared, and the shared cursor is
                    // requeried so the new comment shows.
                    saveNoteComment(commentTx.getText().toString(),note);
                    commentTx.setText(null);

                    // riapplico la query per la vista dei commenti della nota
                    cursor.requery();
                    noteCommentsAdapter.notifyDataSetChanged();
                }
            }
        });
        lvCommentsList.setAdapter(noteCommentsAdapter);
        lvCommentsList.setScrollbarFadingEnabled(false);
        // With transcript mode and stacking from the bottom, the newest comments sit at the end
        // and the list scrolls there when data changes.
        lvCommentsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        lvCommentsList.setStackFromBottom(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null and isClosed checks make a repeated stop harmless.
        if (commentsCursor != null && !commentsCursor.isClosed()) {
            commentsCursor.close();
        }
    }

    /**
     * Builds a new comment with status "N" and inserts it through the service. userId has three
     * outcomes: the stored "userid" preference when the login signal returns non-null and the user
     * is connected, null when it returns non-null but the user is not connected, and "" when it
     * returns null.
     */
    public void saveNoteComment(String commentText, DBEvolvedNote note) {
        String userId = null;
        // recupero l'id dell'utente
        if (SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null)) != null) {
            // The connected signal's result is unboxed, so it must be a non-null Boolean.
            boolean connected = (Boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
            if (connected) {
                userId = MondadoriHelpers.getPreferenceString("userid");
            }
        } else {
            userId = "";
        }

        DBEvolvedNoteComment newComment = new DBEvolvedNoteComment();
        // The local note id is stored as a string next to the note's server id.
        newComment.evolvedNoteId = String.valueOf(note.id);
        newComment.evolvedNoteIdServer = note.idServer;
        newComment.text = commentText;
        newComment.userid = userId;
        newComment.authorUserName = MondadoriHelpers.getPreferenceString("username");
        newComment.authorFriendlyName = MondadoriHelpers.getPreferenceString("userFriendlyName");
        newComment.status = "N";
        newComment.creationtime = MondadoriHelpers.getTimestampMillis();
        // A new comment starts with lastUpdate equal to its creation time.
        newComment.lastUpdate = newComment.creationtime;

        // The returned row id is only logged.
        Long id = DBEvolvedNoteCommentService.getInstance().setEvolvedNoteComment(newComment);
        Log.d("MEBOOK", "Inserito commento a nota evolved con id: " + id);
    }

}
