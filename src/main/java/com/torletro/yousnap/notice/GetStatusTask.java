/*
 * Asks the getStatus endpoint, on a worker thread, for the server's notice status: the highest
 * notice id and a last-modified value. getEntity posts the common fields plus the locale.
 * GetStatusResponse reads the "noticeStatus" object into a NoticeStatus. onPostExecute hands OK
 * results to complete and other statuses to error. A failure thrown during the request or parsing
 * goes to error from doInBackground, and the task then returns null.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetStatusTask extends AsyncTask <Void, Void, GetStatusTask.GetStatusResponse>{
    private static final String TAG = GetStatusTask.class.getSimpleName();
	
	private Callback mCallback;
	private NetworkManager mManager = NetworkManager.getInstance();
	
	
	public GetStatusTask(Callback callback){
		super();
		mCallback = callback;
	}

	private HttpEntity getEntity()throws URISyntaxException, IOException{
		AndroidHttpClient client = mManager.getClient();
		HttpPost request = new HttpPost();

		request.setURI(new URI(NetworkManager.getUriGetStatus()));
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		NetworkManager.addPlatformProductVersionAndType(nvps);
		String lang = Locale.getDefault().toString();
		nvps.add(new BasicNameValuePair("lang", lang));		

		request.setEntity(new UrlEncodedFormEntity(nvps));

		
		
		return client.execute(request).getEntity();

	}
	
	
	/**
	 * Both values come from getLong, which throws when a key is missing; GetStatusResponse catches
	 * that and stores null.
	 */
	public class NoticeStatus {

		private final long mMaxId;
		private final long mLastModified;

		NoticeStatus(JSONObject json) throws Exception {

			mMaxId = json.getLong("maxId");
			mLastModified=json.getLong("lastModified");
		}

		public long getLastModified() {
			return mLastModified;
		}

		long getMaxId() {
			return mMaxId;
		}
	}
	
	public class GetStatusResponse extends BaseResponse{
		private final String TAG = GetStatusResponse.class.getName();
		
		private NoticeStatus mNoticeStatus;

		GetStatusResponse(HttpEntity entity)throws ParseException,
				IOException, JSONException {
			super(entity);

			if (mStatus != BaseResponse.ResponseStatus.OK) {
				mNoticeStatus = null;
				return;
			}

			// A missing "noticeStatus" object throws JSONException, which is not caught here and
			// escapes to doInBackground's catch.
			JSONObject noticeStatusJson = mJsonObject.getJSONObject("noticeStatus");
			try {
				mNoticeStatus = new NoticeStatus(noticeStatusJson);
			} catch (Exception e) {
			
				Log.e(TAG, "Exception: ", e);
				mNoticeStatus = null;
			}
		}

		public NoticeStatus getNoticeStatus() {
			return mNoticeStatus;
		}

		/**
		 * Returns -1 for a non-OK status or an unparsable noticeStatus; NoticeActivity stores
		 * whatever this returns.
		 */
		public long getMaxnid() {
			return (mNoticeStatus != null ? mNoticeStatus.getMaxId() : -1);
		}
	}
	
	public interface Callback extends IAsyncTaskResultCallback<GetStatusResponse, ResponseError, Void>{}

	@Override
	protected GetStatusResponse doInBackground(Void... arg0) {
		GetStatusResponse response = null;
		long request = System.currentTimeMillis() / 1000;
		try {
			HttpEntity entity = getEntity();
			response = new GetStatusResponse(entity);
		} catch (Exception e) {
			
			Log.e(TAG, "" + e);
			// Runs on the worker thread, not the UI thread, unlike the calls made from
			// onPostExecute.
			mCallback.error(new ResponseError(null, e));
		}
		return response;
	}


	@Override
	protected void onPostExecute(GetStatusResponse result) {
		super.onPostExecute(result);
		if (result != null)
		{
			BaseResponse.ResponseStatus status = result.getStatus();
			if (status != BaseResponse.ResponseStatus.OK) {
			
				Log.e(TAG,"call mCallback.error");
				mCallback.error(new ResponseError(status, null));
			} else {
			
				Log.d(TAG,"call mCallback.complete()");
				mCallback.complete(result);
			}			
		}
	}

}
