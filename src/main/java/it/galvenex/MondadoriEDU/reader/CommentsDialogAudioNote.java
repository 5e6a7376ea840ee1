/*
 * Shows and edits the comments of a single audio note. The constructor inflates the layout and
 * loads a cursor of the note's comments. A CursorAdapter binds each row and offers a confirmed
 * delete on rows with status "N". The add button saves a new comment through saveNoteComment.
 * After an insert or delete the same cursor is requeried and the adapter notified, so the list
 * reflects the database. The close button dismisses the dialog and marks the note's comments read.
 * The cursor is kept in commentsCursor so onStop can close it.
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
import it.galvenex.MondadoriEDU.data.DBAudioNote;
import it.galvenex.MondadoriEDU.data.DBAudioNoteComment;
import it.galvenex.MondadoriEDU.data.DBAudioNoteCommentService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class Description: Dialogo per la visualizzazione e l'inserimento dei commenti di una nota audio.
 * 
 */
public class CommentsDialogAudioNote extends AlertDialog
{
    ////////////////////////////////////////////////////////////
    //
    // Init
    //
    ///////////////////////////////////////////////////////////
    
	private Cursor commentsCursor;

	protected CommentsDialogAudioNote(Context ctx, final DBAudioNote note)
	{
		super(ctx);

		final LayoutInflater layoutInflater = LayoutInflater.from(ctx);
		// Touches outside the dialog do not dismiss it.
		this.setCanceledOnTouchOutside(false);
		// The dialog resizes when the soft keyboard opens, so the comment field and list stay
		// visible.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// inizializzazione contenuto
		View dialogView = layoutInflater.inflate(R.layout.note_comments_dialog, null);
		this.setView(dialogView);

		// close button
		ImageButton closeBtn = (ImageButton) dialogView.findViewById(R.id.closeButton);
		// press tasto chiudi
		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
	    		// chiudi
	    		dismiss();

				// setto tutti i commenti di questa nota a letti
				DBAudioNoteCommentService.getInstance().markNoteCommentsRead(note);
			}
		});

		// componenti
		Button addCommentBtn = (Button) dialogView.findViewById(R.id.addComment);
		final EditText commentTx = (EditText) dialogView.findViewById(R.id.commentText);
		final ListView lvCommentsList = (ListView) dialogView.findViewById(R.id.commentsList);

		// tutti i commenti PER QUESTA NOTA
		final Cursor cursor = DBAudioNoteCommentService.getInstance().getAudioNoteComments(note);
		// The dialog keeps this reference so onStop can close it. The adapter and the add handler
		// use the same object.
		commentsCursor = cursor;

		// cerco tutti i commenti della nota
		// NB mi serve il _id come identificatore della riga per l'adapter per il formato di default padre nell'uso dei Cursor
		final CursorAdapter noteCommentsAdapter = new CursorAdapter(ctx, cursor) {
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent)
			{
				return layoutInflater.inflate(R.layout.note_comment_item, parent, false);
			}

			@Override
			public void bindView(final View view, Context context, Cursor cursor)
			{
				// stato che serve per abilitare la cancellazione del commento
				final String noteStatus = cursor.getString(cursor.getColumnIndexOrThrow("status"));

				// componenti item
				TextView commentText = (TextView) view.findViewById(R.id.commentTextTx);
				TextView commentAuthor = (TextView) view.findViewById(R.id.commentAuthorTx);
				TextView commentDate = (TextView) view.findViewById(R.id.commentDateTx);
				ImageButton deleteCommentBtn = (ImageButton) view.findViewById(R.id.commentDeleteBtn);
				// Only comments with status "N" can be deleted, and saveNoteComment gives new
				// comments that status.
				deleteCommentBtn.setVisibility(noteStatus.equals("N") ? View.VISIBLE : View.GONE);
				
				// valori
				commentText.setText(cursor.getString(cursor.getColumnIndexOrThrow("text")));
				
				// evidenzio i campi non letti
				int commentRead = cursor.getInt(cursor.getColumnIndexOrThrow("read"));
				// Unread rows (read equal to 0) get the highlight and every other value clears it.
				// Rows are recycled, so both branches must set the background.
				if (commentRead == 0)
					view.setBackgroundColor(getContext().getResources().getColor(R.color.mondadori_gray_red));
				else
					view.setBackgroundColor(Color.TRANSPARENT);
				
				// The author is shown by friendly name, which saveNoteComment fills from the
				// userFriendlyName preference.
				commentAuthor.setText(cursor.getString(cursor.getColumnIndexOrThrow("author_friendlyname")));

				// la data è salvata in millisecondi
				Long creationtime = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("creationtime")));
				// The column holds milliseconds stored as text, so it is parsed first; a
				// non-numeric value makes parseLong throw NumberFormatException.
				Date date = new Date(creationtime);
				commentDate.setText(new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ITALIAN).format(date));

				// ID del commento per rintracciarlo alla cancellazione
				view.setTag(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
				
				// tasto cancella commento
				deleteCommentBtn.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// dialogo riconferma
						final AlertDialog alertDialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
			            alertDialog.setMessage(MondadoriHelpers.getString(R.string.AFLIPIT_READER_DELETE_COMMENT_CONFIRM));
			            alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO), new DialogInterface.OnClickListener()
			            {
			                public void onClick(DialogInterface dialog, int which)
			                {
			                	// annulla cancellazione
			                	alertDialog.dismiss();
			                }
			            });
			            
			            // The delete runs only after this confirmation button is pressed; the
			            // other button just dismisses the dialog.
			            alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES), new DialogInterface.OnClickListener()
			            {
			                public void onClick(DialogInterface dialog, int which)
			                {
			                	// chiudo dialogo
			                	alertDialog.dismiss();

			                	// cancello il commento
								DBAudioNoteCommentService.getInstance().deleteAudioNoteComment((Integer)view.getTag());

								// ricarico la lista
								getCursor().requery();
								notifyDataSetChanged();
			                }
			            });
			            
			            alertDialog.show();
					}
				});
			}
		};

		addCommentBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Text that is empty after trimming is rejected: "   " trims to length 0 and shows
				// the warning instead of saving.
				if (commentTx.getText().toString().trim().length() == 0)
					MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(),
							                               MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),
							                               MondadoriHelpers.getContext().getString(R.string.AFLIPIT_READER_MISSING_COMMENT_TEXT),
							                               1,
							                               new String[] { "Ok" }, new Object[] { null },
												           true);

				else
				{
					saveNoteComment(commentTx.getText().toString(), note);
					commentTx.setText(null);
					 
					// ricarico la lista con il nuovo commento
					cursor.requery();
					noteCommentsAdapter.notifyDataSetChanged();
				}
			}
		});
		
		lvCommentsList.setAdapter(noteCommentsAdapter);
		lvCommentsList.setScrollbarFadingEnabled(false);
		// Always scrolling, with rows stacked from the bottom, keeps the last rows of the cursor
		// in view, including one just added.
		lvCommentsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		lvCommentsList.setStackFromBottom(true); 
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The check stops an already closed cursor from being closed again if the dialog stops
		// more than once.
		if (commentsCursor != null && !commentsCursor.isClosed())
			commentsCursor.close();
	}

	////////////////////////////////////////////////////////////
	//
	// Save on DB
	//
	///////////////////////////////////////////////////////////

	public void saveNoteComment(String commentText, DBAudioNote note)
	{
		// salvataggio commento aggiuntivo
		DBAudioNoteComment newComment = new DBAudioNoteComment();

		// sempre valorizzato
		newComment.audioNoteId = String.valueOf(note.id);
		// Both the local row id, as a string, and the server id of the note are copied, so the
		// comment can be linked either way.
		newComment.audioNoteIdServer = note.idServer;

		newComment.text = commentText;
		
		String userid = null;
		
		// se il login è attivo, lo userid è valorizzato solo se l'utente è connesso
		if (SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null)) != null)
		{
			// A non-null reply to the login-enabled signal means login is active. Then the userid
			// is set only if the user is connected, and otherwise stays null. Without login it is
			// the empty string, so the value can be a real id, null, or "".
			if ((Boolean)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null)))
				userid = MondadoriHelpers.getPreferenceString("userid");	
		}
		// local user
		else
			userid = "";
		
		newComment.userid = userid;
		newComment.authorUserName = MondadoriHelpers.getPreferenceString("username");
		newComment.authorFriendlyName = MondadoriHelpers.getPreferenceString("userFriendlyName");

		// setting primario
		newComment.status = "N";
				
		// sempre e solo inizialmente valorizzato
		newComment.creationtime = MondadoriHelpers.getTimestampMillis();
		// A new comment starts with its last update equal to its creation time.
		newComment.lastUpdate = newComment.creationtime;
		
		// The service returns the row id of the inserted comment, which is only logged here.
		Long rowId = DBAudioNoteCommentService.getInstance().setAudioNoteComment(newComment);
		Log.d("MEBOOK", "Inserito commento nota con id: " + rowId);
	}
}
