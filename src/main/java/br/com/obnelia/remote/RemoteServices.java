/*
 * Builds a RemoteConfiguration in layers: the packaged app-config.json asset is the base, and the
 * cached app-config-local.json file is merged over it. For a full load, the server response is
 * merged last. Each reader swallows its errors and returns null, so an absent cache or a failed
 * request skips that layer. A server response that merges is written back as the cache, so later
 * local reloads see it.
 */
package br.com.obnelia.remote;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.Primitives;

import java.io.StringReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RemoteServices {
	
	private static final String TAG = RemoteServices.class.getSimpleName();
	
	private static final String APP_CONFIG_SECURITY_COPY_FILENAME = "app-config.json";
	private static final String APP_CONFIG_LOCAL_FILENAME = "app-config-local.json";
	
	private static final int REQUEST_TIMEOUT = 5000;
	
	public RemoteConfiguration getRemoteConfiguration(Context context, String urlRequest) {
		RemoteConfiguration remoteConfigObject = null;
		
		JsonObject jsonObjectSecurity = getJsonFromSecurityCopy(context);
		remoteConfigObject = deserializeJson(jsonObjectSecurity);
		
		JsonObject jsonObjectLocal = getJsonFromLocal(context);
		if( jsonObjectLocal != null ) {
			remoteConfigObject.merge( deserializeJson(jsonObjectLocal) );
		}
		
		JsonObject jsonObjectReload = getJsonFromServer(context, urlRequest);
		if( jsonObjectReload != null ) {
			try {
				remoteConfigObject.merge( deserializeJson(jsonObjectReload) );
				// The raw server JSON, not the merged result, is cached, and only after its merge
				// did not throw.
				RemoteUtils.writeFile(context, jsonObjectReload.toString(), APP_CONFIG_LOCAL_FILENAME);
			} catch (Exception e) {
				//nada
			}
		}
		
		return remoteConfigObject;
	}
	
	public RemoteConfiguration reloadLocalConfiguration(final Context context){
		RemoteConfiguration remoteConfigObject = null;
		
		JsonObject jsonObjectSecurity = getJsonFromSecurityCopy(context);
		remoteConfigObject = deserializeJson(jsonObjectSecurity);
		
		JsonObject jsonObjectLocal = getJsonFromLocal(context);
		if( jsonObjectLocal != null ) {
			remoteConfigObject.merge( deserializeJson(jsonObjectLocal) );
		}
		
		return remoteConfigObject;
	}
	
	private JsonObject getJsonFromServer(Context context, String urlRequest) {
		
		JsonObject jsonObj = null;
		try {
			HttpGet httpGet = new HttpGet(urlRequest);
			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read timeouts are both 5000 ms; a timeout, a network error or a body
			// that is not a JSON object all end in null.
			HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, REQUEST_TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			// UTF-8 is used when the response names no charset.
			String jsonReturn = EntityUtils.toString(httpEntity, "UTF-8");
			
			Gson gson = new Gson();
			jsonObj = gson.fromJson(jsonReturn, JsonElement.class).getAsJsonObject();
		}
		catch(SocketTimeoutException e) { }
		catch(Exception exception ) {
			
		}
		return jsonObj;
	}
	
	private JsonObject getJsonFromLocal(final Context context) {
		JsonObject jsonObject = null;
		
		try {
			String content = RemoteUtils.readFile( context, APP_CONFIG_LOCAL_FILENAME );
			// With no cache file the content is null and so is the result.
			if( content != null) {
				jsonObject = toJsonObject(content);
			}
		} catch (Exception e) {
			
		}
		return jsonObject;
	}
	
	protected JsonObject getJsonFromSecurityCopy( final Context context ) {
		JsonObject jsonObject = null;
		
		try {
			String assetContent = RemoteUtils.readAsset( context, APP_CONFIG_SECURITY_COPY_FILENAME );
			// A missing asset gives null content, which toJsonObject turns into null as well.
			jsonObject = toJsonObject(assetContent);
		} catch (Exception exception) {
			
		}
		return jsonObject;
	}
	
	private JsonObject toJsonObject(String content) {
		JsonObject jsonObject = null;
		try {
			JsonParser parser = new JsonParser();
			// A parse error, or a top-level array or primitive, fails the cast and ends in null.
			jsonObject = (JsonObject) parser.parse(new StringReader(content));
		} catch (Exception exception) {
			
		}
		return jsonObject;
	}
	
	protected RemoteConfiguration deserializeJson(JsonObject jsonObject) {
		Gson gson = new Gson( );
		// Gson maps the object onto RemoteConfiguration's fields; a null object gives null.
		Object obj = gson.fromJson(jsonObject, RemoteConfiguration.class);
		// Primitives.wrap returns a non-primitive class unchanged, so this is a plain checked
		// cast.
		return Primitives.wrap(RemoteConfiguration.class).cast( obj );
	};
}
