/*
 * Shows a modal dialog listing the comments attached to a page note, with adding and deleting. A
 * single cursor from DBPageNoteCommentService backs a CursorAdapter and is requeried after each
 * change so the list redraws. saveNoteComment builds and inserts each new comment, the close
 * button marks the note's comments read, and onStop closes the cursor.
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
import it.galvenex.MondadoriEDU.data.DBPageNote;
import it.galvenex.MondadoriEDU.data.DBPageNoteComment;
import it.galvenex.MondadoriEDU.data.DBPageNoteCommentService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommentsDialogPageNote extends AlertDialog {

    /**
     * The cursor the adapter reads; held here so onStop can close it.
     */
    private Cursor commentsCursor;

    protected CommentsDialogPageNote(Context ctx, final DBPageNote note) {
        super(ctx);

        final LayoutInflater layoutInflater = LayoutInflater.from(ctx);

        // Tapping outside the dialog does not close it.
        setCanceledOnTouchOutside(false);
        // The window resizes for the soft keyboard so the text field stays in view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View dialogView = layoutInflater.inflate(R.layout.note_comments_dialog, null);
        setView(dialogView);

        ImageButton closeBtn = (ImageButton) dialogView.findViewById(R.id.closeButton);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes before marking read; closing by another route does not mark
                // anything.
                CommentsDialogPageNote.this.dismiss();

                // segno i commenti come letti
                DBPageNoteCommentService.getInstance().markNoteCommentsRead(note);
            }
        });

        Button addCommentBtn = (Button) dialogView.findViewById(R.id.addComment);
        final EditText commentTx = (EditText) dialogView.findViewById(R.id.commentText);
        final ListView lvCommentsList = (ListView) dialogView.findViewById(R.id.commentsList);

        // The query must return status, text, read, author_friendlyname, creationtime and _id, or
        // bindView throws on getColumnIndexOrThrow.
        final Cursor cursor = DBPageNoteCommentService.getInstance().getPageNoteComments(note);
        commentsCursor = cursor;

        final CursorAdapter noteCommentsAdapter = new CursorAdapter(ctx, cursor) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // Rows are only inflated here; bindView overwrites all their content because views
                // are recycled.
                return layoutInflater.inflate(R.layout.note_comment_item, parent, false);
            }

            @Override
            public void bindView(final View view, Context context, final Cursor cursor) {
                String noteStatus = cursor.getString(cursor.getColumnIndexOrThrow("status"));

                TextView commentText = (TextView) view.findViewById(R.id.commentTextTx);
                TextView commentAuthor = (TextView) view.findViewById(R.id.commentAuthorTx);
                TextView commentDate = (TextView) view.findViewById(R.id.commentDateTx);
                ImageButton deleteCommentBtn = (ImageButton) view.findViewById(R.id.commentDeleteBtn);
                // The delete button appears only for status "N", which is what saveNoteComment
                // assigns.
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
                // The stored time is epoch milliseconds as a string; parsing fails with
                // NumberFormatException on non-numeric text.
                Long creationTimeMillis = Long.parseLong(creationtime);
                Date creationDate = new Date(creationTimeMillis);
                // Formatted as dd-MM-yyyy HH:mm using the default time zone.
                String convertedDate = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ITALIAN).format(creationDate);
                commentDate.setText(convertedDate);

                // The tag carries the row's _id to the delete handler below.
                view.setTag(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));

                deleteCommentBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final AlertDialog alertDialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
                        alertDialog.setMessage(MondadoriHelpers.getString(R.string.AFLIPIT_READER_DELETE_COMMENT_CONFIRM));

                        // "No" closes the prompt only; "Yes" performs the deletion.
                        alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }

                        });

                        alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                                // Deletes by the tagged id, then requeries the adapter's cursor
                                // and notifies so the list drops the row.
                                DBPageNoteCommentService.getInstance().deletePageNoteComment((Integer) view.getTag());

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
                // Text that is empty after trimming triggers a warning dialog and nothing is
                // saved.
                if (commentTx.getText().toString().trim().length() == 0) {
                    // Requires the helper context to be an Activity for this cast to succeed.
                    MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(),
                            MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),
                            MondadoriHelpers.getContext().getString(R.string.AFLIPIT_READER_MISSING_COMMENT_TEXT), 1, new String[]{"Ok"}, new Object[]{null}, true);
                } else {
                    // Saves the text as typed, without trimming, then clears the field and
                    // requeries so the new comment appears.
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
        // Transcript mode plus bottom stacking keep the latest comment visible at the end of the
        // list after each change.
        lvCommentsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        lvCommentsList.setStackFromBottom(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing is guarded so a null or already closed cursor is skipped.
        if (commentsCursor != null && !commentsCursor.isClosed()) {
            commentsCursor.close();
        }
    }

    /**
     * Inserts a new comment with status "N" for the given note. userId becomes the "userid"
     * preference if the login signal answers and the user is connected, stays null if it answers
     * and the user is not connected, and becomes "" if it returns null.
     */
    public void saveNoteComment(String commentText, DBPageNote note) {
        String userId = null;
        // recupero l'id dell'utente
        if (SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null)) != null) {
            // The connected signal must return a non-null Boolean, since it is unboxed here.
            boolean connected = (Boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
            if (connected) {
                userId = MondadoriHelpers.getPreferenceString("userid");
            }
        } else {
            userId = "";
        }

        DBPageNoteComment newComment = new DBPageNoteComment();
        // Stores the note's local id as a string together with its server id.
        newComment.pageNoteId = String.valueOf(note.id);
        newComment.pageNoteIdServer = note.idServer;
        newComment.text = commentText;
        newComment.userid = userId;
        newComment.authorUserName = MondadoriHelpers.getPreferenceString("username");
        newComment.authorFriendlyName = MondadoriHelpers.getPreferenceString("userFriendlyName");
        newComment.status = "N";
        newComment.creationtime = MondadoriHelpers.getTimestampMillis();
        // lastUpdate starts equal to creationtime.
        newComment.lastUpdate = newComment.creationtime;

        // The new row id is used only for the log line.
        Long id = DBPageNoteCommentService.getInstance().setPageNoteComment(newComment);
        Log.d("MEBOOK", "Inserito commento a nota con id: " + id);
    }

}
