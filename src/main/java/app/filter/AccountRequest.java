package app.filter;

import base.Request;

public final class AccountRequest extends Request {


	/**
	 * ユーザー名
	 */
	public String username;

	/**
	 * パスワード
	 */
	public String password;

	/**
	 * HOST
	 */
	public String host;

	/**
	 * トークン
	 */
	public String token;
}
