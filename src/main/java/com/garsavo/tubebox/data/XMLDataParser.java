/*
 * Turns XML feed text into model lists: getDomElement builds a DOM Document, and each parse method
 * walks every entry element in it, copying child text and attributes into Subcription, Playlist,
 * Video or Comment objects. Tags are matched by their literal prefixed names such as yt:username,
 * because the factory stays at its default, non namespace-aware setting. getElementsByTagName
 * searches all descendants, so the first match anywhere under an entry is used. On failure
 * getDomElement returns null; passing that null to a parse method throws inside its try, so the
 * caller gets an empty list instead of an exception.
 */
package com.garsavo.tubebox.data;

import com.garsavo.tubebox.util.Utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLDataParser {

	/**
	 * Parses the whole string in memory; any exception, including malformed XML or a DOCTYPE
	 * rejected by the feature below, is printed and turned into a null return.
	 */
	public static Document getDomElement(String xml) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse DOCTYPE declarations where the parser supports it, so feeds cannot pull in external entities
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		// Entity references stay as reference nodes instead of having their replacement text
		// inlined.
		dbf.setExpandEntityReferences(false);
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return doc;
	}

	/**
	 * Builds one Subcription per entry, even when some of its fields are absent, so mId, mTitle,
	 * mUserName or mLink may stay null.
	 */
	public static List<Subcription> parseSubcription(Document doc) {
		List<Subcription> list = new ArrayList<Subcription>();
		try {
			NodeList entries = doc.getElementsByTagName("entry");
			if (entries != null) {
				int c = entries.getLength();
				for (int i = 0; i < c; i++) {
					Subcription aSubscription = new Subcription();
					Element el = (Element) entries.item(i);
					NodeList nl = el.getElementsByTagName("id");
					if (nl != null && nl.getLength() > 0) {
						Element group = (Element) nl.item(0);
						// Only the text after the last colon is kept as the ID, e.g. "a:b:c" gives
						// "c"; text without a colon is kept whole.
						String[] idArray = group.getTextContent().split(":");
						aSubscription.mId = idArray[idArray.length - 1];
					}
					nl = el.getElementsByTagName("title");
					if (nl != null && nl.getLength() > 0) {
						Element group = (Element) nl.item(0);
						aSubscription.mTitle = group.getTextContent();
					}
					nl = el.getElementsByTagName("yt:username");
					if (nl != null && nl.getLength() > 0) {
						Element group = (Element) nl.item(0);
						aSubscription.mUserName = group.getTextContent();
					}
					nl = el.getElementsByTagName("media:thumbnail");
					if (nl != null && nl.getLength() > 0) {
						// getAttribute returns an empty string, not null, when the thumbnail has
						// no url attribute.
						aSubscription.mLink = ((Element) nl.item(0)).getAttribute("url");
					}
					list.add(aSubscription);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}

	/**
	 * Same walk as parseSubcription: the playlist ID is the yt:playlistId text taken whole, and
	 * entries lacking it are still added with a null ID.
	 */
	public static List<Playlist> parsePlayList(Document doc) {
		List<Playlist> list = new ArrayList<Playlist>();
		try {
			NodeList entries = doc.getElementsByTagName("entry");
			if (entries != null) {
				int c = entries.getLength();
				for (int i = 0; i < c; i++) {
					Playlist aPlaylist = new Playlist();
					Element el = (Element) entries.item(i);
					NodeList nl = el.getElementsByTagName("yt:playlistId");
					if (nl != null && nl.getLength() > 0) {
						Element group = (Element) nl.item(0);
						aPlaylist.mId = group.getTextContent();
					}
					nl = el.getElementsByTagName("title");
					if (nl != null && nl.getLength() > 0) {
						Element group = (Element) nl.item(0);
						aPlaylist.mTitle = group.getTextContent();
					}
					list.add(aPlaylist);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}

	public static List<Video> parseVideoList(Document doc) {
		List<Video> list = new ArrayList<Video>();
		try {
			NodeList entries = doc.getElementsByTagName("entry");
			if (entries != null) {
				int c = entries.getLength();
				for (int i = 0; i < c; i++) {
					Element el = (Element) entries.item(i);

					// Prefers a media:group directly under the entry; only when there is none does
					// it look for a nested entry inside a video link.
					Element group = null;
					NodeList nl = el.getElementsByTagName("media:group");
					if (nl != null && nl.getLength() > 0) {
						group = (Element) nl.item(0);
					}
					if (group == null) {
						nl = el.getElementsByTagName("link");
						if (nl != null && nl.getLength() > 0) {
							int n = nl.getLength();
							// Every link is checked, so when several video links embed an entry
							// the last one wins, and if that nested entry has no media:group,
							// group ends up null and the entry is skipped.
							for (int j = 0; j < n; j++) {
								Element e = (Element) nl.item(j);
								String rel = e.getAttribute("rel");
								if (rel != null
										&& rel.equals("http://gdata.youtube.com/schemas/2007#video")) {
									NodeList l = e
											.getElementsByTagName("entry");
									if (l != null && l.getLength() > 0) {
										Element item = (Element) l.item(0);
										group = (Element) item
												.getElementsByTagName(
														"media:group").item(0);
										// From here on el points at the nested entry, so rating,
										// statistics, author and published are read from it rather
										// than from the outer entry.
										el = item;
									}
								}
							}
						}
					}

					if (group != null) {
						Video v = new Video();
						nl = group.getElementsByTagName("yt:videoid");
						if (nl != null && nl.getLength() > 0) {
							Element idEl = (Element) nl.item(0);
							v.setVideoID(idEl.getTextContent());
						}
						nl = group.getElementsByTagName("media:title");
						if (nl != null && nl.getLength() > 0) {
							Element subEl = (Element) nl.item(0);
							v.setTitle(subEl.getTextContent());
						}

						// Rating, statistics, author and published are looked up on the entry,
						// while title, ID, description, thumbnail and duration come from inside
						// media:group.
						nl = el.getElementsByTagName("yt:rating");
						if (nl != null && nl.getLength() > 0) {
							Element rating = (Element) nl.item(0);
							v.setDislikeCount(rating
									.getAttribute("numDislikes"));
							v.setLikeCount(rating.getAttribute("numLikes"));
						}

						nl = group.getElementsByTagName("media:description");
						if (nl != null && nl.getLength() > 0) {
							Element subEl = (Element) nl.item(0);
							v.setDescription(subEl.getTextContent());
						}
						nl = group.getElementsByTagName("media:thumbnail");
						if (nl != null && nl.getLength() > 0) {
							Element subEl = null;
							// With two or more thumbnails the second is used, e.g. three
							// thumbnails give item(1); a single thumbnail gives item(0).
							if (nl.getLength() > 1) {
								subEl = (Element) nl.item(1);
							} else {
								subEl = (Element) nl.item(0);
							}
							if (subEl != null) {
								v.setThumbURL(subEl.getAttribute("url"));
							}
						}

						nl = group.getElementsByTagName("media:content");
						if (nl != null && nl.getLength() > 0) {
							Element subEl = (Element) nl.item(0);
							v.setDuration(Utils.parseInt(subEl
									.getAttribute("duration")));
						}

						nl = el.getElementsByTagName("yt:statistics");
						if (nl != null && nl.getLength() > 0) {
							Element subEl = (Element) nl.item(0);
							v.setViewCount(Utils.parseInt(subEl
									.getAttribute("viewCount")));
						}

						nl = el.getElementsByTagName("author");
						if (nl != null && nl.getLength() > 0) {
							Element subEl = (Element) nl.item(0);
							NodeList nl2 = subEl.getElementsByTagName("yt:userId");
							if (nl2 != null && nl2.getLength() > 0) {
								Element subEl2 = (Element) nl2.item(0);
								v.setAuthorID(subEl2.getTextContent());
							}

							nl2 = subEl.getElementsByTagName("name");
							if (nl2 != null && nl2.getLength() > 0) {
								Element subEl2 = (Element) nl2.item(0);
								v.setAuthorName(subEl2.getTextContent());
							}
						}

						nl = el.getElementsByTagName("published");
						if (nl != null && nl.getLength() > 0) {
							Element subEl = (Element) nl.item(0);
							v.setCreatedAt(Utils.parseDate(subEl.getTextContent()));
						}
						// Entries without a yt:videoid are dropped, so the list can be shorter
						// than the number of entries.
						if (v.getVideoID() != null) {
							list.add(v);
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any exception ends the whole loop, returning only the videos collected before the
			// failing entry.
			ex.printStackTrace();
		}
		return list;
	}


	/**
	 * Unlike the other parsers, each entry has its own try, so one failing entry is printed and
	 * skipped while later entries are still parsed.
	 */
	public static List<Comment> parseCommentList(Document doc) {
		List<Comment> list = new ArrayList<Comment>();
		try {
			NodeList entries = doc.getElementsByTagName("entry");
			if (entries != null) {
				int c = entries.getLength();
				for (int i = 0; i < c; i++) {
					try {
						Comment comment = new Comment();
						Element el = (Element) entries.item(i);
						NodeList nl = el.getElementsByTagName("title");
						if (nl != null && nl.getLength() > 0) {
							Element subEl = (Element) nl.item(0);
							comment.setTitle(subEl.getTextContent());
						}
						nl = el.getElementsByTagName("author");
						if (nl != null && nl.getLength() > 0) {
							Element subEl = (Element) nl.item(0);
							NodeList nl2 = subEl.getElementsByTagName("yt:userId");
							if (nl2 != null && nl2.getLength() > 0) {
								Element subEl2 = (Element) nl2.item(0);
								comment.setAuthorID(subEl2.getTextContent());
							}
							nl2 = subEl.getElementsByTagName("name");
							if (nl2 != null && nl2.getLength() > 0) {
								Element subEl2 = (Element) nl2.item(0);
								comment.setAuthorName(subEl2.getTextContent());
							}
						}
						
						nl = el.getElementsByTagName("content");
						if (nl != null && nl.getLength() > 0) {
							Element subEl = (Element) nl.item(0);
							comment.setContent(subEl.getTextContent());
						}
						
						nl = el.getElementsByTagName("published");
						if (nl != null && nl.getLength() > 0) {
							Element subEl = (Element) nl.item(0);
							comment.setCreatedAt(Utils.parseDate(subEl.getTextContent()));
						}
						// A Comment is added even when title, author, content or published are
						// absent, leaving those fields unset.
						list.add(comment);
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}
}
