/*
 * Runs one HTTP request per instance on a background thread and passes the response body to a
 * Listener on the main thread. The body is tagged with the RequestCode the caller chose, so one
 * listener can tell replies apart. The constructor picks the JSON or the plain base URL.
 * doInBackground appends the endpoint, puts the name-value pairs into the query string for GET and
 * JSON or into a UTF-8 form body for POST and PUT, and sends the request through one shared static
 * client. Any exception, or a status of 400 or more, yields an empty string.
 */
package com.sydavia.corporatetraining;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class WebService extends AsyncTask<NameValuePair, Integer, String>
{
    public static final String TAG = "WebService";
    /**
     * One client is shared by every instance, so parameters set on it, such as the user agent
     * below, apply to all requests.
     */
    private static HttpClient sHttpClient = new DefaultHttpClient();

    private Listener mListener;
    private String mEndPoint;
    private HttpMethod mMethod;
    private String mWebServiceUrl;
    private RequestCode mRequestCode;

    public interface Listener
    {
        public void onData(String result, WebService.RequestCode requestCode);
    }

    public enum HttpMethod
    {
        GET,
        POST,
        PUT,
        JSON
    }

    public enum RequestCode
    {
        None,
        GCM_Register,
        GCM_Unregister,
        CheckConfigUpdate,
        GetConfig,
        UpdateAlertSettings,
        CheckScriptUpdate,
        GetScript,
        LogOpenedGCM
    }

    public WebService(Context context, String endPoint, Listener listener, HttpMethod method)
    {
        // Callers without a code get RequestCode.None.
        this(context, endPoint, listener, method, RequestCode.None);
    }

    public WebService(Context context, String endPoint, Listener listener, HttpMethod method, RequestCode requestCode)
    {
        // Specify method = HttpMethod.JSON to use the JSON web service URL.
        if (method == HttpMethod.JSON)
            mWebServiceUrl = context.getString(R.string.sydavia_json_webservice_url);
        else
            mWebServiceUrl = context.getString(R.string.sydavia_webservice_url);

        mEndPoint = endPoint;
        mListener = listener;
        mMethod = method;
        mRequestCode = requestCode;
    }

    @Override
    protected String doInBackground(NameValuePair... nameValuePairs)
    {
        String result;

        try
        {
            result = "";
            HttpUriRequest request = null;

            switch (mMethod)
            {
                case GET:
                case JSON:
                    // The endpoint is appended to the base URL as plain text, and each pair is
                    // then encoded as a query parameter. Example: applicationId and deviceType
                    // become ?applicationId=...&deviceType=android.
                    Uri.Builder builder = Uri.parse(mWebServiceUrl + mEndPoint).buildUpon();
                    for (NameValuePair nvp : nameValuePairs)
                    {
                        builder.appendQueryParameter(nvp.getName(), nvp.getValue());
                    }
                    String urlString = builder.build().toString();
                    request = new HttpGet(urlString);
                    break;

                case POST:
                    request = new HttpPost(mWebServiceUrl + mEndPoint);
                    ((HttpPost) request).setEntity(new UrlEncodedFormEntity(Arrays.asList(nameValuePairs), HTTP.UTF_8));
                    break;

                case PUT:
                    request = new HttpPut(mWebServiceUrl + mEndPoint);
                    ((HttpPut) request).setEntity(new UrlEncodedFormEntity(Arrays.asList(nameValuePairs), HTTP.UTF_8));
                    break;
            }

            if (request != null)
            {
                sHttpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "android");

                HttpResponse response = sHttpClient.execute(request);
                HttpEntity responseEntity = response.getEntity();
                result = EntityUtils.toString(responseEntity);
                // An error status reports an empty string, so listeners cannot tell it apart from
                // an empty body or a network failure.
                if (response.getStatusLine().getStatusCode() >= 400)
                    result = "";
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
            result = "";
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Runs on the main thread, so listeners may touch views directly.
        mListener.onData(result, mRequestCode);
    }
}
