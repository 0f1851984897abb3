/*
 * Downloads a feed over a GET connection and parses it into articles, and turns relative links
 * into absolute ones against the server base. downloadFeedArticles opens a connection, checks the
 * response code, hands the stream to FeedDownloader, and closes the stream and then the connection
 * whatever the outcome. getFullUrl prefixes the server string only when the URL has no host.
 */
package com.ixdevio.util;

import android.content.Context;

import com.ixdevio.getters.FeedDownloader;
import com.ixdevio.model.FeedArticle;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class IxdevioServer extends PassportServer {
	public IxdevioServer(Context myContext) {
		super(myContext);
	}

	
	/**
	 * Any exception from connecting, the response check or parsing is swallowed and gives null, so
	 * callers must treat null as failure. Only an IOException from the close calls in finally
	 * reaches the caller.
	 */
	public List<FeedArticle> downloadFeedArticles(String urlString) throws XmlPullParserException, IOException {
		Connection conn = null;
		InputStream stream = null;
		try {
			FeedDownloader xmlParser = new FeedDownloader();
			conn = new Connection(context, urlString, Connection.RESTActions.get);
			
			// Query the server
			conn.checkResponseCode();
			stream = conn.getInputStream();

			// Instantiate the parser
			return xmlParser.download(stream);
		} catch (Exception e) {
			return null;
		}
		// Makes sure that the InputStream is closed after the app is
		// finished using it.
		finally {
			if (stream != null) {
				stream.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
	}

	public static String getFullUrl(String url) {
		URI myURI;
		String fullUrl = "";
		try {
			myURI = new URI(url);
			String host = myURI.getHost();
			// A relative URL such as "/feed" has no host, so it becomes the server string followed
			// by "/feed". A URL that does not parse leaves fullUrl as the empty string.
			if (host == null) {
				fullUrl = PassportServer.getServerString() + url;
			}
			else {
				fullUrl = url;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return fullUrl;
	}
	
	
}
