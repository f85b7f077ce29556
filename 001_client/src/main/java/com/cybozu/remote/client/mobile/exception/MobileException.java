/*
 * Checked exception tagged with a Type whose five-digit code is appended to the standard string
 * form, so the failure category shows up wherever the exception is printed.
 */
package com.cybozu.remote.client.mobile.exception;

public class MobileException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the constructors; if null is passed, toString throws NullPointerException when
	 * it reaches getErrorCode.
	 */
	private Type type ;
	
	public MobileException(Type type) {
		this.type = type;
	}
	
	/**
	 * Passing a non-null cause makes the inherited message the cause's own toString.
	 */
	public MobileException(Throwable e, Type type) {
		super(e);
		this.type = type;
	}
	
	@Override
	public String toString() {
		// Example: type NOT_AUTHENTICATED with no message yields the class name followed by
		// "<02007>".
		return super.toString() + "<" + getErrorType().getErrorCode() + ">";
	}
	
	public Type getErrorType() {
		return this.type;
	}
	
	/**
	 * Codes share a two-digit prefix per group: 01 licensing, 02 request and device, 03 account,
	 * 99 system.
	 */
	public enum Type {
		/** システムエラー */
		SYSTEM_ERROR("99999"),

		/** ライセンス未登録 */
		LICENSE_NOT_REGISTRED("01001"), 
		/** 登録済み製品数オーバー */
		LICENSE_PRODUCT_COUNT_OVER("01002"),
		/** 登録済みユーザ数オーバー */
		LICENSE_USER_COUNT_OVER("01003"),

		/** 不正なリクエスト */
		ILLEGAL_REQUEST("02001"),
		/** アクセスポイント未登録 */
		ACCESS_POINT_NOT_FOUND("02002"),
		/** 不審なデバイス */
		STRANGE_DEVICE("02003"),
		/** ユーザがモバイル利用権限を持っていない */
		USER_HAS_NOT_MOBILE_AUTHORITY("02004"),
		/** 携帯端末が接続不可 */
		DEVICE_NOT_RELATED_TO_USER("02005"),
		/** 接続端末保存エラー */
		RELATION_ERROR("02006"),
		/** 未認証 */
		NOT_AUTHENTICATED("02007"),
		/** 製品が未設定 */
		PRODUCT_NOT_FOUND("02008"),
		/** 端末が利用済み */
		DEVICE_USED_ERROR("02009"),
		/** デバイスログの出力フォーマット不正 */
		ILLEGA_DEVICE_LOG_FORMAT("02010"),

		/** アカウント製品エラー */
		PRODUCT_ERROR("03001"),
		/** ユーザアカウント未作成 */
		USER_ACCOUNT_NOT_FOUND("03002"),
		/** 認証失敗*/
		FAIL_AUTH("03003") ;

		private String errorCode;
		Type(String errorCode) {
			this.errorCode = errorCode;
		}

		public String getErrorCode() {
			return errorCode;
		}
	}

}
