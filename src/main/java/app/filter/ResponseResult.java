/*
 * Result holder that adds a success flag and a message to ApiResult.
 */
package app.filter;

import api.ApiResult;

public final class ResponseResult extends ApiResult {


	/**
	 * 結果
	 */
	public boolean success;

	/**
	 * メッセージ
	 */
	public String message;
}
