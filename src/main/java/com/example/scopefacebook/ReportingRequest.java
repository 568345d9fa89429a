/*
 * Runs Facebook SDK requests in the background and reports them to the shared
 * ServerService.reporter. A single request has its text recorded when it is built, and the byte
 * size of the responses' string form is logged once they return.
 */
package com.example.scopefacebook;

import android.util.Log;

import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.RequestBatch;
import com.facebook.Response;

import java.util.List;

public class ReportingRequest extends RequestAsyncTask{

	private String title;
	
	public ReportingRequest(Request request, String title) {
		super(request);
		// Only this single-request constructor records the request text; the batch constructor
		// records nothing.
		ServerService.reporter.setRequest(request.toString());
		this.title = title;
	}

	public ReportingRequest(RequestBatch requests , String title) {
		super(requests);
		this.title= title;
	}
	
	@Override
	protected List<Response> doInBackground(Void... voids) {
		return super.doInBackground(voids);
	}
	
	@Override
	public void onPostExecute(List<Response> result) {
		// A null result logs nothing; otherwise the size is the encoded length of the list's
		// toString, so a 120-character ASCII string logs 120.
		if(result!=null)
			ServerService.reporter.log(result.toString().getBytes().length, false);
		Log.d("reporting", "logged reporting in reporting request");
		super.onPostExecute(result);
	}

}
