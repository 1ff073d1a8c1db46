/*
 * Posts a form to the getNotices endpoint on a worker thread and turns the JSON reply into
 * NoticeMetadata objects plus the server's total count. doInBackground builds the request through
 * getEntity and parses the reply into a GetNoticesResponse. onPostExecute then sends an OK
 * response to complete and any other status to error. Parsing depends on the BaseResponse
 * constructor having set mStatus and mJsonObject before initMember reads them.
 */
package com.torletro.yousnap.notice;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import com.torletro.yousnap.network.BaseResponse;
import com.torletro.yousnap.network.IAsyncTaskResultCallback;
import com.torletro.yousnap.network.NetworkManager;
import com.torletro.yousnap.network.ResponseError;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches up to 1000 notices in one POST starting at index 0. Callbacks run on the UI thread from
 * onPostExecute, except the error of a failed request, which runs on the worker thread.
 */
public class GetNoticesTask extends AsyncTask<Void, Void, GetNoticesTask.GetNoticesResponse> {
	private String TAG = GetNoticesTask.class.getName();
	NetworkManager mManager = NetworkManager.getInstance();
	Callback mCallback;

	
	
	GetNoticesTask(Callback callback) {
		super();

		mCallback = callback;
	}
	


	private HttpEntity getEntity(int sindex, int count) throws URISyntaxException, IOException{
		AndroidHttpClient client = mManager.getClient();
		String lang = Locale.getDefault().toString();
		HttpPost request = new HttpPost();

		request.setURI(new URI(NetworkManager.getUriGetNoticeIdsV2()));
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();

		nvps.add(new BasicNameValuePair("lang", lang));


		NetworkManager.addPlatformProductVersionAndType(nvps);

		// Date(0) is the epoch, formatted in the default time zone, so sdate is "1970/01/01" east
		// of UTC and "1969/12/31" west of it; Locale.US keeps the digits ASCII.
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy/MM/dd", java.util.Locale.US);
		java.util.Date date=new java.util.Date(0);
		String stime=sdf.format(date);
		nvps.add(new BasicNameValuePair("sdate", stime));
		nvps.add(new BasicNameValuePair("sindex", String.valueOf(sindex)));
		nvps.add(new BasicNameValuePair("count", String.valueOf(count)));
		

		Log.i(TAG, "uri: " + NetworkManager.getUriGetNoticeIdsV2());
		request.setEntity(new UrlEncodedFormEntity(nvps));

		// Only the body is returned; the HTTP status code is not inspected here.
		return client.execute(request).getEntity();

	}


	public class GetNoticesResponse extends BaseResponse{
		private final String TAG = GetNoticesResponse.class.getSimpleName();
		/**
		 * Null for a non-OK status; otherwise one entry per array element, with null where an
		 * element failed to parse, so positions match the server's array.
		 */
		Collection <NoticeMetadata> mNotices;
		/**
		 * Set to -1 for a non-OK status.
		 */
		private long mTotalCount;

		public GetNoticesResponse(HttpEntity response) throws ParseException, IOException, JSONException {
			super(response);
			initMember(response, null, 0);
		}


		/**
		 * Leaves mNotices null and mTotalCount 0.
		 */
		public GetNoticesResponse() {
			super();
		}


		public Collection <NoticeMetadata> getNotices() {
			return mNotices;
		}

		private void initMember(HttpEntity response,  Collection <NoticeMetadata> initialObjs, int totalCount)
				 throws ParseException,
				IOException, JSONException {

			if (mStatus != BaseResponse.ResponseStatus.OK) {
				mNotices = null;
				mTotalCount = -1;
				return;
			}

			JSONObject json = mJsonObject;
			// A missing "notices" array throws JSONException out of the constructor, which
			// doInBackground catches and reports as an error.
			JSONArray array = json.getJSONArray("notices");
			// Example: 3 initial notices and 5 in the array give capacity 8 and a list of the 3
			// followed by the 5.
			mNotices = new ArrayList <NoticeMetadata>(array.length() + totalCount);
			// The constructor passes the list's size, so a null or empty initial list skips
			// addAll.
			if (totalCount != 0) {
				mNotices.addAll(initialObjs);
			}
			for (int i = 0; i < array.length(); i++) {
				try{
					JSONObject item = (JSONObject) array.get(i);
					NoticeMetadata meta = new NoticeMetadata(item);
					mNotices.add(meta);
				}
				catch(Exception e){
					mNotices.add(null);
				}
			}
			// Read after the loop; if it is missing, the constructor throws even though the
			// notices were already parsed.
			mTotalCount= json.getInt("totalCount");
		}


		public GetNoticesResponse(HttpEntity response, Collection <NoticeMetadata> initialObjs)
				throws ParseException, IOException, JSONException {
			super(response);
			initMember(response, initialObjs,(initialObjs != null ? initialObjs.size(): 0));
		}


		public long getTotalCount() {
			return mTotalCount;
		}

	}
	public interface Callback extends IAsyncTaskResultCallback<GetNoticesResponse, ResponseError, Void>{}

	@Override
	protected GetNoticesResponse doInBackground(Void... arg0) {
		GetNoticesResponse response = null;
		// An empty initial list, so the result holds only the notices from this one request.
		ArrayList <NoticeMetadata> initialObjs = new ArrayList <NoticeMetadata>(0);
		int sindex=0;
		int count =1000;

		try {
			HttpEntity entity = null;
			entity = getEntity(sindex, count);
			response = new GetNoticesResponse(entity, initialObjs);
		} catch (Exception e) {
			Log.e(TAG, "", e);
			mCallback.error(new ResponseError(null, e));
		}
		// Null after a caught failure, which makes onPostExecute do nothing.
		return response;
	}


	@Override
	protected void onPostExecute(GetNoticesResponse result) {
		super.onPostExecute(result);
		
		// A failed request was reported to the error callback in doInBackground.
		if (result != null)
		{
			BaseResponse.ResponseStatus status = result.getStatus();
			if (status != BaseResponse.ResponseStatus.OK) {
				Log.e(TAG,"call mCallback.error");
				mCallback.error(new ResponseError(status, null));
			} else {
				mCallback.complete(result);
			}			
		}
	}
}
