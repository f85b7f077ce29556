/*
 * Turns exceptions thrown by the controllers in this package into HTTP responses, each handler
 * choosing a status and sometimes an ErrorOutputBean or ValidationErrorOutputBean body. Spring
 * picks the handler whose exception type is the closest match, so handleException only receives
 * exceptions that no more specific handler here covers. Field validation errors pass through
 * convertFieldError and then mergeFieldError, which turn dotted field paths into nested maps and
 * group sibling fields under a shared parent. Several handlers answer 420 with the exception's own
 * error code, while the not-found, unauthorized, forbidden and unreadable-body cases send a bare
 * status.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.ErrorOutputBean;
import com.cybozu.remote.client.system.bean.ValidationErrorOutputBean;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.constant.ValidationErrorCode;
import com.cybozu.remote.client.system.exception.APIException;
import com.cybozu.remote.client.system.exception.AuthenticationFailureException;
import com.cybozu.remote.client.system.exception.BadRequestException;
import com.cybozu.remote.client.system.exception.CSVParseException;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.exception.ForbiddenException;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.exception.UnauthorizedException;
import com.cybozu.remote.client.system.exception.ValidateException;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * コントローラにおけるハンドリング対象例外の取り扱いを行うクラスです.
 * <p>
 * Spring Boot がRESTful APIのエラーハンドリングをサポートする際の例外ハンドラの担当アノテーションは {@code @ControllerAdvice}
 * アノテーションを使用します.<br>
 * </p>
 * <p>
 * 各API毎で{@code @ExceptionHandler}アノテーションを使用して例外ハンドラを用意している場合は
 * グローバルな{@code @ControllerAdvice}より優先されます.
 * </p>
 *
 * @see ControllerAdvice
 * @see ExceptionHandler
 */
@ControllerAdvice(basePackages = "com.cybozu.remote.client.system.controller")
public class ExceptionHandlerAdvice {

    /**
     * Only handleException, handleMethodArgumentNotValidException and handleControllerException
     * write to this logger; the other handlers return without logging.
     */
    private Logger logger = LoggerFactory.getLogger(ExceptionHandlerAdvice.class);

    /**
     * コントローラ内で発生した例外をハンドリングするメソッドです.
     *
     * @param e ハンドリング対象の例外
     * @return ステータスコード500(Internal Server Error)または例外のHTTPステータス, エラーコードSYSTEM_ERRORのJSONボディ
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<ErrorOutputBean> handleException(Exception e) {
        logger.error("handleException", e);
        // The code is never reassigned below, so every response from this handler carries
        // SYSTEM_ERROR, and only the status can differ from the 500 default.
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        ErrorCode code = ErrorCode.SYSTEM_ERROR;
        // A client-side HTTP error keeps its own status, so a 404 received from a RestTemplate
        // call is answered with 404 and a SYSTEM_ERROR body instead of 500.
        if (e instanceof HttpClientErrorException) {
            // 例外にHTTPステータスがある場合
            status = (HttpStatus) ((HttpClientErrorException) e).getStatusCode();
        }
        ErrorOutputBean errorOutputBean = new ErrorOutputBean();
        errorOutputBean.setCode(code);
        return new ResponseEntity<>(errorOutputBean, status);
    }

    /**
     * 入力パラメータの検証エラーとなる例外をハンドリングするメソッドです.
     *
     * @param e ハンドリング対象の例外
     * @return グローバルエラーがある場合はステータスコード420(Method Failure)の{@link ErrorOutputBean},
     *         それ以外はステータスコード400(BAD_REQUEST)の{@link ValidationErrorOutputBean}
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<?> handleMethodArgumentNotValidException(MethodArgumentNotValidException e) {
        BindingResult result = e.getBindingResult();
        // Logs the binding result's text, not a stack trace, so the log lists the rejected fields
        // and messages.
        logger.error(result.toString());

        // Only the first global (object-level) error is used, and its default message is looked up
        // as an ErrorCode name; when any global error exists, all field errors are dropped and the
        // response is 420 instead of 400.
        Optional<ObjectError> globalError = result.getGlobalErrors().stream().findFirst();

        if (globalError.isPresent()) {
            ErrorOutputBean errorOutputBean = new ErrorOutputBean();
            errorOutputBean.setCode(ErrorCode.find(globalError.get().getDefaultMessage()));
            return new ResponseEntity<>(errorOutputBean, HttpStatus.METHOD_FAILURE);
        }

        ValidationErrorOutputBean validationErrorOutputBean = new ValidationErrorOutputBean();
        // A mutable HashMap is needed because mergeFieldError writes into it, while
        // convertFieldError returns immutable maps.
        Map<String, Object> errors = new HashMap<>();
        // Each field error's default message is looked up as a ValidationErrorCode; errors on
        // "user.name" and "user.mail" become {user: {name: ..., mail: ...}}.
        for (FieldError fieldError : result.getFieldErrors()) {
            mergeFieldError(errors, convertFieldError(
                    fieldError.getField(), ValidationErrorCode.find(fieldError.getDefaultMessage())));
        }

        // With no global and no field errors, the response is still 400, with an empty fields map.
        validationErrorOutputBean.setFields(errors);
        return new ResponseEntity<>(validationErrorOutputBean, HttpStatus.BAD_REQUEST);
    }

    /**
     * 入力パラメータの検証エラーとなる例外をハンドリングするメソッドです.
     *
     * @param e ハンドリング対象の例外
     * @return ステータスコード400(BAD_REQUEST), 項目ごとのエラーコードの{@link ValidationErrorOutputBean}
     */
    @ExceptionHandler(ValidateException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ValidationErrorOutputBean handleValidateException(ValidateException e) {
        // Only the single field carried by the exception is reported; a dotted name such as "a.b"
        // is nested as {a: {b: code}}.
        ValidationErrorOutputBean json = new ValidationErrorOutputBean();
        json.setFields(convertFieldError(e.getField(), e.getCode()));
        return json;
    }

    /**
     * Splits at the first dot and recurses on the rest, so "a.b.c" with code X gives {a: {b: {c:
     * X}}} and a name without a dot gives {name: X}; field must be non-null, and Guava's
     * ImmutableMap.of rejects null keys and values, so code must be non-null too.
     */
    private Map<String, Object> convertFieldError(String field, ValidationErrorCode code) {
        if (!field.contains(".")) {
            return ImmutableMap.of(field, code);
        }
        return ImmutableMap.of(field.substring(0, field.indexOf(".")),
                convertFieldError(field.substring(field.indexOf(".") + 1), code));
    }

    /**
     * 同じ親を持つ項目のエラーを、親の下にまとめて追加します.
     */
    @SuppressWarnings("unchecked")
    private void mergeFieldError(Map<String, Object> errors, Map<String, Object> error) {
        // A key not yet present is added as is; for a present key, two maps are merged recursively
        // and otherwise the newer value replaces the older, so two errors on the same leaf
        // "user.name" leave only the later code.
        error.forEach((key, value) -> errors.merge(key, value, (older, newer) -> {
            if (!(older instanceof Map) || !(newer instanceof Map)) {
                return newer;
            }
            // The older map is copied before merging because it may be an immutable map from
            // convertFieldError, and the copy keeps the caller's maps unchanged.
            Map<String, Object> merged = new HashMap<>((Map<String, Object>) older);
            mergeFieldError(merged, (Map<String, Object>) newer);
            return merged;
        }));
    }

    /**
     * HTTPリクエストのメッセージボディを正常に読み込めない例外をハンドリングするメソッドです.
     *
     * @param e ハンドリング対象の例外
     * @return ステータスコード400(Bad Request), ボディなし
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public void handleHttpMessageNotReadableException(final HttpMessageNotReadableException e) {
        // ボディなし
    }

    /**
     * 入力パラメータの検証エラーとなる例外をハンドリングするメソッドです.
     *
     * @param e ハンドリング対象の例外
     * @return ステータスコード400(BAD_REQUEST)
     */
    @ExceptionHandler(BadRequestException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public void handleBadRequestException(final BadRequestException e) {
        // ボディなし
    }

    /**
     * コントローラ内で発生した例外をハンドリングするメソッドです.
     *
     * @param e ハンドリング対象の例外
     * @return ステータスコード420(Method Failure), エラーコードはControllerExceptionに設定されたもの
     */
    @ExceptionHandler(ControllerException.class)
    @ResponseStatus(HttpStatus.METHOD_FAILURE)
    @ResponseBody
    public ErrorOutputBean handleControllerException(ControllerException e) {
        // Unlike the API and CSV handlers, this one logs the full stack trace before returning the
        // code set on the exception with status 420.
        logger.error("handleControllerException", e);
        ErrorOutputBean errorOutputBean = new ErrorOutputBean();
        errorOutputBean.setCode(e.getErrorCode());
        return errorOutputBean;
    }

    /**
     * CSV解析に失敗した時の例外をハンドリングするメソッドです.
     *
     * @param e ハンドリング対象の例外
     * @return ステータスコード420(Method Failure), エラーコードはCSVParseExceptionに設定されたもの
     */
    @ExceptionHandler(CSVParseException.class)
    @ResponseStatus(HttpStatus.METHOD_FAILURE)
    @ResponseBody
    public ErrorOutputBean handleCSVParseException(CSVParseException e) {
        ErrorOutputBean errorOutputBean = new ErrorOutputBean();
        errorOutputBean.setCode(e.getErrorCode());
        // The line number is sent as text in value, next to the error code, so the client can see
        // which CSV row failed to parse.
        errorOutputBean.setValue(String.valueOf(e.getLineNumber()));
        return errorOutputBean;
    }

    /**
     * API操作中に発生した例外をハンドリングするメソッドです.
     *
     * @param e ハンドリング対象の例外
     * @return ステータスコード420(Method Failure), エラーコードはAPIExceptionに設定されたもの
     */
    @ExceptionHandler(APIException.class)
    @ResponseStatus(HttpStatus.METHOD_FAILURE)
    @ResponseBody
    public ErrorOutputBean handleAPIException(APIException e) {
        // Passes the exception's error code through unchanged with status 420 and logs nothing.
        ErrorOutputBean errorOutputBean = new ErrorOutputBean();
        errorOutputBean.setCode(e.getErrorCode());
        return errorOutputBean;
    }

    /**
     * 認証に失敗した時の例外をハンドリングするメソッドです.
     *
     * @param e ハンドリング対象の例外
     * @return ステータスコード401(Unauthorized), エラーコードはAuthenticationFailureExceptionに設定されたもの
     */
    @ExceptionHandler(AuthenticationFailureException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @ResponseBody
    public ErrorOutputBean handleAuthenticationFailureException(AuthenticationFailureException e) {
        // Answers 401 with an error-code body, unlike handleUnauthorizedException below, which
        // also answers 401 but sends no body.
        ErrorOutputBean errorOutputBean = new ErrorOutputBean();
        errorOutputBean.setCode(e.getErrorCode());
        return errorOutputBean;
    }

    /**
     * 存在しないリソースが操作対象となった場合に発生する例外をハンドリングするメソッドです.
     *
     * @return ステータスコード404(Not Found). ボディなし
     */
    @ExceptionHandler(NotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public void handleNotFoundException() {
        /*
         * 例外オブジェクトそのものにはログ出力程度の役割しかないのでRESTful APIではスルーしています.
         * 例外を特定のエラーコードのレスポンスにする場合は他のハンドラと同様に実装するのが良いです.
         */
    }

    /**
     * 認証されていないリソースが操作対象となった場合に発生する例外をハンドリングするメソッドです.
     *
     * @return ステータスコード401(Unauthorized). ボディなし
     */
    @ExceptionHandler(UnauthorizedException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public void handleUnauthorizedException() {
        /*
         * 例外オブジェクトそのものにはログ出力程度の役割しかないのでRESTful APIではスルーしています.
         * 例外を特定のエラーコードのレスポンスにする場合は他のハンドラと同様に実装するのが良いです.
         */
    }

    /**
     * 許可されていない操作となった場合に発生する例外をハンドリングするメソッドです.
     *
     * @return ステータスコード403(Forbidden). ボディなし
     */
    @ExceptionHandler(ForbiddenException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public void handleForbiddenException() {

        /*
         * 例外オブジェクトそのものにはログ出力程度の役割しかないのでRESTful APIではスルーしています.
         * 例外を特定のエラーコードのレスポンスにする場合は他のハンドラと同様に実装するのが良いです.
         */
    }

}
