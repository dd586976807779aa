/*
 * Holds account values as public fields that callers fill in directly, with no behaviour.
 */
package app.filter;

import base.Request;

public final class AccountRequest extends Request {


	/**
	 * パスワード
	 */
	public String password;

	/**
	 * キャリア
	 */
	public String carrier;

	/**
	 * メールアドレス
	 */
	public String mail;

	/**
	 * 端末 ID
	 */
	public String termId;
}
