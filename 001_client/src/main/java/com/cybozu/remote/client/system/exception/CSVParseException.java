package com.cybozu.remote.client.system.exception;

import com.cybozu.remote.client.system.constant.ErrorCode;

/**
 * CSVの解析に失敗した場合の例外です. ステータスコード420とエラーコード, 行番号を返します.
 */
public class CSVParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    private final int lineNumber;

    /**
     * The line number is stored as the caller passes it; the constructor does not check whether it
     * is 0- or 1-based or in range.
     */
    public CSVParseException(ErrorCode errorCode, int lineNumber) {
        super(errorCode + " line:" + lineNumber);
        this.errorCode = errorCode;
        this.lineNumber = lineNumber;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
