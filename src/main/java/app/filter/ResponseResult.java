package app.filter;

import core.ApiResult;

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
