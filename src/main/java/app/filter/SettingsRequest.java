/*
 * Sends a filter-settings update as an HTTP POST and parses the XML reply into a FilterSettings.
 * send creates a SettingsResult holding a new FilterSettings and writes the Document from
 * buildDocument(r) as the request body. On HTTP 200 with a body that is not known to be empty, it
 * passes the stream to readSettingsResponse, which fills that same FilterSettings through its
 * setters. responseCode keeps the HTTP status, and succeeded tells whether the exchange completed
 * and any reply parsed.
 */
package app.filter;

import base.Request;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import api.ApiResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SettingsRequest extends BaseSettingsRequest {

	/**
	 * コンストラクタ.
	 *
	 * @param url
	 *            設定取得/登録先の URL
	 */
	public SettingsRequest(String url) {
		super(url, RequestTarget.APP);
	}

	/**
	 * Returns true only if the root is parameters, at least one parameter element exists, and
	 * exactly one preset and exactly one apps element exist. All of these are found at any depth
	 * with getElementsByTagName. Values set before a failing check stay in the FilterSettings, so
	 * the preset can be stored even when the apps check later fails. The stream is always closed
	 * here.
	 */
	@Override
	protected final boolean readSettingsResponse(InputStream is, SettingsResult result) {
		/* タグ名: parameter ノード */
		final String TEMPL_NODE_PARAMETERS = "parameters";
		final String TEMPL_NODE_PARAMETER = "parameter";
		/* タグ名: プリセットID 取得先 */
		final String TEMPL_NODE_PRESET = "preset";
		/* プリセットID 取得属性 */
		final String TEMPL_VALUE_PRESET_ID = "chkapp";
		/* タグ名: apps（許可/禁止アプリ） */
		final String TEMPL_NODE_APPS = "apps";
		/* タグ名: allow（許可アプリ） */
		final String TEMPL_NODE_ALLOW = "allow";
		/* タグ名: block（禁止アプリ） */
		final String TEMPL_NODE_BLOCK = "block";
		/* タグ名: white（ホワイトリスト/ブラックリストの識別子取得用） */
		final String TEMPL_NODE_WHITE = "white";

		/* パース用ファクトリオブジェクト */
		final DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		// Makes the parser reject any document that carries a DOCTYPE declaration; if this parser
		// does not support the feature, the exception is swallowed and parsing goes ahead without
		// it.
		try {
			/* DOCTYPE を拒否し、外部エンティティを解決させない */
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ex) {
			// このパーサは対応していない
		}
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
			if (!TEMPL_NODE_PARAMETERS.equals(root.getNodeName())) {
				Log.w("NS_Filter", "Invalid response: no element '" + TEMPL_NODE_PARAMETERS + "'.");
				return false;
			}
			/* parameter があるか */
			final NodeList parameters = root.getElementsByTagName(TEMPL_NODE_PARAMETER);
			if (parameters.getLength() == 0) {
				Log.w("NS_Filter", "Invalid response: no element '" + TEMPL_NODE_PARAMETER + "'.");
				return false;
			}
			/* プリセット情報を取得する*/
			{
				/* プリセットタグの数が正しいか */
				final NodeList preset = root.getElementsByTagName(TEMPL_NODE_PRESET);
				// Zero or two preset elements both make the whole response invalid.
				if (preset.getLength() != 1) {
					Log.i("NS_Filter", "Invalid response: '" + TEMPL_NODE_PRESET + "'.");
					return false;
				}
				/* プリセット情報をとりだす */
				final Node presetNode = preset.item(0);
				/* プリセット情報本体を取得する */
				final NodeList presetData = presetNode.getChildNodes();
				// The ID is set only when preset has exactly one child and it is text, so
				// <preset>3</preset> gives "Automatic/3"; an empty preset or one with mixed
				// content leaves the preset unset without failing.
				if (presetData.getLength() == 1) {
					Node child = presetData.item(0);
					if (child.getNodeType() == Node.TEXT_NODE) {
						/* プリセット情報の ID */
						final String presetId = "Automatic/" + child.getNodeValue();
						((FilterSettings) result.request).setPreset(presetId);
					}
				}
				/* プリセットID の有効・無効 */
				final NamedNodeMap attributes = presetNode.getAttributes();
				// The chkapp attribute is optional, and a non-numeric value such as "x" is
				// ignored, leaving chkApp unset.
				if (attributes != null && attributes.getNamedItem(TEMPL_VALUE_PRESET_ID) != null) {
					final String chkapp = attributes.getNamedItem(TEMPL_VALUE_PRESET_ID).getNodeValue();
					try {
						((FilterSettings) result.request).setChkApp(Integer.parseInt(chkapp));
					} catch (NumberFormatException ex) {
						// ignore
					}
				}
			}
			/* アプリ情報を取得する */
			{
				/* apps の数は 正確に1つか */
				final NodeList apps = root.getElementsByTagName(TEMPL_NODE_APPS);
				// Only the count of apps is checked; allow and block below are searched across the
				// whole document, not just under apps.
				if (apps.getLength() != 1) {
					Log.w("NS_Filter", "Invalid response: '" + TEMPL_NODE_APPS + "'.");
					return false;
				}

				/* Allow 情報を取得する。なお、これは複数あってもいい */
				final NodeList allows = root.getElementsByTagName(TEMPL_NODE_ALLOW);

				// The white attribute picks the list. With 1 the text becomes a blocked URL; with
				// 0, or with a missing or non-numeric attribute, it becomes an allowed app and
				// markFinished is called. Any other number, for example 2, adds nothing.
				for (int i = 0; i < allows.getLength(); i++) {
					/* 子タグを取得する*/
					final NodeList allowChildren = allows.item(i).getChildNodes();
					/* white 属性の値（デフォルト値は 0） */
					Integer listColor;

					/* WHITE 属性があるか */
					final NamedNodeMap attribute = allows.item(i).getAttributes();
					if (attribute != null) {
						final Node color = attribute.getNamedItem(TEMPL_NODE_WHITE);
						if (color != null) {
							try {
								listColor = Integer.parseInt(color.getNodeValue());
							}
							catch (NumberFormatException e) {
								listColor = 0;
								e.printStackTrace();
							}
						}
						else
						{
							listColor = 0;
						}
					}
					else
					{
						listColor = 0;
					}

					/* 最初のテキストノードだけを扱う */
					for (int k=0; k < allowChildren.getLength(); k++) {
						final Node nodeValue = allowChildren.item(k);
						if (nodeValue.getNodeType() == Node.TEXT_NODE){
							/* white 属性が 1 の場合 */
							if ( 1 == listColor ){
								final String blockedUrl = nodeValue.getNodeValue();
								((FilterSettings) result.request).addBlockedUrl(blockedUrl);
							} else if (listColor == 0) {
								final String allowAppName = nodeValue.getNodeValue();
								((FilterSettings) result.request).addAllowedApp(allowAppName);
								((FilterSettings) result.request).markFinished();
							}
							break;
						}
					}

				}

				/* Block 情報を取得する。なお、これは複数あってもいい */
				final NodeList blocks = root.getElementsByTagName(TEMPL_NODE_BLOCK);
				// Block elements have no white attribute check: the first text child of each is
				// always added as a blocked app.
				for (int j = 0; j < blocks.getLength(); j++) {
					/* 子タグを取得する*/
					final NodeList blockChildren = blocks.item(j).getChildNodes();
					for (int k=0; k < blockChildren.getLength(); k++) {
						final Node nodeValue = blockChildren.item(k);
						/* テキストノードの場合 */
						if (nodeValue.getNodeType() == Node.TEXT_NODE) {
							final String blockedAppName = nodeValue.getNodeValue();
							/* 禁止アプリを追加する*/
							((FilterSettings) result.request).addBlockedApp(blockedAppName);
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.w("NS_Filter", ex.toString());
			return false;
		} finally {
			// The stream is closed on every path, and send relies on this because it never closes
			// the response stream itself.
			try {
				is.close();
			} catch (IOException ex) {
				// ignore
			}
		}

		return true;
	}

	/**
	 * プロファイル更新リクエストを送信するメソッド.
	 */
	@Override
	public final ApiResult send(Request r) {
		/* 結果を格納するフィールド */
		SettingsResult result = new SettingsResult();
		/* フィルタリング設定オブジェクト */
		result.request = new FilterSettings();
		/* HTTP コネクション */
		HttpURLConnection conn = null;
		/* 送信用ストリーム */
		OutputStream os = null;
		try {
			/* URL オブジェクトを生成する */
			final URL u = new URL(url);
			/* HTTP でのコネクションを取得する */
			conn = (HttpURLConnection) u.openConnection();
			/* HTTP 出力を許可する */
			conn.setDoOutput(true);
			/* コネクションのタイムアウトを設定する */
			conn.setConnectTimeout(30000);
			/* 読み取りのタイムアウトを設定する */
			conn.setReadTimeout(30000);
			/* User-Agent を設定する */
			conn.addRequestProperty("User-Agent", getUserAgent());
			/* 受け側の形式を指定する */
			conn.addRequestProperty("Accept", "text/xml");
			/* 出力ストリームを取得する */
			os = conn.getOutputStream();
			/* 組み立てた Document をストリームに変換し、送信する */
			final Source source = new DOMSource(buildDocument(r));
			final Result dest = new StreamResult(os);
			final Transformer trans = TransformerFactory.newInstance()
					.newTransformer();
			// The identity transform serializes the DOM as XML into the body; the response is read
			// at getResponseCode.
			trans.transform(source, dest);

			/* レスポンスヘッダのステータスコードを取得する */
			result.responseCode = conn.getResponseCode();
			// succeeded becomes true as soon as any status arrives; for a non-200 status it stays
			// true and nothing is parsed.
			result.succeeded = true;
			if (HttpURLConnection.HTTP_OK == result.responseCode) {
				// レスポンスの Content-Length が 0 でない場合（不明な -1 を含む）
				if (conn.getContentLength() != 0) {
					InputStream content = conn.getInputStream();
					/* レスポンスを解析する */
					if (!readSettingsResponse(content, result)) {
						result.succeeded = false;
						Log.e("NS_Filter", "Unable to parse settings");
					}
				}
			}
		} catch (MalformedURLException ex) {
			/* URL の形式が不正な場合 */
			Log.i("NS_FamilySmile", "Invalid URL. url=" + url);
		} catch (Exception ex) {
			/* その他の理由でリクエストの送信に失敗した場合 */
			result.succeeded = false;
			Log.i("NS_FamilySmile", "Failed to request.", ex);
		} finally {
			// The output stream is closed before the disconnect, and both happen on every path.
			if (null != os) {
				try {
					os.close();
				} catch (IOException ex) {
					/* force close. */
				}
			}

			if (null != conn) {
				/* HTTP 通信に使用したコネクションを破棄する */
				conn.disconnect();
			}
		}

		return result;
	}
}
