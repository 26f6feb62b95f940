/*
 * Checks two parts of the net layer: HtmlRequest's cache, which serves a stored body while its age
 * is under the cache time and asks the server again once that time is reached, with failed
 * requests leaving nothing to serve; and XMLDataParser, which turns Atom entries, including one
 * nested inside another entry's link, into Video objects and skips entries without a video id. The
 * get helper launches one request and blocks until a callback has filled its result, while
 * fetchedAgo rewinds the fetch time DB stores for a URL so that cache ages can be tested without
 * waiting.
 */
package com.garsavo.tubebox.net;

import com.garsavo.tubebox.StandInTestRunner;
import com.garsavo.tubebox.Waits;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.data.XMLDataParser;
import com.garsavo.tubebox.db.DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Document;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The request cache of HtmlRequest (a body served again within its cache time, fetched anew after
 * it, a failure never cached) and the feed parser's variants.
 */
@RunWith(StandInTestRunner.class)
public class NetRulesTest {

	private static final String FEED = "http://gdata.youtube.com/feeds/api/standardfeeds/most_recent?max-results=1";
	/**
	 * A watch page rather than a feed, so the test expects it to fail when requested as a feed.
	 */
	private static final String WATCH = "http://www.youtube.com/watch?v=7kXq2LmPz9A";

	/** One request with an hour's cache; the body it delivered, or null after onFailure. */
	private static String get(String url, boolean asFeed) {
		// Holds either the delivered body, a String, or the MBError from onFailure; the wait below
		// ends as soon as either is set.
		AtomicReference<Object> result = new AtomicReference<>();
		// As a feed, the request's onSuccess receives a parsed Document and stores only its root
		// element's text content, not the raw body.
		HtmlRequest req = asFeed ? new YouTubeRequest(new OrderedArgList()) {
			@Override
			public void onSuccess(Document doc) {
				result.set(doc.getDocumentElement().getTextContent());
			}

			@Override
			public void onFailure(MBError error) {
				result.set(error);
			}
		} : new HtmlRequest() {
			@Override
			public void onSuccess(String body) {
				result.set(body);
			}

			@Override
			public void onFailure(MBError error) {
				result.set(error);
			}
		};
		req.setURL(url);
		// Both cache settings apply to this request only; 3600 seconds is the cache time the ages
		// in the cache test are measured against.
		req.setCacheEnabled(true);
		req.setCacheTime(3600);
		req.launch();
		// launch does not deliver before returning, so this polls until one of the callbacks has
		// set the result.
		Waits.until(() -> result.get() != null);
		// Only a String means success; an MBError from onFailure comes back as null.
		return result.get() instanceof String ? (String) result.get() : null;
	}

	private static void fetchedAgo(String url, long seconds) {
		// The stored time is in epoch seconds, so the entry looks `seconds` old: with 3590 it is
		// now - 3590.
		DB.getInstance().setLastUpdated(url, System.currentTimeMillis() / 1000 - seconds);
	}

	@Test
	public void cacheServesFreshBodiesAndNoFailures() {
		StandInServer.start();
		String body = get(FEED, false);
		assertNotNull(body);
		assertTrue(body.contains("<yt:videoid>"));
		// the watch page is no feed: the feed request fails, and nothing is kept
		assertNull(get(WATCH, true));

		// With the server down, any body that still arrives must come from the cache.
		StandInServer.stop();
		try {
			assertEquals(body, get(FEED, false));
			// 3590 seconds old is under the 3600 cache time, so the stored body is still served.
			fetchedAgo(FEED, 3590);
			assertEquals(body, get(FEED, false));
			// At exactly 3600 seconds the entry counts as stale, so the request goes to the
			// stopped server and fails.
			fetchedAgo(FEED, 3600);
			assertNull(get(FEED, false)); // stale: asked again, and the stand-in is down
			// The earlier failed feed request for this URL left nothing cached, so with the server
			// down it fails too.
			assertNull(get(WATCH, false));
		} finally {
			// Restarted in finally so that the server is running for the tests that follow, even
			// after a failed assertion.
			StandInServer.start();
		}
	}

	@Test
	public void parserTakesNestedEntriesAndSkipsThoseWithoutId() {
		// Three entries: a plain one with every field, an activity entry whose link wraps a nested
		// entry, and one without a yt:videoid.
		String atom = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'"
				+ " xmlns:yt='http://gdata.youtube.com/schemas/2007'>"
				+ "<entry><published>2013-02-14T11:00:00.000Z</published>"
				+ "<author><name>whiskerworld</name><yt:userId>Lc7pR4tXn9WvM2kBy5QsHg</yt:userId></author>"
				+ "<media:group><media:title>Plain</media:title><media:content duration='123'/>"
				+ "<media:thumbnail url='http://t/0.jpg'/><media:thumbnail url='http://t/1.jpg'/>"
				+ "<yt:videoid>Oq1xH9kL4mN</yt:videoid></media:group>"
				+ "<yt:statistics viewCount='9876543'/><yt:rating numDislikes='2' numLikes='5'/></entry>"
				+ "<entry><title>Activity</title><link rel='http://gdata.youtube.com/schemas/2007#video'>"
				+ "<entry><author><name>sciencebites</name></author><media:group><media:title>Nested</media:title>"
				+ "<yt:videoid>Yb8cM2vN5jD</yt:videoid></media:group><yt:statistics viewCount='42'/></entry></link></entry>"
				+ "<entry><media:group><media:title>No id</media:title></media:group></entry>"
				+ "</feed>";
		List<Video> list = XMLDataParser.parseVideoList(XMLDataParser.getDomElement(atom));
		List<String> ids = new ArrayList<>();
		for (Video v : list) {
			ids.add(v.getVideoID());
		}
		assertTrue(ids.contains("Oq1xH9kL4mN"));
		assertTrue(ids.contains("Yb8cM2vN5jD"));
		// The entry without an id gives no Video with a null id.
		assertFalse(ids.contains(null));

		Video plain = list.get(0);
		assertEquals("Plain", plain.getTitle());
		assertEquals(123, plain.getDuration());
		assertEquals(9876543, plain.getViewCount());
		// The like count is a String and comes from numLikes (5), not numDislikes (2).
		assertEquals("5", plain.getLikeCount());
		// Of the two thumbnails, the one kept is the last, 1.jpg.
		assertEquals("http://t/1.jpg", plain.getThumbURL());
		assertEquals("whiskerworld", plain.getAuthorName());
		assertNotNull(plain.getCreatedAt());

		// The nested video's place in the list is not fixed, so it is looked up by its id.
		Video nested = list.get(ids.indexOf("Yb8cM2vN5jD"));
		assertEquals("Nested", nested.getTitle());
		assertEquals(42, nested.getViewCount());
		assertEquals("sciencebites", nested.getAuthorName());

		// a body that is no XML gives no document, and no document no videos
		assertNull(XMLDataParser.getDomElement("<!DOCTYPE html><html>"));
		// A null element gives an empty list rather than null.
		assertEquals(0, XMLDataParser.parseVideoList(null).size());
	}
}
