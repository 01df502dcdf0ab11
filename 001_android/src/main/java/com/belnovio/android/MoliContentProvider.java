package com.belnovio.android;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.download.DownloadHelper;
import com.belnovio.android.net.share.SambaAuthorize;
import com.belnovio.android.net.share.SambaAuthorizeManager;
import com.belnovio.android.net.share.SambaAuthorizeManager.SambaAuthorizeCallback;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MyDialog;

import java.io.InputStream;

/**
 * The app's BaseContentProvider: its database, native libraries and Samba dialogs.
 */
public class MoliContentProvider extends BaseContentProvider {

	/** Called by each activity as it is created; gives the shared code the app context. */
	public void check(Activity activity) {
		if (Utility.getContext() == null)
			Utility.setContext(activity.getApplicationContext());
	}

	@Override
	public void loadPlayerLibrary() {
		MRUtility.checkNativeLibs();
	}

	@Override
	public int getCacheManager() {
		return DownloadHelper.getInstance().getCatcherPtr();
	}

	@Override
	public InputStream getSmbConf() {
		Context context = Utility.getContext();
		return context == null ? null : context.getResources().openRawResource(R.raw.smb);
	}

	/** Asks for the user name and password of a Samba path and keeps them. */
	@Override
	public void showSambaAuthoDialog(Context context, final String path, final SambaAuthorizeCallback callback) {
		final EditText user = new EditText(context), password = new EditText(context);
		user.setHint(R.string.samba_auth_dialog_user);
		password.setHint(R.string.samba_auth_dialog_pwd);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LinearLayout fields = new LinearLayout(context);
		fields.setOrientation(LinearLayout.VERTICAL);
		fields.addView(user);
		fields.addView(password);
		new MyDialog(context).setTitle(R.string.samba_auth_dialog_title).addView(fields)
				.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SambaAuthorizeManager.getInstance().addSambaAuthorize(
								new SambaAuthorize(path, user.getText().toString(), password.getText().toString()), true);
						if (callback != null)
							callback.OnCompleted();
					}
				}).setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null)
							callback.OnFailed();
					}
				}).create(null).show();
	}

	/** Tells why a Samba path failed, by its error code (SambaManager.ErrorCode: 60 timed out, 61 refused). */
	@Override
	public void showSambaErrorDialog(Context context, int errorCode, final Runnable callback) {
		int message = errorCode == 60 ? R.string.samba_authtip_dialog_msg1
				: errorCode == 61 ? R.string.samba_authtip_dialog_msg2 : R.string.samba_authtip_dialog_msg3;
		new MyDialog(context).setTitle(R.string.samba_authtip_dialog_title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null)
							callback.run();
					}
				}).create(null).show();
	}
}
