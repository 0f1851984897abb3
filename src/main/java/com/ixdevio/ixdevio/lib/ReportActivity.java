/*
 * Lets the user report a user, a piece of content or a comment. Callers pick the kind through
 * ActivityLauncher with one of the public report constants. onCreate uses that kind to choose
 * which extra to read and which title to show, and throws on any other value. The header's accept
 * button hands the typed text to sendReport, which POSTs it to a review_requests path built for
 * that kind. The activity closes on success and shows a network error dialog on failure.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.views.HeaderBarView;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends ActivityBasedIxdevioActivity
{
	public static ActivityLauncher getLauncher()
	{
		return new ActivityLauncher();
	}

	/**
	 * Set once in onCreate from the report type extra; sendReport uses it to choose the path.
	 */
	private enum ReportType
	{
		userType,
		contentType,
		commentType
	}

	private static final String REPORT_TYPE_EXTRA = "report_type_extra";
	private static final String SCID_EXTRA = "scid_extra";
	private static final String COMMENT_SCID_EXTRA = "comment_scid_extra";
	private static final String USERNAME_EXTRA = "username_extra";

	public static final String USER_REPORT = "user_report";
	public static final String CONTENT_REPORT = "content_report";
	public static final String COMMENT_REPORT = "comment_report";

	private String scid = null;
	private String commentScid = null;
	private View checkButton;
	private String username;

	private EditText userInput;
	private ReportType reportType;

	public static class ActivityLauncher
	{
		/**
		 * All fields start empty, so every extra is in the intent even when only the one for the
		 * chosen kind is set.
		 */
		private String reportType = "";
		private String scid = "";
		private String userName = "";
		private String commentScid ="";

		private ActivityLauncher()
		{
		}

		/**
		 * Expects USER_REPORT, CONTENT_REPORT or COMMENT_REPORT; any other value makes onCreate
		 * throw.
		 */
		public ActivityLauncher setReportType(String reportStringExtra)
		{
			reportType = reportStringExtra;
			return this;
		}

		public ActivityLauncher setNodeScid(String nodeScid)
		{
			scid = nodeScid;
			return this;
		}

		public ActivityLauncher setUserName(String user)
		{
			userName = user;
			return this;
		}

		public ActivityLauncher setCommentScid(String commentScid)
		{
			this.commentScid = commentScid;
			return this;
		}

		public void launchForResult(Activity launchingActivity, int requestCode)
		{
			launchingActivity.startActivityForResult(getIntent(),requestCode);

		}

		public void launch(Activity launchingActivity)
		{
			launchingActivity.startActivity(getIntent());
		}

		public Intent getIntent()
		{
			Intent launchIntent = new Intent(BaseApplication.getContext(), ReportActivity.class);

			launchIntent.putExtra(REPORT_TYPE_EXTRA, this.reportType);
			launchIntent.putExtra(SCID_EXTRA, this.scid);
			launchIntent.putExtra(USERNAME_EXTRA, this.userName);
			launchIntent.putExtra(COMMENT_SCID_EXTRA, this.commentScid);

			return launchIntent;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		headerBarType = HeaderBarView.HeaderBarTypes.POD;

		super.onCreate(savedInstanceState);

		if(this.getIntent().getExtras()==null)
		{
			throw new IllegalAccessError("Use the launcher luke");
		}

		// An empty type, which is the launcher default, falls through to the exception below. A
		// missing extra makes type null, and the first equals call throws instead.
		String type = this.getIntent().getStringExtra(REPORT_TYPE_EXTRA);

		// Each branch reads only the identifier its kind needs, so the others stay null and
		// sendReport reads only the matching one.
		if(type.equals(USER_REPORT)) {
			reportType = ReportType.userType;
			username = this.getIntent().getStringExtra(USERNAME_EXTRA);
			this.setTitle(getString(R.string.report_user));
		}
		else if(type.equals(CONTENT_REPORT)) {
			reportType = ReportType.contentType;
			scid = this.getIntent().getStringExtra(SCID_EXTRA);
			this.setTitle(getString(R.string.report_content));
		}
		else if(type.equals(COMMENT_REPORT)) {
			reportType = ReportType.commentType;
			commentScid = this.getIntent().getStringExtra(COMMENT_SCID_EXTRA);
			this.setTitle(getString(R.string.report_comment));
		}
		else {
			throw new IllegalArgumentException("must specify type of item being reported ex: userType, contentType, commentType");
		}
		setContentView(R.layout.activity_report);

		getHeaderBar().addViewToLeft(HeaderBarView.makeCancelButton(this));

		checkButton = HeaderBarView.makeAcceptButton(this);
		checkButton.setOnClickListener((new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity finishes when the server has the report; on a failure it stays, so
				// the error can show and the text can be sent again.
				sendReport(userInput.getText().toString());
			}
		}));

		getHeaderBar().addViewToRight(checkButton);
		userInput = (EditText) findViewById(R.id.user_text);
		// Focus starts in the text box so the report can be typed straight away.
		userInput.requestFocus();
	}
	
	/**
	 * Path segments are appended unencoded, in order. A content report on scid abc gives the
	 * segments n, abc, _ and review_requests. A comment report gives comments, the comment scid
	 * and review_requests. A user report gives the username, then review_requests.
	 */
	private void sendReport(String reportSummary) {
		Uri.Builder api = new Uri.Builder();
		if(reportType == ReportType.userType) {
			api.appendEncodedPath(username);
		}
		else if (reportType == ReportType.contentType){
			api.appendEncodedPath("n");
			api.appendEncodedPath(scid);
			api.appendEncodedPath("_");
		}
		else if (reportType == ReportType.commentType){
			api.appendEncodedPath("comments");
			api.appendEncodedPath(commentScid);
		}
		
		api.appendEncodedPath("review_requests");
		
		org.json.JSONObject bodyJson = null;

		try
		{
			bodyJson = new org.json.JSONObject();
			// The reason is always empty, and the typed text goes under the comment key.
			bodyJson.put("reason", "");
			bodyJson.put("comment", reportSummary);
		}
		catch (JSONException e)
		{
		}

		// The builder gets only this relative path. The JSON goes as the post body under a
		// report-specific content type, and errors are requested in the error media type.
		ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_api(api.toString())
				.setMethod(Request.Method.POST)
				.setJsonPostBody(bodyJson)
				.setContentType("application/vnd.ixdevio-content-review-request.add+json")
				.setAcceptHeader("application/vnd.ixdevio-errors+json;v=1")
				.setResponseListener(new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The activity closes only once the server has accepted the report.
						finish();
					}
				})
				.setErrorListener(new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The user may have closed the screen while the report was on its way.
						if (isFinishing()) return;
						DialogFragment newFragment = new NetworkErrorDialogFragment();
						newFragment.show(getFragmentManager(), "networkError");
					}
				})
				;

		// Volley runs the request off the main thread and delivers the listener callbacks back on
		// it.
		VolleyBall.getInstance().getQueue().add(builder.build());
	}
}
