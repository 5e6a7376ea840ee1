package it.galvenex.MondadoriEDU.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rich text editor of the note dialogs, whose model is HTML: bold <b>, italics <i>, underline
 * <u>, colour <span style="color:#RRGGBB;">, size steps <big>/<small> (nested for more steps),
 * links <a href="url"> and page links <a href="page:N">. A tap on a page link, while the text is
 * not editable, calls OnPageLinkListener.onClick(N).
 */
public class RichEditText extends EditText {

	public interface OnPageLinkListener {
		void onClick(int page);
	}

	static final String PAGE_LINK_SCHEME = "page:";
	/** Html.fromHtml gives these factors for <big> and <small>. */
	static final float BIG = 1.25f;
	static final float SMALL = 0.8f;
	private static final int UNDERLINE = -1;

	private static final Pattern SPAN_TAG = Pattern.compile("<span style=\"font-size:([0-9.,]+)em;\">|<span[^>]*>|</span>");

	private ToggleButton boldButton, italicsButton, underlineButton;
	/** The colour given to typed text once the user has chosen one. */
	private Integer typingColor = null;
	private OnPageLinkListener pageClickListener;

	public RichEditText(Context context) {
		super(context);
		init();
	}

	public RichEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Text typed while a style button is checked gets that style.
	 */
	private void init() {
		addTextChangedListener(new TextWatcher() {
			private int insertStart, insertEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				insertStart = start;
				insertEnd = start + count;
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (insertEnd <= insertStart || insertEnd > s.length())
					return;
				int start = insertStart, end = insertEnd;
				insertEnd = insertStart;
				if (boldButton != null && boldButton.isChecked())
					setStyle(s, Typeface.BOLD, start, end, true);
				if (italicsButton != null && italicsButton.isChecked())
					setStyle(s, Typeface.ITALIC, start, end, true);
				if (underlineButton != null && underlineButton.isChecked())
					setStyle(s, UNDERLINE, start, end, true);
				if (typingColor != null)
					setColor(s, typingColor, start, end);
			}
		});
	}

	public void setBoldToggleButton(ToggleButton button) {
		boldButton = button;
		setStyleButton(button, Typeface.BOLD);
	}

	public void setItalicsToggleButton(ToggleButton button) {
		italicsButton = button;
		setStyleButton(button, Typeface.ITALIC);
	}

	public void setUnderlineToggleButton(ToggleButton button) {
		underlineButton = button;
		setStyleButton(button, UNDERLINE);
	}

	/**
	 * A click sets or clears the style on the selection, as the button now says.
	 */
	private void setStyleButton(final ToggleButton button, final int style) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getSelectionEnd() > getSelectionStart())
					setStyle(getText(), style, getSelectionStart(), getSelectionEnd(), button.isChecked());
			}
		});
	}

	public void setChangeColorButton(ImageButton button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ColorPickerDialog(getContext(), new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void colorChanged(int color) {
						typingColor = color;
						if (getSelectionEnd() > getSelectionStart())
							setColor(getText(), color, getSelectionStart(), getSelectionEnd());
					}
				}, getCurrentTextColor()).show();
			}
		});
	}

	public void setIncreaseFontSizeButton(ImageButton button) {
		setSizeButton(button, BIG);
	}

	public void setDecreaseFontSizeButton(ImageButton button) {
		setSizeButton(button, SMALL);
	}

	/**
	 * Each click adds one size step on the selection; steps multiply, so a bigger and a smaller
	 * step cancel out.
	 */
	private void setSizeButton(ImageButton button, final float factor) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getSelectionEnd() > getSelectionStart())
					getText().setSpan(new RelativeSizeSpan(factor), getSelectionStart(), getSelectionEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		});
	}

	public void setInsertLinkButton(final ImageButton button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askLink(button, "http://", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, "");
			}
		});
	}

	public void setInsertPageLinkButton(final ImageButton button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askLink(button, "", InputType.TYPE_CLASS_NUMBER, PAGE_LINK_SCHEME);
			}
		});
	}

	/**
	 * Asks for the URL or page number, then links the selection to it, or inserts the value as a
	 * linked text at the cursor when nothing is selected.
	 */
	private void askLink(ImageButton button, String initialValue, int inputType, final String scheme) {
		final EditText input = new EditText(getContext());
		input.setInputType(inputType);
		input.setText(initialValue);
		new AlertDialog.Builder(getContext())
				.setTitle(button.getContentDescription())
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String value = input.getText().toString().trim();
						if (value.length() > 0)
							insertLink(value, scheme);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	void insertLink(String value, String scheme) {
		int start = Math.max(0, getSelectionStart());
		int end = Math.max(start, getSelectionEnd());
		Editable text = getText();
		if (end == start) {
			text.insert(start, value);
			end = start + value.length();
		}
		for (URLSpan span : text.getSpans(start, end, URLSpan.class))
			text.removeSpan(span);
		text.setSpan(newLinkSpan(scheme + value), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public void setPageClickListener(OnPageLinkListener pageClickListener) {
		this.pageClickListener = pageClickListener;
	}

	/**
	 * A page link opens the page through the listener; any other link opens as URLSpan does.
	 */
	private URLSpan newLinkSpan(String url) {
		return new URLSpan(url) {
			@Override
			public void onClick(View widget) {
				if (!getURL().startsWith(PAGE_LINK_SCHEME)) {
					super.onClick(widget);
				} else if (pageClickListener != null) {
					try {
						pageClickListener.onClick(Integer.parseInt(getURL().substring(PAGE_LINK_SCHEME.length())));
					} catch (NumberFormatException e) {
						// A page link without a number leads nowhere.
					}
				}
			}
		};
	}

	/**
	 * null or "" gives an empty text. Trailing line breaks that the paragraphs add are dropped,
	 * so a stored note does not grow each time it is saved again.
	 */
	public void setTextHTML(String html) {
		SpannableStringBuilder text = new SpannableStringBuilder(
				html == null ? "" : Html.fromHtml(sizeSpansToTags(html), Html.FROM_HTML_MODE_LEGACY));
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			int start = text.getSpanStart(span), end = text.getSpanEnd(span);
			text.removeSpan(span);
			text.setSpan(newLinkSpan(span.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		int length = text.length();
		while (length > 0 && text.charAt(length - 1) == '\n')
			length--;
		text.delete(length, text.length());
		setText(text);
	}

	/**
	 * "" when the text is empty.
	 */
	public String getTextHTML() {
		return sizeSpansToTags(Html.toHtml(getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE));
	}

	/**
	 * Html.toHtml writes a size step as <span style="font-size:1.25em;">, which Html.fromHtml
	 * ignores; the steps are written as <big>/<small>, which it reads back. Spans of other sizes
	 * and the matching </span> tags are kept.
	 */
	static String sizeSpansToTags(String html) {
		StringBuffer out = new StringBuffer();
		Deque<String> closing = new ArrayDeque<String>();
		Matcher m = SPAN_TAG.matcher(html);
		while (m.find()) {
			String replacement = m.group();
			if (replacement.equals("</span>")) {
				replacement = closing.isEmpty() ? replacement : closing.pop();
			} else if (m.group(1) != null && Math.abs(Float.parseFloat(m.group(1).replace(',', '.')) - BIG) < 0.01f) {
				replacement = "<big>";
				closing.push("</big>");
			} else if (m.group(1) != null && Math.abs(Float.parseFloat(m.group(1).replace(',', '.')) - SMALL) < 0.01f) {
				replacement = "<small>";
				closing.push("</small>");
			} else {
				closing.push("</span>");
			}
			m.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Read-only text keeps its links clickable; editable text moves the cursor instead.
	 */
	public void setEditableState(boolean editable) {
		setFocusable(editable);
		setFocusableInTouchMode(editable);
		setCursorVisible(editable);
		setMovementMethod(editable ? ArrowKeyMovementMethod.getInstance() : LinkMovementMethod.getInstance());
		if (!editable)
			clearFocus();
	}

	/**
	 * Clears the style on [start, end), keeping it on the parts of spans outside it, then sets it
	 * on [start, end) when apply is true. UNDERLINE stands for the underline.
	 */
	static void setStyle(Spannable text, int style, int start, int end, boolean apply) {
		for (CharacterStyle span : text.getSpans(start, end, CharacterStyle.class)) {
			boolean same = style == UNDERLINE ? span instanceof UnderlineSpan
					: span instanceof StyleSpan && ((StyleSpan) span).getStyle() == style;
			if (same)
				splitOff(text, span, start, end, newStyleSpan(style), newStyleSpan(style));
		}
		if (apply)
			text.setSpan(newStyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private static CharacterStyle newStyleSpan(int style) {
		return style == UNDERLINE ? new UnderlineSpan() : new StyleSpan(style);
	}

	static void setColor(Spannable text, int color, int start, int end) {
		for (ForegroundColorSpan span : text.getSpans(start, end, ForegroundColorSpan.class))
			splitOff(text, span, start, end, new ForegroundColorSpan(span.getForegroundColor()), new ForegroundColorSpan(span.getForegroundColor()));
		text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Removes span from [start, end): the parts before and after stay as before and after.
	 */
	private static void splitOff(Spannable text, Object span, int start, int end, Object before, Object after) {
		int spanStart = text.getSpanStart(span), spanEnd = text.getSpanEnd(span);
		if (spanEnd <= start || spanStart >= end)
			return;
		text.removeSpan(span);
		if (spanStart < start)
			text.setSpan(before, spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (spanEnd > end)
			text.setSpan(after, end, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
