/*
 * REST endpoints for importing a product's users from CSV, previewing such an import, and
 * exporting the users as CSV. Import takes base64 CSV text and a charset in a JSON body. It
 * decodes the text into a CsvImportDto and hands it to UserCsvService together with the
 * AdminSession. Preview passes the same kind of body to CsvPreviewer. Export checks locale,
 * charset and header flag from the query, gets CSV text from the service and encodes it in the
 * chosen charset for the response.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.UserCsvImportInputBean;
import com.cybozu.remote.client.system.constant.Charset;
import com.cybozu.remote.client.system.constant.Locale;
import com.cybozu.remote.client.system.controller.annotation.ProductLoginRequired;
import com.cybozu.remote.client.system.dto.CsvExportDto;
import com.cybozu.remote.client.system.dto.CsvImportDto;
import com.cybozu.remote.client.system.exception.BadRequestException;
import com.cybozu.remote.client.system.service.UserCsvService;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.common.util.SpringUtil;
import com.cybozu.remote.common.util.StringUtil;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * CSVによるユーザインポート/エクスポートを提供するコントローラ.
 */
@RestController
@ProductLoginRequired
@Transactional
public class UserCsvController {
  /**
   * File name offered in the Content-Disposition header of the export response.
   */
  private static final String EXPORT_FILENAME = "users.csv";
  @Autowired
  private UserCsvService userCsvService;
  @Autowired
  private CsvPreviewer csvPreviewer;

  /**
   * ユーザインポートするCSVを解析し、結果のプレビューを返すAPI.
   *
   * @param productId 対象のproductId
   * @param bean プレビューを取得するCSV情報
   * @return CSVを分割した二重リスト
   */
  @PostMapping("/api/products/{productId}/users/import/preview")
  public List<List<String>> getPreview(@PathVariable("productId") long productId,
    @RequestBody @Valid UserCsvImportInputBean bean) {
    // The preview is built only from the request body; productId does not reach CsvPreviewer.
    return csvPreviewer.getPreview(bean);
  }

  /**
   * CSVを解析、インポートするAPI.
   *
   * @param productId 対象のproductId
   * @param bean インポートするCSVデータ
   */
  @PostMapping("/api/products/{productId}/users/import")
  public void doImport(@PathVariable("productId") long productId,
    @RequestBody @Valid UserCsvImportInputBean bean) {
    CsvImportDto dto = new CsvImportDto();
    dto.setProductId(new BigDecimal(productId));
    dto.setSkipHeaderRow(bean.isSkipHeaderRow());
    dto.setUserIdentifierType(bean.getIdentityType());
    try {
      // The body's base64 text is decoded with the charset it names; an IllegalArgumentException
      // from the decode, such as one for malformed input, becomes a BadRequestException.
      dto.setCsv(StringUtil.base64decode(bean.getCsv(), bean.getCharset().getValue()));
    } catch (IllegalArgumentException e) {
      throw new BadRequestException(e);
    }
    // The session goes to the service with the DTO, which holds the product, header skip flag,
    // identifier type and decoded text.
    userCsvService.doImport(dto, SpringUtil.getBean(AdminSession.class));
  }

  /**
   * プロダクトユーザのCSVデータをエクスポートするAPI.
   *
   * @param productId 対象のproductId
   * @param localeStr 言語指定
   * @param charsetStr エンコード指定
   * @param useHeaderRow ヘッダ出力するかの指定
   * @return CSV
   * @throws UnsupportedEncodingException サポートされないエンコードが指定された場合
   */
  @GetMapping("/products/{productId}/-/users.csv")
  public ResponseEntity<byte[]> export(@PathVariable("productId") long productId,
    @RequestParam("locale") @Nullable String localeStr,
    @RequestParam("charset") @Nullable String charsetStr,
    @RequestParam("useHeaderRow") @Nullable Boolean useHeaderRow)
    throws UnsupportedEncodingException {
    // A locale or charset the find methods don't match comes back as null, and the check below
    // rejects it.
    Locale locale = Locale.find(localeStr);
    Charset charset = Charset.find(charsetStr);
    // All three parameters are required despite @Nullable: any one that is missing or unknown
    // gives BadRequestException before the service is called.
    if (locale == null || charset == null || useHeaderRow == null) {
      throw new BadRequestException();
    }
    CsvExportDto dto = new CsvExportDto();
    dto.setProductId(new BigDecimal(productId));
    dto.setLocale(locale);
    // The charset is not stored in the DTO; it is used only to encode the response below.
    dto.setUseHeaderRow(useHeaderRow);
    String csv = userCsvService.export(dto, SpringUtil.getBean(AdminSession.class));

    HttpHeaders headers = new HttpHeaders();
    // The charset in the Content-Type matches the one used by getBytes at the end, so the declared
    // encoding and the bytes agree.
    headers.setContentType(MediaType.parseMediaType("text/csv;charset=" + charset.getValue()));
    // This sets a form-data Content-Disposition with the name "filename" and the file name
    // users.csv.
    headers.setContentDispositionFormData("filename", EXPORT_FILENAME);
    // If the runtime does not support the charset's value, getBytes throws
    // UnsupportedEncodingException, which the method declares and passes on.
    return new ResponseEntity<>(csv.getBytes(charset.getValue()), headers, HttpStatus.OK);
  }
}
