/*
 * Shows the more-options screen: it inflates the layout, sets the top-bar title, hides both side
 * views of the top bar and sends taps on eight option rows to one listener. Each tap ends in
 * functionButtonClick, which switches on the tapped view's id. Depending on the row, it opens
 * another screen, writes a feedback email or opens the rating link. The listener wiring is passed
 * as a runnable to MainHandler.initAsyncLoadHelp and is skipped when no handler exists.
 */
package com.belnovio.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.activity.AboutActivity;
import com.belnovio.android.activity.HelpActivity;
import com.belnovio.android.activity.MoliFriendActivity;
import com.belnovio.android.activity.SettingActivity;
import com.belnovio.android.activity.WeiboListActivity;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.view.widget.MRTopBar;

import java.util.Date;

public class MoreFragment extends MRBaseFragment {
	
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Comes after super so that the handler already exists; the host must be an MRBaseActivity
		// with a top bar, because getCustomTopBar returns null otherwise.
		setTitle(getString(R.string.menu_more));
		MRTopBar topBar = getCustomTopBar();
		topBar.showLeftView(false);
		topBar.showRightView(false);
		if(MainHandler != null){
			MainHandler.initAsyncLoadHelp(new Runnable() {
				@Override
				public void run() {
					MoreOptionClickListener onClickListener = new MoreOptionClickListener();
					// findViewById returns null once the view is gone, so this runnable must run
					// while the inflated layout exists.
					findViewById(R.id.setting_tap).setOnClickListener(onClickListener);
					findViewById(R.id.molifriend_tap).setOnClickListener(onClickListener);
					findViewById(R.id.feedback_tap).setOnClickListener(onClickListener);
					findViewById(R.id.moreoption_weibo).setOnClickListener(onClickListener);
					findViewById(R.id.moreoption_onlinehelp).setOnClickListener(onClickListener);
					findViewById(R.id.moreoption_tellother).setOnClickListener(onClickListener);
					findViewById(R.id.moreoption_about).setOnClickListener(onClickListener);
					findViewById(R.id.moreoption_guide).setOnClickListener(onClickListener);
				}
			});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.moreoption_fragment, container, false);
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void functionButtonClick(int titleId){
		// Returns early once detached, because every branch needs the activity for intents or
		// strings.
		if (getActivity() == null) return;
		switch(titleId){
			case R.id.setting_tap:
			{
				Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
				startActivity(settingIntent);
				break;
			}
			// Both rows open the same activity, and the type extra tells them apart: 82 for this
			// row and 83 for the online-help row.
			case R.id.molifriend_tap : 
			case R.id.moreoption_onlinehelp:{
				Intent molifriendIntent = new Intent(getActivity(), MoliFriendActivity.class);
				molifriendIntent.putExtra("type", titleId == R.id.molifriend_tap ? 82 : 83);
				startActivity(molifriendIntent);
				break;
			}			
			case R.id.feedback_tap:
			{
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.email_address) });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
				// Stays empty if the package lookup fails, so the email body ends with the
				// app-version label and no version.
				String version = "";
            	try {
            		version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
				// The body joins the device model, the OS release and the app version, each after
				// its own label string.
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,getString(R.string.setting_feedback_modle)+Build.MODEL + 
						getString(R.string.setting_feedback_androidversion)+Build.VERSION.RELEASE + getString(R.string.setting_feedback_appversion) +
						version);
				// Any failure to launch the chooser is ignored, so the tap then does nothing.
				try {
					startActivity(Intent.createChooser(emailIntent, getString(R.string.email_dialog_title)));
				} catch (Exception e) {
				}
				break;
			}
			case R.id.moreoption_weibo:
			{
				Intent weiboIntent = new Intent(getActivity(), WeiboListActivity.class);
				startActivity(weiboIntent);
				break;
			}
			case R.id.moreoption_tellother:
			{
				Date today = new Date();					
				// getYear counts from 1900 and getMonth from zero, so this packs year, month and
				// day into decimal digits, with the month times 100 plus the day in the last four.
				int todayDays = today.getYear() * 10000 + today.getMonth() * 100 + today.getDate();
				Uri uri = Uri.parse(getString(R.string.ratedialog_url));
				Intent tellotherintent = new Intent(Intent.ACTION_VIEW, uri);						
				// If no app can open the link, MRUtility handles the error; the two config keys
				// below are written in either case.
				try {
					startActivity(tellotherintent);
				} catch (ActivityNotFoundException e) {
					MRUtility.handleActivityNotFoundError(uri);
				}
				// Both rate keys get the same packed day value, and they are recorded whether or
				// not the link opened.
				Setting.setConfig("rate_rated", Integer.toString(todayDays));
				Setting.setConfig("rate_date", Integer.toString(todayDays));
				break;
			}
			case R.id.moreoption_guide: {
				Intent intent = new Intent(getActivity(), HelpActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.moreoption_about:
				Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
				// This branch starts the activity through the host activity, while the other
				// branches call the fragment's own startActivity.
				getActivity().startActivity(aboutIntent);
				break;
			default:
				break;
		}
	}
	class MoreOptionClickListener implements View.OnClickListener{		
		@Override
		public void onClick(View v) {
			// Dispatches by the tapped view's id; ids not listed in the switch reach the default
			// case and do nothing.
			functionButtonClick(v.getId());
		}		
	}

	/**
	 * No messages are handled here; the override only fills in the abstract method.
	 */
	@Override
	public void handleMessage(Message msg) {
		
	}
	
}
