/*
 * About screen. onCreate sets the layout and title and hides the top bar's right view. Once the
 * window is attached, a progress bar shows while a Runnable passed to
 * MainHandler.initAsyncLoadHelp builds the list. That Runnable takes the header view from
 * SingleAdapter and fills in the version line and the HTML about text with tappable links. It also
 * wires the header's links, the rating button and the back arrow. A single ViewClick instance type
 * dispatches all link taps by view id.
 */
package com.belnovio.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.adapter.SingleAdapter;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.view.widget.MRTopBar;

import java.util.Date;

public class AboutActivity extends MRBaseActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle(getString(R.string.setting_about_title));
		MRTopBar topBar = getCustomTopBar();
		topBar.showRightView(false);
	}
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		showProgressBar();
		// View lookups run inside this Runnable, so they happen after the content view is
		// attached.
		MainHandler.initAsyncLoadHelp(new Runnable(){
			public void run () {
				ListView listView = (ListView)findViewById(R.id.AboutList);
				SingleAdapter _adapter = new SingleAdapter(AboutActivity.this, R.layout.about_item);
				View header = _adapter.getView();
				listView.setSelected(false);
				listView.setAdapter(_adapter);
				// All header setup, including closeProgressBar, happens only when the adapter
				// returns a header.
				if(header != null){
					String appName=getPackageName();
					String version = getString(R.string.about_version);
					try{
						// If the package lookup throws NameNotFoundException, version stays as the
						// bare label; otherwise the label is followed by versionName.
						version=getString(R.string.about_version)+getPackageManager().getPackageInfo(appName,0).versionName;
					}catch(PackageManager.NameNotFoundException e){
					}
					TextView AboutVersion = (TextView)header.findViewById(R.id.AboutVersion);
					TextView AboutHtml = (TextView)header.findViewById(R.id.AboutHtml);
					TextView AboutOfficialNet = (TextView)header.findViewById(R.id.AboutOfficialNet);
					TextView AboutOfficialBlock = (TextView)header.findViewById(R.id.AboutOfficialBlock);
					LinearLayout AboutRecommendLayout = (LinearLayout)header.findViewById(R.id.AboutRecommendLayout);
					// The rating button is looked up on the activity, not inside the header.
					Button AboutRatingForMe=(Button)findViewById(R.id.AboutRatingForMe);
					AboutVersion.setText(version);
					AboutHtml.setText(Html.fromHtml(getString(R.string.setting_aboutreli_html)));
					// LinkMovementMethod is what makes links inside the HTML text respond to taps.
					AboutHtml.setMovementMethod(LinkMovementMethod.getInstance());
					AboutRecommendLayout.setOnClickListener(new ViewClick());
					AboutOfficialNet.setOnClickListener(new ViewClick());
					AboutOfficialBlock.setOnClickListener(new ViewClick());
					AboutRatingForMe.setOnClickListener(new ViewClick());
					getCustomTopBar().getLeftView().setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							AboutActivity.this.finish();
						}
						
					});
					closeProgressBar();
				}
			}
		});
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	class ViewClick implements View.OnClickListener {
		/**
		 * Each case opens an ACTION_VIEW intent. A missing handler is swallowed silently, except
		 * for rating, which delegates to MRUtility.handleActivityNotFoundError.
		 */
		public void onClick(View v) {
			Uri uri;
			Intent intent;
			switch (v.getId()) {
			case R.id.AboutRecommendLayout:
				Uri uri2 = Uri.parse("market://details?id=com.molivideo.android");
				Intent it = new Intent(Intent.ACTION_VIEW, uri2);
				// This case catches any Exception; the others catch only
				// ActivityNotFoundException.
				try {
					startActivity(it);
				} catch (Exception e) {

				}

				break;
			case R.id.AboutOfficialNet:
				uri=Uri.parse("http://www.belnovio.com/");
				intent=new Intent(Intent.ACTION_VIEW,uri);
				try {
					startActivity(intent);
				}catch(ActivityNotFoundException e) {
				}
				break;
			case R.id.AboutOfficialBlock:
				uri=Uri.parse("http://weibo.com/belnovio");
				intent=new Intent(Intent.ACTION_VIEW,uri);
				try {
					startActivity(intent);
				}catch(ActivityNotFoundException e) {
				}
				break;
			case R.id.AboutRatingForMe:
				Date date=new Date();
				// Packs the year offset from 1900 times 10000, plus the zero-based month times
				// 100, plus the day of month into one integer.
				int rateDate=date.getYear()*10000+date.getMonth()*100+date.getDate();
				uri=Uri.parse(getString(R.string.ratedialog_url));
				intent=new Intent(Intent.ACTION_VIEW,uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					MRUtility.handleActivityNotFoundError(uri);
				}
				// Both keys get the same value, and they are written even when no activity could
				// open the rating URL; the case then falls into default, which only breaks.
				Setting.setConfig("rate_rated", Integer.toString(rateDate));
				Setting.setConfig("rate_date", Integer.toString(rateDate));
			default:
				break;
			}
		}
	}
}
