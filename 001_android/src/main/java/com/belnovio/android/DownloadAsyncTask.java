package com.belnovio.android;

import android.content.Context;
import android.os.AsyncTask;

import com.belnovio.android.activity.SettingActivity.RecommendCallback;
import com.belnovio.android.model.SpecialtopicData;
import com.belnovio.android.net.util.HttpRequest;

import java.util.List;

/**
 * Fetches the recommendation list at the given url and hands it to the callback on the UI thread.
 */
public class DownloadAsyncTask extends AsyncTask<String, Void, List<SpecialtopicData>> {
	private final RecommendCallback _callback;

	public DownloadAsyncTask(Context context, RecommendCallback callback) {
		_callback = callback;
	}

	@Override
	protected List<SpecialtopicData> doInBackground(String... urls) {
		return SpecialtopicData.parseJson(HttpRequest.httpRequestString(urls[0]));
	}

	@Override
	protected void onPostExecute(List<SpecialtopicData> result) {
		_callback.run(result);
	}
}
