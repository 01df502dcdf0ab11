/*
 * Builds the settings screen for playback, download, privacy and app options: it shows each stored
 * value as a row description and edits those values through numbered dialogs. onCreate registers
 * for two path-change notifications. onAttachedToWindow then loads the row layout and the option
 * string arrays asynchronously, and calls initialView to fill in descriptions and
 * AttachEventListener to wire taps, in that order. A row tap toggles a check image and writes
 * Setting at once, opens another activity, or calls showDialog with one of the DIALOG_ ids.
 * onCreateDialog builds that dialog (the interval dialog is rebuilt after each removeDialog), and
 * onPrepareDialog re-selects the stored value before each showing. Confirm buttons write Setting
 * and then rewrite the matching row description in contentView, so the screen mirrors the stored
 * values without reloading.
 */
package com.belnovio.android.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.DownloadAsyncTask;
import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.adapter.PlayListStyleAdapter;
import com.belnovio.android.adapter.SingleAdapter;
import com.belnovio.android.download.DownloadHelper;
import com.belnovio.android.model.Downloading;
import com.belnovio.android.model.FileItem;
import com.belnovio.android.model.PlayList;
import com.belnovio.android.model.SpecialtopicData;
import com.belnovio.android.net.share.SambaAuthorizeManager;
import com.belnovio.android.net.share.SambaManager;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.AccessTokenKeeper;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRRowView;
import com.belnovio.android.view.widget.MRTopBar;
import com.belnovio.android.view.widget.MyDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements MRObserver so ObserverManager can call notify when the capture path or the download
 * folder changes elsewhere.
 */
public class SettingActivity extends MRBaseActivity implements MRObserver {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no settings
	 * screen is alive; initVideoCapture reads its resources through it.
	 */
	private static SettingActivity _instance;
	public static SettingActivity getInstance() {
		return _instance;
	}

	/**
	 * Dialog ids handed to showDialog; each value picks one case in both onCreateDialog and
	 * onPrepareDialog, so the two switches must stay in step.
	 */
	final private int DIALOG_CLEARRECENT = 1;
	final private int DIALOG_RECENTCOUNT = 2;
	final private int DIALOG_INTERVAL = 3;
	final private int DIALOG_FONTSIZE = 4;
	final private int DIALOG_UPGRADEINTERVAL = 5;
	final private int DIALOG_THANKS = 6;
	final private int DIALOG_DECODE = 7;
	final private int DIALOG_PLAYLISTSTYLE = 8;
	final private int DIALOG_DOWNLOADSPACELIMIT = 9;
	final private int DIALOG_NOWIFI_MESSAGE = 10;
	final private int DIALOG_DOWNLOADCOUNT = 11;
	final private int DIALOG_CLREAPASSWORD = 12;
	final private int DIALOG_PLAYSTART = 13;
	final private int DIALOG_NOWIFI_SHOW_REMIND = 14;
	

	/**
	 * Option labels loaded from resources inside the async load in onAttachedToWindow; they stay
	 * null until then, which is why DIALOG_RECENTCOUNT, DIALOG_DECODE and DIALOG_PLAYSTART return
	 * no dialog when their array is missing.
	 */
	private String[] playRecent;
	private String[] playInterval;
	/**
	 * Parallel to playInterval: the same stored index picks a percentage from playInterval or a
	 * seconds value from this array, depending on FastByChoice.
	 */
	private String[] playInterval_seconds;
	private String[] playFontSizeItems;
	private String[] upgradeInterval;
	private String[] playDecode;
	private String[] downloadSpaceLimit;
	private String[] download_count;
	private String[] playStart;
	private String[] noWifiShow;

	
	/**
	 * Working selection index for each dialog. List clicks update it, onPrepareDialog resets it
	 * from the stored setting before each showing, and the OK handler commits it. The initial
	 * values only serve as the checked item when a dialog is first built.
	 */
	private int intFontSize = 0;
	private int intRecent = 1;
	private int intInterval = 1;
	private int intUpgradeInterval = 0;
	private int intDecode = 0;
	private int intPlayListStyle = 0;
	private int intDownload = 2;
	private int intDownloadSpace = 1;
	private int intPlayStartStyle = 0;
	
	/**
	 * Also loaded in initialView; 0 and 1 index the two labels in noWifiShow.
	 */
	private int nowifiShowIndex = 0;

	/**
	 * Settings row layout returned by SingleAdapter; null until the async load finishes. Each
	 * method that finds rows in it either checks for null first or is only reachable from
	 * listeners attached after that load.
	 */
	private View contentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so getInstance already returns this screen during
		// base-class setup.
		_instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		initTopBar();
		// Both notification names are dispatched in notify; removeObserver in onDestroy undoes
		// these registrations.
		ObserverManager.getInstance().addObserver(
				"notify_setcapturepath_end", this);
		ObserverManager.getInstance().addObserver("notify_downloadvideopath_changed",
				this);
	}
	
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
		// The progress bar covers the gap until the Runnable below has built the list;
		// closeProgressBar at its end hides it.
		showProgressBar();
		// The load Runnable goes through MainHandler.initAsyncLoadHelp; when MainHandler is null,
		// none of the rows are filled or wired.
		if(MainHandler != null)
			MainHandler.initAsyncLoadHelp(new Runnable() {
				public void run() {
					// SingleAdapter wraps the single R.layout.setting view; keeping that view in
					// contentView lets later lookups find rows without going through the ListView.
					SingleAdapter adapter = new SingleAdapter(SettingActivity.this, R.layout.setting);
					contentView = adapter.getView();
					ListView listView = (ListView)findViewById(R.id.SettingList);
					listView.setSelected(false);
					listView.setAdapter(adapter);
					
					// The arrays must be loaded before initialView, which indexes them, and before
					// AttachEventListener makes the dialogs reachable.
					Resources r = getResources();
					playFontSizeItems = r.getStringArray(R.array.setting_playfontsize_items);
					playRecent = r.getStringArray(R.array.setting_recent);
					playInterval = r.getStringArray(R.array.setting_interval);
					playInterval_seconds = r.getStringArray(R.array.setting_interval_seconds);
					playDecode = r.getStringArray(R.array.setting_fontdecode);
					upgradeInterval = r.getStringArray(R.array.setting_upgradeinterval);
					download_count = r.getStringArray(R.array.download_count);
					downloadSpaceLimit = r.getStringArray(R.array.download_space_count);
					playStart  = r.getStringArray(R.array.playstartstyle);
					// Two labels, matching the values 0 and 1 stored under nowifi_show_remind.
					noWifiShow = new String[]{r.getString(R.string.setting_download_nowifi_show_remind),r.getString(R.string.setting_download_nowifi_show_remind_no)};
					// initialView fills descriptions before AttachEventListener wires taps, so no
					// dialog can be opened before the screen has been filled.
					initialView();
					AttachEventListener();
					closeProgressBar();
				}
			});
	}

	/**
	 * Titles the screen, makes the bar's left view close the activity and hides the right view;
	 * the bar is left alone when getCustomTopBar returns null.
	 */
	private void initTopBar() {
		setTitle(getString(R.string.moreoption_setting_des));
		
		MRTopBar topBar = getCustomTopBar();
		if (topBar != null){
			topBar.getLeftView().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			topBar.showRightView(false);
		}
	}

	/**
	 * showDialog calls this once per id and then reuses the returned dialog, so per-showing state
	 * belongs in onPrepareDialog. Each single-choice dialog only records the tapped index in its
	 * field; nothing is saved until the positive button runs. When a case returns null, showDialog
	 * shows nothing and asks again on the next call.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case DIALOG_CLEARRECENT:// 清空播放记录
			dlg = new MyDialog(this)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.setting_clear_title)
					.setMessage(R.string.setting_clear_msg)
					.setPositiveButton(R.string.setting_clear,
							new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									
									// Both the stored recent list and Downloading's recent list
									// are cleared before the toast is shown.
									Setting.clearRecentVideo();
									Downloading.clearRecent(0);
									showMessage(
											getString(R.string.toast_clear),
											Gravity.BOTTOM);
								}
							})
					.setNegativeButton(R.string.setting_cancel,
							new View.OnClickListener() {

								@Override
								public void onClick(View view) {

								}
							}).create(null);
			break;
		case DIALOG_RECENTCOUNT:
			// Guards against the arrays not yet being loaded or being empty.
			if(playRecent == null || playRecent.length == 0)
				return dlg;
			// Position 1 is checked at build time; onPrepareDialog replaces it with the stored
			// count's position.
			dlg = new MyDialog(this)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.setting_recentcount_title)
					.setSingleChoiceItems(playRecent, 1,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									intRecent = which;
								}
							})
					.setPositiveButton(R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The recent count is stored as the item text, not its index;
							// onPrepareDialog maps it back with GetItemInt. If intRecent exceeds
							// the array, GetItemString falls back to the first item.
							String count = GetItemString(playRecent, intRecent);
							Setting.setConfig("config_play_recentcount",
									String.valueOf(count));
							MRRowView item = (MRRowView) contentView
									.findViewById(R.id.SettingRecentCount);
							item.setRowDesc(getString(R.string.setting_recentcount_desc) + count);
						}
					}).setNegativeButton(R.string.cancel, new View.OnClickListener() {
						@Override
						public void onClick(View view) {

						}
					}).create(null);
			break;
		case DIALOG_INTERVAL:
			// Read when the dialog is built, so the labels follow FastByChoice at that moment.
			// removeDialog in both buttons discards the dialog after an answer, so the next
			// showing rebuilds it in the current mode.
			final boolean intervalBypercent_checked = Setting.getConfigBoolean("FastByChoice", true);
			// Each label joins playInterval[i] with a percent sign, or playInterval_seconds[i]
			// with the minute label; indexing playInterval_seconds by i requires it to be at least
			// as long as playInterval.
			final String[] interval = new String[playInterval.length];
			for(int i = 0; i < playInterval.length; i++){
				if(intervalBypercent_checked){
					interval[i] = playInterval[i] +"%";
				}else{
					interval[i] = playInterval_seconds[i]+ getString(R.string.setting_playIntervalMinute);
				}
			}
		
			dlg = new MyDialog(this)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.setting_interval_title)
					.setSingleChoiceItems(interval,
							intInterval, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									intInterval = which;
								}
							})
					.setPositiveButton(R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Only the index is stored under config_play_interval; the same index
							// serves both label arrays.
							Setting.setConfig("config_play_interval", String.valueOf(intInterval));
								MRRowView item = (MRRowView) contentView
										.findViewById(R.id.SettingInterval);
								if(intervalBypercent_checked){
									item.setRowDesc(getString(R.string.setting_interval_desc) + interval[intInterval]);
								}else{
									item.setRowDesc(getString(R.string.setting_interval_desc) + interval[intInterval]);
								}
								removeDialog(DIALOG_INTERVAL);
						}
					})
					.setNegativeButton(R.string.cancel, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							removeDialog(DIALOG_INTERVAL);
						}
					}).create(null);
			break;
		case DIALOG_FONTSIZE:
			// Position 0 is only the build-time choice; onPrepareDialog checks the stored size's
			// position before each showing.
			dlg = new MyDialog(this).setIcon(R.drawable.dialog_info)
					.setTitle(R.string.setting_fontsize_title)
					.setSingleChoiceItems(playFontSizeItems, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							intFontSize = which;
						}
					})
					.setPositiveButton(R.string.setting_ok, new View.OnClickListener() {
						public void onClick(View v) {
							// Stores the font size value that Setting.getFontSizeByIndex maps the
							// index to, not the index itself; onPrepareDialog and initialView map
							// it back with getFontSizeIndex.
							Setting.setConfig("PlayerFontSize", String.valueOf(Setting.getFontSizeByIndex(intFontSize)));
							MRRowView row = (MRRowView) contentView.findViewById(R.id.layout_fontsize);
							row.setRowDesc(getString(R.string.setting_fontsize_desc) + playFontSizeItems[intFontSize]);
						}
					})
					.setNegativeButton(R.string.setting_cancel, new View.OnClickListener() {
						public void onClick(View v) {
						}
					}).create(null);
			break;
		case DIALOG_UPGRADEINTERVAL:
			dlg = new MyDialog(this)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.setting_upgradeinterval_title)
					.setSingleChoiceItems(upgradeInterval, 0, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							intUpgradeInterval = which;
						}
					})
					.setPositiveButton(R.string.setting_ok, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Goes through Setting's own index setter; onPrepareDialog falls back
							// to 0 for a stored index past the end of the array.
							Setting.setUpgradeIntervalIndex(intUpgradeInterval);
							MRRowView upgradeIntervalDesc = (MRRowView)contentView.findViewById(R.id.layout_upgradeinterval);
							upgradeIntervalDesc.setRowDesc(getString(R.string.setting_upgradeinterval_desc) + upgradeInterval[intUpgradeInterval]);
						}
					})
					.setNegativeButton(R.string.setting_cancel, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).create(null);
			break;
		case DIALOG_THANKS:
			dlg = new MyDialog(this)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.setting_thanks)
					.setMessage(R.string.setting_thanks_message)
					.setNegativeButton(R.string.back,
							new View.OnClickListener() {

								@Override
								public void onClick(View view) {

								}
							}).create(null);
			break;
		case DIALOG_DECODE:
			if (playDecode == null)
				return dlg;
			dlg = new MyDialog(this)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.setting_decode_title)
					.setSingleChoiceItems(playDecode, 0, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							intDecode = which;
						}
					})
					.setPositiveButton(R.string.setting_ok, new View.OnClickListener(){

						@Override
						public void onClick(View view) {
							// The decode choice is kept as an index, and the description uses that
							// same index into playDecode.
							Setting.setPlayDecodeIndex(intDecode);
							MRRowView item = (MRRowView)contentView.findViewById(R.id.SettingDecode);
							item.setRowDesc(getString(R.string.setting_decode_desc) + playDecode[intDecode]);
						}
						
					})
					.setNegativeButton(R.string.setting_cancel, new View.OnClickListener(){

						@Override
						public void onClick(View view) {}
						
					})
					.create(null);
			break;
		case DIALOG_PLAYLISTSTYLE:
			// Labels come from PlayListStyleAdapter's title ids in their listed order. Position i
			// is turned into a style by PlayList.getStyle, and onPrepareDialog checks position
			// style.ordinal(), so that order must match the enum order.
			int[] titleIds = PlayListStyleAdapter.getTitleResIds();
			String[] titles = new String[titleIds.length];
			for (int i = 0; i < titleIds.length; i++) {
				titles[i] = getString(titleIds[i]);
			}
			dlg = new MyDialog(this)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.playliststyle_title)
					.setSingleChoiceItems(titles, 0,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									intPlayListStyle = which;
								}
							})
					.setPositiveButton(R.string.setting_ok,
							new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									PlayList.PlayListStyle style = PlayList.getStyle(intPlayListStyle);
									Setting.setPlayListStyle(style);
									
									MRRowView item = (MRRowView)contentView.findViewById(R.id.SettingPlayNext);
									// The description is rebuilt from the chosen style through
									// getTitleResId, not copied from the tapped label.
									item.setRowDesc(getString(R.string.playliststyle_desc) + getString(PlayListStyleAdapter.getTitleResId(style)));
								}
							})
					.setNegativeButton(R.string.setting_cancel,
							new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									
								}
							})
					.create(null);
			break;
		case DIALOG_DOWNLOADSPACELIMIT:
			dlg = new MyDialog(this).setTitle(
					R.string.setting_download_space_count)
					.setSingleChoiceItems(downloadSpaceLimit,
							intDownloadSpace, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									intDownloadSpace = which;

								}
							})
					.setPositiveButton(R.string.ok, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							MRRowView item = (MRRowView) contentView
									.findViewById(R.id.download_space_limit);
							item.setRowDesc(getString(R.string.setting_download_current_space)
									+ (GetItemString(downloadSpaceLimit,
											intDownloadSpace)));
							// LimitSpace holds the chosen index as text, with "1" as the default
							// when unset. The description shows the matching label, or the first
							// label if the index is beyond the array.
							Setting.setConfig("LimitSpace",String.valueOf(intDownloadSpace));
						}
					})
					.setNegativeButton(R.string.cancel, new View.OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					}).create(null);
			break;
		case DIALOG_NOWIFI_MESSAGE:
			// Confirmation for turning off the download network option. The button labeled
			// setting_ok is attached as the negative button and makes the change; the positive
			// button labeled setting_cancel only dismisses.
			dlg = new MyDialog(this)
					.setTitle(R.string.setting_nowifi_tixing)
					.setMessage(R.string.setting_nowifi_message)
					.setPositiveButton(R.string.setting_cancel,
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
								}
							})
					.setNegativeButton(R.string.setting_ok,
							new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									// Stores false, then asks DownloadHelper to pause the current
									// download and move to the next, the same pair of calls
									// setNetworkConfig makes when turning the option on. The row's
									// check image and description are then set to the off state.
									Setting.setConfig("NetworkConfig", String.valueOf(false));
									DownloadHelper.getInstance().pauseCurrent();
									DownloadHelper.getInstance().downloadNext();
									MRRowView item = (MRRowView)contentView.findViewById(R.id.downloadnetset);
									item.findViewById(R.id.RowCheckBox).setSelected(false);
									item.setRowDesc(R.string.setting_download_nowifi_desc_no);
								}
							}).create(null);
			break;

		case DIALOG_DOWNLOADCOUNT:
			dlg = new MyDialog(this).setTitle(R.string.setting_max_download_count)
					.setSingleChoiceItems(download_count, intDownload, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							intDownload = which;
						}
					})
						.setPositiveButton(R.string.ok, new View.OnClickListener() {			
							@Override
							public void onClick(View view) {
								// The download count is stored as a number parsed from the chosen
								// label, so each entry of download_count must parse as an integer.
								// DownloadHelper is told the new count right away as well.
								String count = GetItemString(download_count, intDownload);
								Setting.setDownloadCount(Integer.valueOf(count));
								MRRowView item  = (MRRowView)contentView.findViewById(R.id.max_download_count);
								item.setRowDesc(getString(R.string.setting_current_can_download) + count);
								DownloadHelper.getInstance().changeDownloadCount(Integer.valueOf(count));
							}		
						})
						.setNegativeButton(R.string.cancel, new View.OnClickListener(){
							@Override
							public void onClick(View view) {}
						})
						.create(null);
			break;
		case DIALOG_CLREAPASSWORD:
			dlg = new MyDialog(this)
			.setIcon(R.drawable.dialog_info)
			.setTitle(R.string.setting_privacy_clearpassword_title)
			.setMessage(R.string.clearpassword_dialog_msg)
			.setPositiveButton(R.string.setting_clear,
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Credentials are cleared before SambaManager is restarted through
							// Utility.runInBackground.
							SambaAuthorizeManager.getInstance().clear();
							Utility.runInBackground(new Runnable(){
								@Override
								public void run(){
									SambaManager.getInstance().reStart();
								}
							});
							showMessage(getString(R.string.toast_clear),
									Gravity.BOTTOM);
						}
					})
			.setNegativeButton(R.string.setting_cancel,
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {

						}
					}).create(null);
			break;
		case DIALOG_PLAYSTART:
			if (playStart == null)
				return dlg;
			dlg = new MyDialog(this)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.setting_playstart_title)
					.setSingleChoiceItems(playStart, 0, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							intPlayStartStyle = which;
						}
					})
					.setPositiveButton(R.string.setting_ok, new View.OnClickListener(){

						@Override
						public void onClick(View view) {
							// Stored as an index under config_playstartstyle and read back with a
							// default of 0.
							Setting.setConfig("config_playstartstyle", String.valueOf(intPlayStartStyle));
							MRRowView item = (MRRowView)contentView.findViewById(R.id.SettingPlayStart);
							item.setRowDesc(getString(R.string.setting_playstart_desc) + playStart[intPlayStartStyle]);
						}
						
					})
					.setNegativeButton(R.string.setting_cancel, new View.OnClickListener(){

						@Override
						public void onClick(View view) {}
						
					})
					.create(null);
			break;
		case DIALOG_NOWIFI_SHOW_REMIND:
			dlg = new MyDialog(this).setIcon(R.drawable.dialog_info).setTitle(R.string.setting_download_nowifi_show_title)
					.setSingleChoiceItems(noWifiShow, nowifiShowIndex, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							nowifiShowIndex = which;
							
						}
						
					}).setPositiveButton(R.string.setting_ok, new View.OnClickListener(){
						@Override
						public void onClick(View view) {
							// Stores 0 or 1, and shows the chosen label alone as the row
							// description.
							Setting.setConfig("nowifi_show_remind", String.valueOf(nowifiShowIndex));
							MRRowView item = (MRRowView)contentView.findViewById(R.id.SettingNoWifiShow);
							item.setRowDesc(noWifiShow[nowifiShowIndex]);
						}
					}).setNegativeButton(R.string.setting_cancel, new View.OnClickListener(){

						@Override
						public void onClick(View view) {
							
						}
						
					}).create(null);
			break;
		}
		return dlg;

	}

	/**
	 * Runs before every showing of a managed dialog. It copies the stored value into the working
	 * index and checks that row of the dialog's DialogContentList, which discards unconfirmed taps
	 * from an earlier showing.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		ListView list;

		switch (id) {
		case DIALOG_RECENTCOUNT:
			// Maps the stored count text back to its position; a count not found in playRecent
			// selects position 0. Example: with items {"10","20","50"} and a stored 20, position 1
			// is checked.
			intRecent = GetItemInt(playRecent,
					String.valueOf(Setting.getRecentCount()));
			list = (ListView) dialog.findViewById(R.id.DialogContentList);
			list.setItemChecked(intRecent, true);
			break;
		case DIALOG_INTERVAL:
			intInterval = Setting.getPlayInterval();
			// Clamped to the last entry, so a stored index of 9 with five labels checks position
			// 4.
			if (intInterval >= playInterval.length)
				intInterval = playInterval.length - 1;

			list = (ListView) dialog.findViewById(R.id.DialogContentList);
			list.setItemChecked(intInterval, true);
			break;
		case DIALOG_FONTSIZE:
			intFontSize = Setting.getFontSizeIndex(Setting.getPlayFontSize());
			list = (ListView) dialog.findViewById(R.id.DialogContentList);
			list.setItemChecked(intFontSize, true);
			break;
		case DIALOG_UPGRADEINTERVAL:
			intUpgradeInterval = Setting.getUpgradeIntervalIndex();
			// Unlike the interval, an out-of-range index here falls back to the first entry rather
			// than the last.
			if (intUpgradeInterval >= upgradeInterval.length)
				intUpgradeInterval = 0;
			list = (ListView) dialog.findViewById(R.id.DialogContentList);
			list.setItemChecked(intUpgradeInterval, true);
			break;
		case DIALOG_DECODE:
			intDecode = Setting.getPlayDecodeIndex();
			if (intDecode >= playDecode.length)
				intDecode = 0;
			list = (ListView) dialog.findViewById(R.id.DialogContentList);
			list.setItemChecked(intDecode, true);
			break;
		case DIALOG_PLAYLISTSTYLE:
			PlayList.PlayListStyle style = Setting.getPlayListStyle();
			intPlayListStyle = style.ordinal();
			list = (ListView) dialog.findViewById(R.id.DialogContentList);
			list.setItemChecked(intPlayListStyle, true);
			break;
		case DIALOG_DOWNLOADCOUNT:

			list = (ListView) dialog.findViewById(R.id.DialogContentList);
			// Same text-to-position mapping as the recent count, so a stored count missing from
			// download_count checks position 0.
			intDownload = GetItemInt(download_count,
					String.valueOf(Setting.getDownloadCount()));
			list.setItemChecked(intDownload, true);
			break;
		case DIALOG_DOWNLOADSPACELIMIT:
			list = (ListView) dialog.findViewById(R.id.DialogContentList);
			// Read raw from LimitSpace with default "1" and turned into a number by
			// Utility.parseInt.
			intDownloadSpace = Utility.parseInt(Setting.getConfig("LimitSpace",String.valueOf(1)));
			list.setItemChecked(intDownloadSpace, true);
			break;
		case DIALOG_PLAYSTART:
			intPlayStartStyle = Setting.getConfigInt("config_playstartstyle", 0);
			if(intPlayStartStyle >= playStart.length)
				intPlayStartStyle = 0;
			list = (ListView) dialog.findViewById(R.id.DialogContentList);
			list.setItemChecked(intPlayStartStyle, true);
			break;
		case DIALOG_NOWIFI_SHOW_REMIND:
			nowifiShowIndex = Setting.getConfigInt("nowifi_show_remind", 0);
			list = (ListView) dialog.findViewById(R.id.DialogContentList);
			list.setItemChecked(nowifiShowIndex, true);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the static instance and detaches from ObserverManager, so notify is no longer
		// delivered to a destroyed screen.
		super.onDestroy();
		closeProgressBar();
		_instance = null;
		ObserverManager.getInstance().removeObserver(this);
	}
	
	/**
	 * Writes each row's current description or check state from Setting, then starts loading the
	 * app recommendation section. It returns without effect before the async load has set
	 * contentView, and the arrays it indexes must already be loaded.
	 */
	public void initialView(){
		if(contentView == null)
			return;
		final View view = contentView;

		// 播放选项
		MRRowView recentcount_text = (MRRowView) contentView
				.findViewById(R.id.SettingRecentCount);
		recentcount_text.setRowDesc(getString(R.string.setting_recentcount_desc)
				+ String.valueOf(Setting.getRecentCount()));
		
		MRRowView cleaLayout = (MRRowView) contentView
				.findViewById(R.id.SettingExitClearRecent);
		ImageView clear_box = (ImageView) cleaLayout
				.findViewById(R.id.RowCheckBox);
		// The check image selection mirrors ExitClearRecent; clearRecentImageClick keeps the
		// description in step when the box is toggled.
		boolean clear_checked = Setting.getConfigBoolean("ExitClearRecent");
		clear_box.setSelected(clear_checked);
		if(clear_checked){
			cleaLayout.setRowDesc(R.string.setting_exit_clear_recent_select);
		}else{
			cleaLayout.setRowDesc(R.string.setting_exit_clear_recent);
		}
		
		MRRowView playNextLayout = (MRRowView) contentView
				.findViewById(R.id.SettingPlayNext);
		PlayList.PlayListStyle style = Setting.getPlayListStyle();
		playNextLayout.setRowDesc(getString(R.string.playliststyle_desc)
				+ getString(PlayListStyleAdapter.getTitleResId(style)));
		
		MRRowView playInBackground = (MRRowView) contentView
				.findViewById(R.id.SettingPlayInBackground);
		ImageView playInBackgroundBox = (ImageView) playInBackground
				.findViewById(R.id.RowCheckBox);
		// Checked only for the All style; any other style shows as unchecked, and a toggle writes
		// either All or Forbidden.
		playInBackgroundBox.setSelected(Setting.getPlayInBackgroundStyle() == PlayList.PlayInBackgroundStyle.All);
		
		MRRowView IntervalByPercentLayout = (MRRowView) contentView
				.findViewById(R.id.SettingIntervalByPercent);
		ImageView intervalBypercent_box = (ImageView) IntervalByPercentLayout
				.findViewById(R.id.RowCheckBox);
		boolean intervalBypercent_checked = Setting.getConfigBoolean("FastByChoice", true);
		intervalBypercent_box.setSelected(intervalBypercent_checked);
		if(intervalBypercent_checked){
			IntervalByPercentLayout.setRowDesc(R.string.setting_intervalpercent_title);
		}else{
			IntervalByPercentLayout.setRowDesc(R.string.setting_intervalsecond_desc);
		}

		MRRowView settingIntervalLayout = (MRRowView) contentView
				.findViewById(R.id.SettingInterval);
		// One stored index, clamped separately against each label array, since the two arrays may
		// differ in length. Example: a stored 6 with playInterval of length 5 and
		// playInterval_seconds of length 7 gives indices 4 and 6.
		int index_playInterval = Setting.getPlayInterval();
		int index_playInterval_seconds = index_playInterval;
		if(playInterval.length <= index_playInterval){
			index_playInterval = playInterval.length - 1;
		}
		if(playInterval_seconds.length <= index_playInterval_seconds){
			index_playInterval_seconds = playInterval_seconds.length - 1;
		}
		if(intervalBypercent_checked){
			settingIntervalLayout.setRowDesc(getString(R.string.setting_interval_desc)
					+ playInterval[index_playInterval] + "%"); 
		}else{
			settingIntervalLayout.setRowDesc(getString(R.string.setting_interval_desc)
					+ playInterval_seconds[index_playInterval_seconds] + getString(R.string.setting_playIntervalMinute)); 
		}
		

		MRRowView fontsize = (MRRowView) contentView.findViewById(R.id.layout_fontsize);
		fontsize.setRowDesc(getString(R.string.setting_fontsize_desc) + playFontSizeItems[Setting.getFontSizeIndex(Setting.getPlayFontSize())]);
		
		MRRowView  settingDecodeLayout = (MRRowView) contentView
				.findViewById(R.id.SettingDecode);
		int index = Setting.getPlayDecodeIndex();
		settingDecodeLayout.setRowDesc(getString(R.string.setting_decode_desc)
				+ GetItemString(playDecode, index));

		MRRowView  settingPlayStartLayout = (MRRowView) contentView
				.findViewById(R.id.SettingPlayStart);
		int playStartStyle = Setting.getConfigInt("config_playstartstyle", 0);
		settingPlayStartLayout.setRowDesc(getString(R.string.setting_playstart_desc)
				+ playStart[playStartStyle]);
		
		initVideoCapture();
		initDownloadingFolder();

		// 下载选项
		MRRowView downloadspaceLayout = (MRRowView) view
				.findViewById(R.id.download_space_limit);
		int limitType = Utility.parseInt(Setting.getConfig("LimitSpace",String.valueOf(1)));
		downloadspaceLayout.setRowDesc(getString(R.string.setting_download_current_space)
				+ GetItemString(downloadSpaceLimit, limitType));
		MRRowView downloadNetSetting = (MRRowView) view
				.findViewById(R.id.downloadnetset);
		// NetworkConfig defaults to "true". An empty stored value leaves the option unchecked, and
		// any text other than true (ignoring case) parses as false.
		String nowifi_value = Setting.getConfig("NetworkConfig", String.valueOf(true));
		boolean nowifi_Checked = false;
		if(nowifi_value.length()>0){
			nowifi_Checked = Boolean.parseBoolean(nowifi_value);
		}
		downloadNetSetting.findViewById(R.id.RowCheckBox).setSelected(
				nowifi_Checked);
		if (nowifi_Checked) {
			downloadNetSetting
					.setRowDesc(R.string.setting_download_nowifi_desc);
		} else {
			downloadNetSetting
					.setRowDesc(R.string.setting_download_nowifi_desc_no);
		}
		
		MRRowView settingNoWifiShow = (MRRowView) view.findViewById(R.id.SettingNoWifiShow);
		// Also seeds nowifiShowIndex, so the dialog holds a current value before it is first
		// prepared.
		nowifiShowIndex = Setting.getConfigInt("nowifi_show_remind", 0);
		settingNoWifiShow.setRowDesc(noWifiShow[nowifiShowIndex]);

		MRRowView item = (MRRowView) view.findViewById(R.id.max_download_count);
		item.setRowDesc(getString(R.string.setting_current_can_download)
				+ String.valueOf(Setting.getDownloadCount()));

		MRRowView upgradeintervalLayout = (MRRowView)contentView.findViewById(R.id.layout_upgradeinterval);
		upgradeintervalLayout.setRowDesc(getString(R.string.setting_upgradeinterval_desc) + GetItemString(upgradeInterval, Setting.getUpgradeIntervalIndex()));
		
		// 应用推荐
		LinearLayout llApp = (LinearLayout) view.findViewById(R.id.layout_specialtopic);
		// Hidden until setRecommendMsg fills it; that method is the only place the section is made
		// visible.
		llApp.setVisibility(View.GONE);
		// "2" is the key setRecommendMsg writes for the third slot, so when AccessTokenKeeper
		// reports it present, the stored entries are shown without a network request. Each
		// setRecommendMsg(null) call fills all three slots from storage, so the three calls
		// produce the same result.
		if(AccessTokenKeeper.judgePathExist(this, "2")){
			for(int i = 0; i < 3; i++){
				setRecommendMsg(null);
			}
		}else{
			if(Utility.checkRealNetwork()){
				// Fetches the recommendation list; RecommendCallback passes the result to
				// setRecommendMsg, which shows and stores it. Without a network the section stays
				// hidden.
				DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(this, new RecommendCallback());
				downloadAsyncTask.execute(new String[] { "https://api.player.example/json/android/recommend_mp.json" });
			}else{
				llApp.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Its run forwards whatever list it gets to setRecommendMsg, where a non-null list is shown
	 * and written to storage.
	 */
	public class RecommendCallback {
		public void run(final List<SpecialtopicData> listData) {
			setRecommendMsg(listData);
		}
	}

	/**
	 * Rebuilds the capture path description, both at setup and from notify. Paths that MRUtility
	 * flags are converted for display. An empty path shows the not-set label, while a null path is
	 * concatenated as the text null. Resources come through getInstance, so this must run while
	 * the screen is alive.
	 */
	private void initVideoCapture() {
		if (contentView != null) {
			MRRowView videoCaptureLayout = (MRRowView) contentView
					.findViewById(R.id.layout_videoCapture);
			String path = Setting.getVideoCapturePath();
			if (MRUtility.needCovertPath(path)) {
				path = MRUtility.getCovertPath(path);
			}
			if (path != null && path.equals("")) {
				path = SettingActivity
						.getInstance()
						.getResources()
						.getString(R.string.setting_videoCapture_nosetting);
			}
			videoCaptureLayout.setRowDesc(SettingActivity.getInstance()
					.getResources()
					.getString(R.string.setting_videoCapture_desc) + path);
		}
	}

	/**
	 * Same display steps as initVideoCapture, for the download folder and without the empty-path
	 * label; it runs from initialView and on notify_downloadvideopath_changed.
	 */
	private void initDownloadingFolder() {
		if (contentView != null) {
			MRRowView downloadingfolderLayout = (MRRowView) contentView
					.findViewById(R.id.setting_downloadpath);
			String path = Setting.getDownloadingFolder();
			if (MRUtility.needCovertPath(path)) {
				path = MRUtility.getCovertPath(path);
			}
			downloadingfolderLayout
					.setRowDesc(getString(R.string.setting_downloadingfolder_des)
							+ path);
		}
	}

	/**
	 * Wires each row to its handler once contentView exists. Rows with a check image give the row
	 * and the image the same listener, so a tap on either flips the image first and then saves
	 * from its new state.
	 */
	private void AttachEventListener() {
		if(contentView == null)
			return;
		View view = contentView;
		
		view.findViewById(R.id.Search_video)
			.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Without a usable SD card only a message is shown. Otherwise a worker thread
					// scans external storage with FileItem.getVideoFiles, collects the non-null
					// file paths into a Bundle under paths, and opens FolderListActivity with that
					// Bundle as video_paths.
					if(Setting.isSDCardOK()){
						AnalyticsHelper.onEvent(SettingActivity.this, "Others", "AutoSearchVideo");
						showProgressBar();
						Thread thread = new Thread(new Runnable(){
							@Override
							public void run() {
								ArrayList<String> paths = new ArrayList<String>();
								ArrayList<FileItem> videoFiles = FileItem.getVideoFiles(Environment
										.getExternalStorageDirectory().getAbsolutePath(), 0, true);
								for (FileItem video : videoFiles) {
									if (video != null)
										paths.add(video.FilePath);
								}
								Bundle data = new Bundle();
								data.putStringArrayList("paths", paths);
								
								Intent featureIntent = new Intent(SettingActivity.this, FolderListActivity.class);
								featureIntent.putExtra("video_paths", data);
								startActivity(featureIntent);
								closeProgressBar();
							}
						});
						thread.start();
					}else{
						showMessage(getString(R.string.nosd_msg), Gravity.CENTER);
					}
				}
			});

		view.findViewById(R.id.SettingClearSambaPassword).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(DIALOG_CLREAPASSWORD);
					}
				});
		view.findViewById(R.id.SettingClearRecent).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialog(DIALOG_CLEARRECENT);
					}
				});
		
		final MRRowView layout_exit_clear = (MRRowView) view.findViewById(R.id.SettingExitClearRecent);
		final ImageView clear_auto = (ImageView) layout_exit_clear.findViewById(R.id.RowCheckBox);
		View.OnClickListener layout_exit_clearClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clear_auto.setSelected(!clear_auto.isSelected());
				clearRecentImageClick(layout_exit_clear, clear_auto.isSelected());
			}
		};
		layout_exit_clear.setOnClickListener(layout_exit_clearClickListener);
		clear_auto.setOnClickListener(layout_exit_clearClickListener);
				
		final MRRowView layout_auto = (MRRowView) view.findViewById(R.id.SettingPlayNext);
		View.OnClickListener layout_autoClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_PLAYLISTSTYLE);
			}
		};
		layout_auto.setOnClickListener(layout_autoClickListener);

		final MRRowView layout_playInBackground = (MRRowView) view.findViewById(R.id.SettingPlayInBackground);
		final ImageView box_playInBackground = (ImageView) layout_playInBackground.findViewById(R.id.RowCheckBox);
		View.OnClickListener layout_playInBackgroundClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				box_playInBackground.setSelected(!box_playInBackground.isSelected());
				Setting.setPlayInBackgroundStyle(box_playInBackground.isSelected() ? PlayList.PlayInBackgroundStyle.All : PlayList.PlayInBackgroundStyle.Forbidden);
			}
		};
		layout_playInBackground.setOnClickListener(layout_playInBackgroundClickListener);
		box_playInBackground.setOnClickListener(layout_playInBackgroundClickListener);
		
		final MRRowView layout_intervalChoice = (MRRowView) view.findViewById(R.id.SettingIntervalByPercent);
		final ImageView box_intervalByChoice = (ImageView) layout_intervalChoice.findViewById(R.id.RowCheckBox);
		View.OnClickListener layout_intervalChoiceClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				box_intervalByChoice.setSelected(!box_intervalByChoice.isSelected());
				intervalByChoiceImageClick(layout_intervalChoice, box_intervalByChoice.isSelected());
			}
		};
		layout_intervalChoice.setOnClickListener(layout_intervalChoiceClickListener);
		box_intervalByChoice.setOnClickListener(layout_intervalChoiceClickListener);

		view.findViewById(R.id.SettingRecentCount).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(DIALOG_RECENTCOUNT);
					}
				});
		view.findViewById(R.id.SettingInterval).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(DIALOG_INTERVAL);
					}
				});
		MRRowView layout_videocapture = (MRRowView) view
				.findViewById(R.id.layout_videoCapture);
		layout_videocapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,
						FileExplorerActivity.class);
				startActivity(intent);
			}
		});
		
		view.findViewById(R.id.SettingDecode).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DECODE);	
				}
		});
		
		view.findViewById(R.id.SettingPlayStart).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_PLAYSTART);	
				}
		});
		
		MRRowView layout_fontsize = (MRRowView) view.findViewById(R.id.layout_fontsize);
		layout_fontsize.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_FONTSIZE);	
			}
		});
		
		view.findViewById(R.id.download_space_limit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(DIALOG_DOWNLOADSPACELIMIT);

					}
				});
		MRRowView layout_nowifi = (MRRowView) view
				.findViewById(R.id.downloadnetset);
		final ImageView nowifi_box = (ImageView) layout_nowifi
				.findViewById(R.id.RowCheckBox);

		// Only the row gets this listener. It passes the current check state, so an unchecked box
		// is turned on at once, while a checked one asks for confirmation first.
		View.OnClickListener nowifilClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNetworkConfig(nowifi_box.isSelected());
			}
		};
		layout_nowifi.setOnClickListener(nowifilClickListener);
		
		view.findViewById(R.id.SettingNoWifiShow).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_NOWIFI_SHOW_REMIND);
			}
		});
		
		view.findViewById(R.id.max_download_count).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(DIALOG_DOWNLOADCOUNT);
					}
				});
		view.findViewById(R.id.setting_downloadpath).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Opens FileExplorerActivity in DownloadPath mode, passed as the enum
						// ordinal; the capture row above opens it with no type extra.
						Intent intent = new Intent(SettingActivity.this,
								FileExplorerActivity.class);
						intent.putExtra("fileExploerType",
								FileExplorerActivity.FileExplorerType.DownloadPath.ordinal());
						startActivity(intent);

					}
				});
		
		view.findViewById(R.id.layout_thanks).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(DIALOG_THANKS);
					}
				});

		view.findViewById(R.id.layout_feedback).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Builds a send intent addressed to the feedback address, with a body of
						// device model, Android release and app versionName. If the package lookup
						// fails, the version stays empty. A chooser lets the user pick the sending
						// app.
						Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { getString(R.string.email_address) });
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								getString(R.string.email_subject));
						String version = "";
						try {
							PackageInfo packageInfo = getPackageManager()
									.getPackageInfo(getPackageName(), 0);
							version = packageInfo.versionName;
						} catch (PackageManager.NameNotFoundException e) {
						}
						emailIntent.putExtra(
								android.content.Intent.EXTRA_TEXT,
								getString(R.string.setting_feedback_modle)
										+ android.os.Build.MODEL
										+ getString(R.string.setting_feedback_androidversion)
										+ android.os.Build.VERSION.RELEASE
										+ getString(R.string.setting_feedback_appversion)
										+ version);

						startActivity(Intent.createChooser(emailIntent,
								getString(R.string.email_dialog_title)));
					}
				});

		view.findViewById(R.id.layout_upgradeinterval).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_UPGRADEINTERVAL);
			}	
		});
		
	}
	
	/**
	 * Only defers to the base class; no row is rebuilt on a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}

	// 获取相应的list的值 ,
	private String GetItemString(String[] items, int i) {
		// A null array gives the empty string, and an index past the end falls back to the first
		// item: for {"a","b","c"}, index 5 gives "a". Only the upper bound is checked.
		if (items == null)
			return "";
		if (i > items.length - 1)
			return items[0];
		else
			return items[i];

	}

	/**
	 * Returns the first position whose text equals str, or 0 when items is null or nothing
	 * matches. With {"1","2","3"}, "2" returns 1 and "4" returns 0.
	 */
	private int GetItemInt(String[] items, String str) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].equals(str)) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Fills up to three recommendation slots. A null list reads each slot's name, url and image
	 * from AccessTokenKeeper under keys 0 to 2. A given list is shown in order and written back
	 * under the same keys, which initialView reads when key 2 exists. A shorter list stops early
	 * and leaves the remaining slots as they were. The section is made visible at the end either
	 * way.
	 */
	private void setRecommendMsg(final List<SpecialtopicData> listData){
		if(contentView == null){
			return;
		}

		List<ImageView> listImageView = new ArrayList<ImageView>();
		List<TextView> listTextView = new ArrayList<TextView>();
		listImageView.add((ImageView)contentView.findViewById(R.id.imageview_appimg_first));
		listImageView.add((ImageView)contentView.findViewById(R.id.imageview_appimg_second));
		listImageView.add((ImageView)contentView.findViewById(R.id.imageview_appimg_third));
		listTextView.add((TextView)contentView.findViewById(R.id.textview_appname_first));
		listTextView.add((TextView)contentView.findViewById(R.id.textview_appname_second));
		listTextView.add((TextView)contentView.findViewById(R.id.textview_appname_third));
		
		List<LinearLayout> listLinearLayout = new ArrayList<LinearLayout>();
		listLinearLayout.add((LinearLayout)contentView.findViewById(R.id.linearlayout_app_first));
		listLinearLayout.add((LinearLayout)contentView.findViewById(R.id.linearlayout_app_second));
		listLinearLayout.add((LinearLayout)contentView.findViewById(R.id.linearlayout_app_third));
		for(int i = 0; i < listLinearLayout.size(); i++){
			String name;
			String url;
			Bitmap bitmap;
			if(listData == null){
				name = AccessTokenKeeper.readAccessToken(this, i + "", "name.txt");
				url = AccessTokenKeeper.readAccessToken(this, i + "", "url.txt");
				bitmap = AccessTokenKeeper.readImageAccessToken(this, i + "", "image.png");
			}else{
				if(i >= listData.size()){
					break;
				}
				bitmap = listData.get(i).getAppimg();
				name = listData.get(i).getAppname();
				url = listData.get(i).getAppurl();
				
				AccessTokenKeeper.writeAccessToken(this, name, i + "", "name.txt");
				AccessTokenKeeper.writeAccessToken(this, url, i + "", "url.txt");
				AccessTokenKeeper.writeImageAccessToken(this, bitmap, i + "", "image.png");
			}
			
			listImageView.get(i).setImageBitmap(bitmap);
			listTextView.get(i).setText(name);
			// Each slot opens its url with ACTION_VIEW; when no activity can handle it, the uri
			// goes to MRUtility.handleActivityNotFoundError.
			final Uri uri = Uri.parse(url);
			listLinearLayout.get(i).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						MRUtility.handleActivityNotFoundError(uri);
					}
				}
			});
		}
		LinearLayout llApp = (LinearLayout) contentView.findViewById(R.id.layout_specialtopic);
		llApp.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Persists the exit-clear flag and swaps the row description to match the new state.
	 */
	private void clearRecentImageClick(MRRowView row, boolean isChecked){
		Setting.setConfig("ExitClearRecent", String.valueOf(isChecked));
		if(isChecked){
			row.setRowDesc(R.string.setting_exit_clear_recent_select);
		}else{
			row.setRowDesc(R.string.setting_exit_clear_recent);
		}
	}
	
	/**
	 * Saves FastByChoice, then relabels both this row and the interval row. The stored index is
	 * clamped to whichever array is now shown, the same clamping initialView uses.
	 */
	private void intervalByChoiceImageClick(MRRowView row, boolean isChecked){
		if (contentView != null) {
			Setting.setConfig("FastByChoice", String.valueOf(isChecked));
			int index ;
			if(Setting.getPlayInterval() >= playInterval.length){
				index = playInterval.length - 1;
			}else{
				index = Setting.getPlayInterval();
			}
			int index_seconds;
			if(Setting.getPlayInterval() >= playInterval_seconds.length){
				index_seconds = playInterval_seconds.length - 1;
			}else{
				index_seconds = Setting.getPlayInterval();
			}
			MRRowView settingInterval = (MRRowView) contentView
					.findViewById(R.id.SettingInterval);
			if(isChecked){
				row.setRowDesc(R.string.setting_intervalpercent_title);
				settingInterval.setRowDesc(getString(R.string.setting_interval_desc) + playInterval[index] +"%");
			}else{
				row.setRowDesc(R.string.setting_intervalsecond_desc);
				settingInterval.setRowDesc(getString(R.string.setting_interval_desc) + playInterval_seconds[index_seconds] + getString(R.string.setting_playIntervalMinute));
			}
		}
	}
	
	/**
	 * isCheck is the state before the tap. Turning on happens immediately: the row is checked,
	 * NetworkConfig is set true, and DownloadHelper pauses the current download and moves to the
	 * next. Turning off goes through DIALOG_NOWIFI_MESSAGE, which makes the change only when
	 * confirmed.
	 */
	private void setNetworkConfig(boolean isCheck){
		if (!isCheck) {
			MRRowView layout_nowifi = (MRRowView) contentView
					.findViewById(R.id.downloadnetset);
			layout_nowifi.findViewById(R.id.RowCheckBox).setSelected(true);
			layout_nowifi.setRowDesc(getString(R.string.setting_download_nowifi_desc));
			Setting.setConfig("NetworkConfig", String.valueOf(true));
			DownloadHelper.getInstance().pauseCurrent();
			DownloadHelper.getInstance().downloadNext();
		} else {
			showDialog(DIALOG_NOWIFI_MESSAGE);
		}
	}

	/**
	 * Refreshes only the row named by the notification and ignores other names; both helpers do
	 * nothing before contentView is loaded.
	 */
	@Override
	public void notify(String name, Object sender, Object data) {
		if (name.equals("notify_setcapturepath_end")) {
			initVideoCapture();
		} else if (name.equals("notify_downloadvideopath_changed")) {
			initDownloadingFolder();
		}

	}
}
