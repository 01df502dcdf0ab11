/*
 * A builder around a Dialog that inflates one dialog layout and reveals only the parts the caller
 * fills in: title, message, HTML text, custom views, a list, an edit field and up to two buttons.
 * The constructor reads styles from the theme's dialogStyle and fixes the width at 80% of the
 * screen's shorter side. Content setters must be called before create, because create applies the
 * styles and picks button backgrounds from which buttons are visible at that moment.
 * setCanceledOnTouchOutside needs create to have run first, and button callbacks receive the whole
 * dialog view so they can read fields from it.
 */
package com.belnovio.android.view.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.R;

public class MyDialog {
	private int width;
	private int height;

	private Dialog mDialog;
	private Context mContext;
	private View dialogView;
	private int mBgResId;
	private int mBgColor;
	private int mTitleStyleResId;
	private int mMessageStyleResId;
	private int mButtonStyleResId;
	private int mButtonLeftBgResId;
	private int mButtonRightBgResId;
	private int mButtonSingleBgResId;

	public MyDialog(Context context) {
		this.mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		dialogView = inflater.inflate(R.layout.dialog, null);
		// The context must be an Activity or the cast fails. Example: a 1080 by 1920 display gives
		// min 1080, times 0.8, a width of 864 pixels.
		int w = ((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getWidth();
		int h = ((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getHeight();
		width = (int) (Math.min(w, h) * 0.8);
		// No AttributeSet is passed, so every value comes from the theme's dialogStyle. Index 1 is
		// the background (resource or color), 0 the title, 2 the message, 3 the button text
		// appearance, and 4 to 6 the left, right and single button backgrounds.
		TypedArray a = context.obtainStyledAttributes(null,
				R.styleable.MRDialog, R.attr.dialogStyle, 0);
		mBgResId = a.getResourceId(1, 0);
		if (mBgResId == 0)
			mBgColor = a.getColor(1, 0);
		mTitleStyleResId = a.getResourceId(0,
				0);
		mMessageStyleResId = a.getResourceId(
				2, 0);
		mButtonStyleResId = a.getResourceId(3, 0);
		mButtonLeftBgResId = a.getResourceId(4, 0);
		mButtonRightBgResId = a.getResourceId(5, 0);
		mButtonSingleBgResId = a.getResourceId(6, 0);		
		a.recycle();
	}

	public View getView() {
		return this.dialogView;
	}

	public Dialog create(final View.OnClickListener backPressed) {
		// On the back key, the Dialog's own handling runs first, then the callback is notified
		// with a null view.
		mDialog = new Dialog(mContext, R.style.MyDialog) {
			public void onBackPressed() {
				super.onBackPressed();
				if (backPressed != null)
					backPressed.onClick(null);
			};
		};
		// Consumes the search key so it has no effect while the dialog is up; all other keys go to
		// the default handling.
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return (keyCode == KeyEvent.KEYCODE_SEARCH) ? true : false;
			}

		});
		initStyle();
		mDialog.setContentView(dialogView);
		// Window params are read after the first setContentView and applied by setting the content
		// again. Height stays at the window default unless setHeight gave a positive value.
		WindowManager.LayoutParams lp = mDialog.getWindow()
				.getAttributes();
		lp.width = width;
		if (height > 0)
			lp.height = height;
		mDialog.setContentView(dialogView, lp);
		return mDialog;
	}
	
	public void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the dialog view's window token, so this only has an effect while the dialog is
		// attached.
		imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
	}

	private void initStyle() {
		if (mBgResId != 0)
			dialogView.setBackgroundResource(mBgResId);
		else if (mBgColor != 0)
			dialogView.setBackgroundColor(mBgColor);
		if (mTitleStyleResId != 0) {
			TextView title = (TextView) dialogView
					.findViewById(R.id.DialogTitleText);
			title.setTextAppearance(mContext, mTitleStyleResId);
		}
		if (mMessageStyleResId != 0) {
			TextView message = (TextView) dialogView
					.findViewById(R.id.DialogContentText);
			message.setTextAppearance(mContext, mMessageStyleResId);
		}
		Button button1 = (Button) dialogView.findViewById(R.id.DialogButton1);
		Button button2 = (Button) dialogView.findViewById(R.id.DialogButton2);
		if(mButtonStyleResId != 0) {
			button1.setTextAppearance(mContext, mButtonStyleResId);
			button2.setTextAppearance(mContext, mButtonStyleResId);
		}
		// Two visible buttons get the left and right backgrounds plus the divider between them,
		// and a lone visible button gets the single background. With no visible buttons, both keep
		// their backgrounds.
		if(button1.getVisibility() == View.VISIBLE && button2.getVisibility() == View.VISIBLE) {
			button1.setBackgroundResource(mButtonLeftBgResId);
			button2.setBackgroundResource(mButtonRightBgResId);
			dialogView.findViewById(R.id.DialogButtonDivider).setVisibility(View.VISIBLE);
		}else if (button1.getVisibility() == View.VISIBLE && button2.getVisibility() != View.VISIBLE) {
			button1.setBackgroundResource(mButtonSingleBgResId);
		}else if (button1.getVisibility() != View.VISIBLE && button2.getVisibility() == View.VISIBLE) {
			button2.setBackgroundResource(mButtonSingleBgResId);
		}
	}

	public MyDialog setIcon(int resId) {
		return this;
	}

	public MyDialog setTitle(int resId) {
		TextView title = (TextView) dialogView
				.findViewById(R.id.DialogTitleText);
		title.setText(resId);
		title.setVisibility(View.VISIBLE);
		// Both the text and its enclosing DialogTitle container start hidden, so both are shown
		// here.
		dialogView.findViewById(R.id.DialogTitle).setVisibility(View.VISIBLE);
		return this;
	}

	public MyDialog setTitle(String value) {
		TextView title = (TextView) dialogView
				.findViewById(R.id.DialogTitleText);
		title.setText(value);
		title.setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.DialogTitle).setVisibility(View.VISIBLE);
		return this;
	}

	public MyDialog setMessage(int resId) {
		TextView text = (TextView) dialogView
				.findViewById(R.id.DialogContentText);
		text.setText(resId);
		text.setVisibility(View.VISIBLE);
		return this;
	}

	public MyDialog setMessage(String message) {
		TextView text = (TextView) dialogView
				.findViewById(R.id.DialogContentText);
		text.setText(message);
		text.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * Views are appended to the DialogContent LinearLayout in call order.
	 */
	public MyDialog addView(View content) {
		LinearLayout v = (LinearLayout) dialogView
				.findViewById(R.id.DialogContent);
		v.addView(content);
		return this;
	}

	public MyDialog setPositiveButton(int resId,
			final View.OnClickListener listener) {
		Button button = (Button) dialogView.findViewById(R.id.DialogButton1);
		button.setText(resId);
		button.setVisibility(View.VISIBLE);
		// The button row container is shown along with the button, so calling either button setter
		// is enough to reveal the row.
		dialogView.findViewById(R.id.DialogButton).setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before the listener runs. The dialog is then dismissed
				// whether or not a listener was given.
				hideSoftInput();
				if (listener != null)
					listener.onClick(dialogView);
				if (mDialog != null)
					mDialog.dismiss();
			}
		});
		return this;
	}

	public MyDialog setNegativeButton(int resId,
			final View.OnClickListener listener) {
		Button button = (Button) dialogView.findViewById(R.id.DialogButton2);
		button.setText(resId);
		button.setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.DialogButton).setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput();
				if (listener != null)
					listener.onClick(dialogView);
				// Unlike the positive button, an IllegalArgumentException thrown by dismiss is
				// caught and ignored here.
				if (mDialog != null)
					try {mDialog.dismiss();}catch(IllegalArgumentException e){}
			}
		});
		return this;
	}

	public MyDialog setNegativeButtonWithoutDismiss(int resId,
			final View.OnClickListener listener) {
		Button button = (Button) dialogView.findViewById(R.id.DialogButton2);
		button.setText(resId);
		button.setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.DialogButton).setVisibility(View.VISIBLE);
		// Same as setNegativeButton except that the dialog stays open, leaving dismissal to the
		// listener or to disMiss.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput();
				if (listener != null)
					listener.onClick(dialogView);
			}
		});
		return this;
	}

	public MyDialog setSingleChoiceItems(String[] items, int indexChecked,
			final DialogInterface.OnClickListener listener) {
		// Null items become an empty list. indexChecked marks the initial row, and a tap passes a
		// null dialog and the clicked position to the listener without dismissing.
		String[] my = (items == null) ? new String[0] : items;
		ListView list = (ListView) dialogView
				.findViewById(R.id.DialogContentList);
		list.setVisibility(View.VISIBLE);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
				R.layout.list_single_choice, my);
		list.setAdapter(adapter);
		list.setFocusable(false);
		list.setCacheColorHint(0);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setItemChecked(indexChecked, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (listener != null)
					listener.onClick(null, arg2);
			}

		});
		return this;
	}

	public MyDialog setEditText(final String text, int inputType,
			InputFilter[] filters) {
		final EditText editText = (EditText) dialogView
				.findViewById(R.id.DialogContentEditText);
		editText.setVisibility(View.VISIBLE);
		editText.setText(text);
		editText.setInputType(inputType);
		editText.setFilters(filters);
		// Places the cursor after the given text, so text must not be null.
		editText.setSelection(text.length());
		// Focus and the keyboard are requested 50 ms later, giving the view time to be attached to
		// the dialog window; SHOW_FORCED shows the keyboard even without a user request.
		editText.postDelayed(new Runnable() {

			@Override
			public void run() {
				editText.requestFocus();
				InputMethodManager imm = (InputMethodManager) editText
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
			}
		}, 50);
		return this;
	}

	public MyDialog setHtml(String text) {
		TextView v = (TextView) dialogView.findViewById(R.id.DialogContentHtml);
		v.setVisibility(View.VISIBLE);
		v.setText(Html.fromHtml(text));
		// LinkMovementMethod makes links in the HTML respond to taps.
		v.setMovementMethod(LinkMovementMethod.getInstance());
		return this;
	}

	public MyDialog setBackground(int resId) {
		dialogView.setBackgroundResource(resId);
		return this;
	}

	/**
	 * Only read in create, so it must be set before that call; 0 keeps the window's default
	 * height.
	 */
	public MyDialog setHeight(int pix) {
		height = pix;
		return this;
	}

	public MyDialog setCanceledOnTouchOutside(boolean cancel) {
		// mDialog is assigned only in create, so this must follow that call.
		mDialog.setCanceledOnTouchOutside(cancel);
		return this;
	}
	
	public MyDialog setSimpleItems(String[] items,
			final DialogInterface.OnClickListener listener) {
		ListView list = (ListView) dialogView
				.findViewById(R.id.DialogContentList);
		list.setVisibility(View.VISIBLE);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
				R.layout.list_simple, items);
		list.setAdapter(adapter);
		list.setFocusable(false);
		list.setCacheColorHint(0);
		list.setChoiceMode(ListView.CHOICE_MODE_NONE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Unlike setSingleChoiceItems, a tap reports the position and then dismisses the
				// dialog.
				if (listener != null)
					listener.onClick(null, arg2);
				if (mDialog != null)
					mDialog.dismiss();
			}

		});
		return this;
	}

	public void disMiss() {
		if (mDialog != null)
			mDialog.dismiss();
	}
}
