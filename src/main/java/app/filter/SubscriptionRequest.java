/*
 * Talks to an account server in one of two modes fixed at construction. Mode 0 sends a GET with
 * the UrlRequest's url appended as term_id, then parses an XML contents reply into an AuthResponse
 * through parseSubscription. Any other mode POSTs the AccountRequest's mail, password, carrier and
 * term_id as a form-encoded body, then parses an info reply into a ResponseResult through
 * parseLoginResponse. The XML helpers look only at direct children of an element, never at deeper
 * descendants. buildDocument is not part of either path.
 */
package app.filter;

import base.Request;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import core.AbstractRequest;
import api.ApiResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class SubscriptionRequest extends AbstractRequest {

	/* タグ名: ルート */
	private static final String TEMPL_NODE_CONTENTS = "contents";
	/* タグ名: アプリ情報 */
	private static final String TEMPL_NODE_APP_INFO = "app_info";

	/* タグ名: 契約情報 */
	private static final String TEMPL_NODE_SUBSCRIBE_INFO = "subscribe_info";
	/* タグ名: ステータス */
	private static final String TEMPL_NODE_STATUS = "status";
	/* タグ名: 契約状態 */
	private static final String TEMPL_NODE_IS_SUBSCRIBER = "is_subscriber";

	/* タグ名: バージョン */
	private static final String TEMPL_NODE_VERSION = "version";

	/* タグ名: ユーザ情報 */
	private static final String TEMPL_NODE_USER_INFO = "user_info";
	/* タグ名: FS ID */
	private static final String TEMPL_NODE_FS_ID = "fs_id";
	/* タグ名: 使用ルール ID */
	private static final String TEMPL_NODE_RULE = "rule";
	/* タグ名: 携帯キャリア */
	private static final String TEMPL_NODE_CARRIER = "carrier";
	/* タグ名: openID */
	private static final String TEMPL_NODE_OPENID = "openid";
	/* タグ名: 課金コード */
	private static final String TEMPL_NODE_SUBSCRIBER_CODE = "subscriber_code";

	/* タグ名: アイテム情報 */
	private static final String TEMPL_NODE_ITEM_INFO = "item_info";
	/* タグ名: アイテムタイトル */
	private static final String TEMPL_NODE_ITEM_NAME = "item_name";

	/* タグ名: FS ID (ログイン結果) */
	private static final String TEMPL_NODE_FS_ID_ = TEMPL_NODE_FS_ID;

	/* タグ名: ログイン結果情報 */
	private static final String TEMPL_NODE_INFO = "info";
	/* タグ名: ログイン結果 */
	private static final String TEMPL_NODE_RESULT = "result";
	/* タグ名: 理由 */
	private static final String TEMPL_NODE_REASON = "reason";

	/* 要求種別: 契約状態取得 (それ以外はログイン要求) */
	private static final int REQUEST_SUBSCRIPTION_INFO = 0;

	/*
	 * 子要素のテキストを取得する
	 */
	private String getChildText(Element node, String tag) {
		// Finds the first direct child element with an exact name match, then returns the value of
		// its first text child. For <result>OK</result> this gives "OK", for <result/> it gives
		// "", and for <result><x/></result> it gives null; a missing element also gives null.
		Element subnode = null;
		for (Node n = node.getFirstChild(); n != null; n = n
				.getNextSibling()) {
			if (Node.ELEMENT_NODE == n.getNodeType()
					&& n.getNodeName().equals(tag)) {
				subnode = (Element ) n;
				break;
			}
		}
		if (subnode == null) {
			return null;
		}

		Node text = subnode.getFirstChild();
		if (text == null) {
			return "";
		}
		for (Node n = text; n != null; n = n
				.getNextSibling()) {
			if (Node.TEXT_NODE == n.getNodeType()) {
				return n.getNodeValue();
			}
		}
		return null;
	}

	/* 要求種別 */
	public final int mode;

	/**
	 * コンストラクタ.
	 *
	 * @param url
	 *            要求先の URL
	 * @param mode
	 *            要求種別
	 */
	public SubscriptionRequest(String url, int mode) {
		super(url);
		this.mode = mode;
	}

	@Override
	protected Document buildDocument(Request r) {
		// Always throws; both modes of send build their own request bodies instead.
		throw new AbstractMethodError();
	}

	public final ApiResult send(Request r) {
		switch (mode) {
		case REQUEST_SUBSCRIPTION_INFO: {
			// Mode 0 accepts only a UrlRequest and throws before any network work otherwise.
			if (!(r instanceof UrlRequest)) {
				throw new IllegalArgumentException();
			}

			AuthResponse result = new AuthResponse();
			// This reassigns the inherited url field, so a second send on the same instance
			// appends another term_id to the already extended URL.
			url = url + "?term_id=" + ((UrlRequest) r).url;
			HttpURLConnection conn = null;
			try {
				final URL u = new URL(url);
				conn = (HttpURLConnection) u.openConnection();
				// Output is not enabled, so the default GET is used, and getResponseCode below
				// performs the request.
				conn.setConnectTimeout(30000);
				conn.addRequestProperty("User-Agent", getUserAgent());

				result.responseCode = conn.getResponseCode();
				result.succeeded = true;
				// The raw Date header string is stored, or null if the server sent none.
				result.date = conn.getHeaderField("Date");
				if (HttpURLConnection.HTTP_OK == result.responseCode) {
					// Unlike the POST path in SettingsRequest, this needs a length above zero, so
					// a reply of unknown length (-1) is not parsed and parsed is not assigned.
					if (conn.getContentLength() > 0) {
						InputStream content = conn.getInputStream();
						// parsed records whether parseSubscription accepted the reply; fields
						// filled before a failing check remain in the result.
						result.parsed = parseSubscription(content, result);
					}
				}
			} catch (MalformedURLException ex) {
				Log.i("NS_FamilySmile",
						"Invalid URL. url=" + url);
			} catch (Exception ex) {
				Log.i("NS_FamilySmile", "Failed to request.",
						ex);
			} finally {
				if (null != conn) {
					conn.disconnect();
				}
			}

			return result;
		}
		default: {
			// Every mode other than 0 requires an AccountRequest.
			if (!(r instanceof AccountRequest)) {
				throw new IllegalArgumentException();
			}

			ResponseResult result = new ResponseResult();
			HttpURLConnection conn = null;
			OutputStream os = null;
			BufferedWriter writer = null;
			try {
				final URL u = new URL(url);
				conn = (HttpURLConnection) u.openConnection();
				conn.setDoOutput(true);
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.addRequestProperty("User-Agent", getUserAgent());
				conn.addRequestProperty("Accept", "text/xml");
				os = conn.getOutputStream();
				// A Uri.Builder holding only query parameters yields just the percent-encoded
				// "mail=…&password=…&carrier=…&term_id=…" string, which is used as the form body.
				final String query = new Uri.Builder()
						.appendQueryParameter("mail",
								((AccountRequest) r).mail)
						.appendQueryParameter("password",
								((AccountRequest) r).password)
						.appendQueryParameter("carrier",
								((AccountRequest) r).carrier)
						.appendQueryParameter("term_id",
								((AccountRequest) r).termId).build()
						.getEncodedQuery();
				// The body is written as UTF-8 and flushed, so it is fully sent before
				// getResponseCode asks for the reply.
				writer = new BufferedWriter(new OutputStreamWriter(
						os, "UTF-8"));
				writer.write(query);
				writer.flush();

				result.responseCode = conn.getResponseCode();
				result.succeeded = true;
				if (HttpURLConnection.HTTP_OK == result.responseCode) {
					if (conn.getContentLength() > 0) {
						InputStream content = conn.getInputStream();
						parseLoginResponse(content, result);
					}
				}
			} catch (MalformedURLException ex) {
				Log.i("NS_FamilySmile",
						"Invalid URL. url=" + url);
			} catch (SocketException ex) {
				Log.i("NS_FamilySmile", "Failed to request.",
						ex);
				result.message = "network_down";
			} catch (Exception ex) {
				Log.i("NS_FamilySmile", "Failed to request.",
						ex);
			} finally {
				// The writer wraps os, so closing it may already close os; the second close is
				// guarded so that it cannot throw out of finally.
				if (null != writer) {
					try {
						writer.close();
					} catch (Exception ex) {
						// force close!!
					}
				}
				if (null != os) {
					try {
						os.close();
					} catch (IOException ex) {
						// force close!!
					}
				}

				if (null != conn) {
					conn.disconnect();
				}
			}

			return result;
		}
		}
	}

	/**
	 * Searches only direct children in document order and returns the first element whose name
	 * matches exactly, or null if there is none.
	 */
	private Element findChildElement(Element node, String tag) {
		for (Node n = node.getFirstChild(); n != null; n = n
				.getNextSibling()) {
			if (Node.ELEMENT_NODE == n.getNodeType()
					&& n.getNodeName().equals(tag)) {
				return (Element ) n;
			}
		}
		return null;
	}

	/**
	 * Same rules as getChildText: null for a missing element or one with no text child, and "" for
	 * an element with no children at all.
	 */
	private String getChildValue(Element node, String tag) {
		Element subnode = findChildElement(node, tag);
		if (subnode == null) {
			return null;
		}

		Node text = subnode.getFirstChild();
		if (text == null) {
			return "";
		}
		for (Node n = text; n != null; n = n
				.getNextSibling()) {
			if (Node.TEXT_NODE == n.getNodeType()) {
				return n.getNodeValue();
			}
		}
		return null;
	}

	/*
	 * 契約状態応答をパースする
	 */
	private boolean parseSubscription(InputStream is, AuthResponse result) {
		/* パース用ファクトリオブジェクト */
		final DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		/* XML ドキュメントパースオブジェクト */
		DocumentBuilder builder;
		// Returns false on a wrong root, on a bad status or is_subscriber, on a missing user_info
		// or item_info, or on a missing required child. subscribe_info and app_info may be absent.
		// Values are stored as they are read, so a failure can leave the result partly filled.
		try {
			/* パースオブジェクトを生成する */
			builder = factory.newDocumentBuilder();
			/* パースする */
			final Document document = builder.parse(is);
			/* ノード(タグ)構造に変換する */
			final Element root = document.getDocumentElement();
			/* 有効なレスポンスか*/
			if (!TEMPL_NODE_CONTENTS.equals(root.getNodeName())) {
				Log.w("NS_Filter", "Invalid response: no element '"
						+ TEMPL_NODE_CONTENTS + "'.");
				return false;
			}

			{
				/* 契約状態 */
				Element e = findChildElement(root, TEMPL_NODE_SUBSCRIBE_INFO);
				// A missing subscribe_info is only logged; parsing continues and status and
				// subscriber stay unassigned.
				if (e == null) {
					Log.w("NS_Filter", "Invalid response: no element '"
							+ TEMPL_NODE_SUBSCRIBE_INFO + "'.");
				} else {
					/* ステータス */
					final String value = getChildValue(e, TEMPL_NODE_STATUS);
					if (value == null) {
						Log.w("NS_Filter", "Invalid response: no element '"
								+ TEMPL_NODE_STATUS + "'.");
						return false;
					}
					// A blank status counts as 0. Only 0 and 9 are accepted: "9" gives 9, while
					// "1" returns false without a log message.
					if (value.trim().equals("")) {
						result.status = 0;
					} else {
						try {
							final int status = Integer.parseInt(value.trim());
							switch (status) {
							case 0:
							case 9:
								result.status = status;
								break;
							default:
								return false;
							}
						} catch (NumberFormatException ex) {
							Log.w("NS_Filter", "Invalid status: " + value);
							return false;
						}
					}

					/* 契約状態 */
					final String is_subscriber = getChildValue(e,
							TEMPL_NODE_IS_SUBSCRIBER);
					if (is_subscriber == null) {
						Log.w("NS_Filter", "Invalid response: no element '"
								+ TEMPL_NODE_IS_SUBSCRIBER + "'.");
						return false;
					}
					// A blank is_subscriber gives 10, and "0" or "1" is stored as is. Another
					// number such as "2" sets -1 and returns false, and non-numeric text returns
					// false with subscriber unchanged.
					try {
						String s = is_subscriber.trim();
						if (s.equals("")) {
							result.subscriber = 10;
						} else {
							int parsed = Integer.parseInt(s);
							result.subscriber = parsed;
							if (result.subscriber != 0
									&& result.subscriber != 1) {
								result.subscriber = -1;
								return false;
							}
						}
					} catch (NumberFormatException ex) {
						Log.w("NS_Filter", "Invalid is_subscriber: "
								+ is_subscriber.trim());
						return false;
					}
				}
			}

			{
				/* アプリ情報 */
				Element e = findChildElement(root, TEMPL_NODE_APP_INFO);
				if (e == null) {
					Log.w("NS_Filter", "Invalid response: no element '"
							+ TEMPL_NODE_APP_INFO + "'.");
				} else {
					/* バージョン */
					// XXX: 省略可能
					final String value = getChildValue(e, TEMPL_NODE_VERSION);
					// version is optional. A missing element gives null, which makes parseInt
					// throw NumberFormatException, and that is only logged. The value is not
					// trimmed, so " 3" is also rejected, and appVersion is set only for a clean
					// number.
					if ("".equals(value)) {
						Log.w("NS_Filter", "Invalid response: no element '"
								+ TEMPL_NODE_VERSION + "'.");
					} else {
						try {
							final int version = Integer.parseInt(value);
							result.appVersion = version;
						} catch (NumberFormatException ex) {
							Log.w("NS_Filter", "Invalid version: " + value);
						}
					}
				}
			}

			{
				/* ユーザ情報 */
				final Element e = findChildElement(root, TEMPL_NODE_USER_INFO);
				// user_info is required, and fs_id, rule, carrier and openid are checked in that
				// order; a missing one returns false after the earlier ones are already stored.
				if (e == null) {
					Log.w("NS_Filter", "Invalid response: no element '"
							+ TEMPL_NODE_USER_INFO + "'.");
					return false;
				}

				/* FS ID */
				final String value = getChildValue(e, TEMPL_NODE_FS_ID);
				if (value == null) {
					Log.w("NS_Filter", "Invalid response: no element '"
							+ TEMPL_NODE_FS_ID + "'.");
					return false;
				}
				result.fsId = value;

				/* 使用ルール ID */
				final String rule = getChildValue(e, TEMPL_NODE_RULE);
				if (rule == null) {
					Log.w("NS_Filter", "Invalid response: no element '"
							+ TEMPL_NODE_RULE + "'.");
					return false;
				}
				result.rule = rule;

				/* 携帯キャリア */
				final String carrier = getChildValue(e, TEMPL_NODE_CARRIER);
				if (carrier == null) {
					Log.w("NS_Filter", "Invalid response: no element '"
							+ TEMPL_NODE_CARRIER + "'.");
					return false;
				}
				result.carrier = carrier;

				/* openID */
				final String openId = getChildValue(e, TEMPL_NODE_OPENID);
				if (openId == null) {
					Log.w("NS_Filter", "Invalid response: no element '"
							+ TEMPL_NODE_OPENID + "'.");
					return false;
				}
				result.openId = openId;

				/* 課金コード */
				// XXX: 省略可能
				final String val = getChildValue(e,
						TEMPL_NODE_SUBSCRIBER_CODE);
				// subscriber_code is optional and is stored as "" when absent.
				if (val == null) {
					Log.w("NS_Filter", "Invalid response: no element '"
							+ TEMPL_NODE_SUBSCRIBER_CODE + "'.");
					result.subscriberCode="";
				}else{
					result.subscriberCode = val;
				}
			}
			{
				/* アイテム情報 */
				final Element e = findChildElement(root, TEMPL_NODE_ITEM_INFO);
				// item_info and its item_name are both required for success.
				if (e == null) {
					Log.w("NS_Filter", "Invalid response: no element '"
							+ TEMPL_NODE_ITEM_INFO + "'.");
					return false;
				}

				/* アイテムタイトル */
				final String value = getChildValue(e, TEMPL_NODE_ITEM_NAME);
				if (value == null) {
					Log.w("NS_Filter", "Invalid response: no element '"
							+ TEMPL_NODE_ITEM_NAME + "'.");
					return false;
				}
				result.itemName = value;

			}
		} catch (SAXException e) {
			Log.w("NS_Filter", e.toString());
			return false;
		} catch (IOException e) {
			Log.w("NS_Filter", e.toString());
			return false;
		} catch (ParserConfigurationException e) {
			Log.w("NS_Filter", e.toString());
			return false;
		} catch (DOMException e) {
			Log.e("NS_Filter", e.toString());
			return false;
		} finally {
			// The stream is closed on every path, and send does not close it itself.
			try {
				is.close();
			} catch (IOException ex) {
				// ignore
			}
		}

		return true;
	}

	/**
	 * ログイン要求に対するレスポンスをパースするメソッド.
	 */
	private boolean parseLoginResponse(InputStream is, ResponseResult result) {
		/* パース用ファクトリオブジェクト */
		final DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		/* XML ドキュメントパースオブジェクト */
		DocumentBuilder builder;
		try {
			/* パースオブジェクトを生成する */
			builder = factory.newDocumentBuilder();
			/* パースする */
			final Document document = builder.parse(is);
			/* ノード(タグ)構造に変換する */
			final Element root = document.getDocumentElement();
			/* 有効なレスポンスか*/
			if (!TEMPL_NODE_INFO.equals(root.getNodeName())) {
				Log.w("NS_Filter", "Invalid response: no element '"
						+ TEMPL_NODE_INFO + "'.");
				return false;
			}

			// success is true only for an exact, case-sensitive and untrimmed "OK".
			result.success = getChildText(root, TEMPL_NODE_RESULT).equals("OK");
			getChildText(root, TEMPL_NODE_FS_ID_);
			// message is taken from reason and is null when reason is absent.
			result.message = getChildText(root, TEMPL_NODE_REASON);
		} catch (SAXException e) {
			Log.w("NS_Filter", e.toString());
			return false;
		} catch (IOException e) {
			Log.w("NS_Filter", e.toString());
			return false;
		} catch (ParserConfigurationException e) {
			Log.w("NS_Filter", e.toString());
			return false;
		} catch (DOMException e) {
			Log.e("NS_Filter", e.toString());
			return false;
		} finally {
			try {
				is.close();
			} catch (IOException ex) {
				// ignore
			}
		}

		return true;
	}
}
