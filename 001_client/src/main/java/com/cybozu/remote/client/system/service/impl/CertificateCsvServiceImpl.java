/*
 * Converts personal certificates to and from CSV text. Export writes one row per certificate of
 * the current remote ID: five fixed columns, one flag column per product, and a remarks column.
 * Import reads the same layout back. For each row, parse validates it into a Certificate holder,
 * and doImport then creates or updates the certificate, or marks it for deletion, and syncs its
 * product links. Both directions build their product columns from productLogic.getAll(), so a
 * file's product columns only line up on import while that list keeps the same members and order.
 * After import, the collected deletions go through CertificateService and the DB cache is
 * reloaded.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.ResourceBundleContainer;
import com.cybozu.remote.client.db.entity.CertificateEntity;
import com.cybozu.remote.client.db.entity.ProductCertificateEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.logic.CertificateLogic;
import com.cybozu.remote.client.db.logic.LicenseLogic;
import com.cybozu.remote.client.db.logic.ProductCertificateLogic;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.system.constant.Charset;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.constant.Locale;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.client.system.exception.CSVParseException;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.exception.ForbiddenException;
import com.cybozu.remote.client.system.service.CertificateCsvService;
import com.cybozu.remote.client.system.service.CertificateService;
import com.cybozu.remote.common.constant.LicenseType;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.exceptions.CsvValidationException;

import jakarta.transaction.Transactional;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CertificateCsvServiceImpl implements CertificateCsvService {

	/**
	 * Export always writes zero-padded dates, e.g. 2024-03-05.
	 */
	private static final DateTimeFormatter DATE_FORMATTER =
			DateTimeFormatter.ofPattern("uuuu-MM-dd");

	/**
	 * Import accepts one- or two-digit month and day, so both 2024-3-5 and 2024-03-05 parse to the
	 * same date.
	 */
	private static final DateTimeFormatter IMPORT_DATE_FORMATTER =
			DateTimeFormatter.ofPattern("uuuu-M-d");

	/**
	 * Requires a whole-string match of 1 to 18 characters from letters, digits, space and the
	 * listed punctuation; it is applied only to friendly names of new certificates.
	 */
	private static final Pattern FRIENDLY_NAME_PATTERN =
			Pattern.compile("[0-9a-zA-Z ,':\\(\\)\\-\\+\\.\\?]{1,18}");

	/**
	 * Used with find(), so the pattern only needs to occur somewhere in the value; the full-string
	 * check is left to the parse with IMPORT_DATE_FORMATTER.
	 */
	private static final Pattern DATE_PATTERN =
			Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2}|\\d{4}/\\d{1,2}/\\d{1,2}");

	@Autowired
	private LicenseLogic licenseLogic;

	@Autowired
	private CertificateLogic certificateLogic;

	@Autowired
	private ProductLogic productLogic;

	@Autowired
	private ProductCertificateLogic productCertificateLogic;

	@Autowired
	private CertificateService certificateService;

	@Autowired
	private ResourceBundleContainer resourceBundleContainer;

	@Autowired
	private RelayClientConfig relayClientConfig;

	@Autowired
	private DBCache dbCache;

	@Override
	public String export(Charset charset, boolean useHeaderRow, Locale locale) {

		// Export is refused unless a certificate license is registered.
		if (licenseLogic.getByLicenseType(LicenseType.CERTIFICATE) == null) {
			throw new ForbiddenException();
		}

		// アクセス可能製品特定のために利用
		List<ProductEntity> products = productLogic.getAll();

		StringWriter stringWriter = new StringWriter();
		try (CSVWriter writer = new CSVWriter(stringWriter)) {

			// The header order must match createRow: ID, name, friendly name, status, expiration,
			// one column per product, then remarks.
			if (useHeaderRow) {
				List<String> header = new ArrayList<>();
				header.add(getMessage("common.certificate.certificate_id", locale));
				header.add(getMessage("common.certificate.certificate_name", locale));
				header.add(getMessage("common.certificate.friendly_name", locale));
				header.add(getMessage("common.certificate.status", locale));
				header.add(getMessage("common.certificate.expiration_date", locale));

				MessageFormat messageFormat =
						new MessageFormat(getMessage("common.csv.accessible_product", locale));

				products.forEach(productEntity -> {
					String name = productEntity.getProductName();
					// Only products of the CYBOZU_PRODUCT type get their version appended to the
					// name shown in the header.
					if (ProductType.findById(productEntity.getProductType()) == ProductType.CYBOZU_PRODUCT) {
						name = name + " " + productEntity.getProductVersion();
					}
					header.add(messageFormat.format(new String[] {name}));
				});

				header.add(getMessage("common.certificate.remarks", locale));
				writer.writeNext(header.toArray(new String[0]));
			}

			// Built from the same list and order as the header loop, so each row's flag cells sit
			// under the matching product header.
			List<BigDecimal> productIds =
					products.stream().map(ProductEntity::getProductId).collect(Collectors.toList());

			for (CertificateEntity certificateEntity : certificateLogic
					.getByCurrentRemoteIdOrderById()) {

				writer.writeNext(createRow(certificateEntity, productIds).toArray(new String[0]));
			}
		} catch (IOException ignored) {
		}
		// An IOException from writing or closing is dropped, and whatever was written so far is
		// returned.
		return stringWriter.toString();
	}

	@Override
	@Transactional
	public void doImport(String csv, boolean skipHeaderRow) throws IOException {

		// The skipped header is counted too, so line numbers passed to CSVParseException match the
		// row position in the file, starting at 1.
		int lineNumber = 0;
		// This must list products in the same order the export did, because parse maps the nth
		// flag column to the nth ID here.
		List<BigDecimal> productIds =
				productLogic.getAll().stream().map(ProductEntity::getProductId)
						.collect(Collectors.toList());
		// Deletions are collected and run once after the loop, so a row that fails to parse stops
		// the import before deletePersonalCertificates is called.
		List<BigDecimal> deleteIds = new ArrayList<>();

		try (CSVReader csvReader = new CSVReader(new StringReader(csv))) {
			if (skipHeaderRow) {
				csvReader.readNext();
				++lineNumber;
			}

			String[] line;
			while ((line = csvReader.readNext()) != null) {
				++lineNumber;
				Certificate certificate = parse(line, lineNumber, productIds);

				CertificateEntity entity;

				// A blank ID column means a new certificate; parse has already confirmed that any
				// given ID exists.
				if (certificate.getUuid() == null) {
					// 個人証明書作成
					entity = new CertificateEntity();
					entity.setRemoteId(relayClientConfig.getRemoteId());
					entity.setUuid(UUID.randomUUID().toString());
					entity.setCellularAccessKey("");
					entity.setCellularMagicWord("");
					entity.setCertPassword("");
					// isIssuedは設定しない
					entity.setFriendlyName(Strings.nullToEmpty(certificate.getFriendlyName()));
					// With an empty link set, the stale-link removal below finds nothing, and
					// every flagged product is added as a new link.
					entity.setProductCertificateEntities(Collections.emptySet());
				} else {
					// 個人証明書編集
					entity = certificateLogic.getByUuid(certificate.getUuid());

					// The delete flag is only looked at here, for rows with an existing ID. Such
					// rows are still fully validated by parse, but none of their fields are
					// updated.
					if (certificate.hasDeleteFlag()) {
						deleteIds.add(entity.getCertificateId());
						continue;
					}
				}

				entity.setCertificateName(certificate.getCertificateName());
				// The date becomes midnight at the JVM's current UTC offset, e.g. 2024-03-05 at
				// +09:00 is stored as 2024-03-04T15:00Z.
				entity.setExpireTimestamp(Timestamp.from(
						certificate.getExpiredAt().atStartOfDay()
								.toInstant(OffsetDateTime.now().getOffset())));
				entity.setIsInvalid(certificate.isInvalid());
				entity.setRemarks(certificate.getRemarks());
				certificateLogic.save(entity);

				// 利用しなくなった製品との紐付けを削除
				entity.getProductCertificateEntities().stream()
						.filter(productCertificateEntity -> !certificate.getUseProductIds()
								.contains(productCertificateEntity.getProductId()))
						.forEach(
								productCertificateEntity -> productCertificateLogic
										.delete(productCertificateEntity));

				// Links just deleted may still appear in this list, but their products are not in
				// useProductIds, so the filter below is unaffected.
				List<BigDecimal> registeredProductIds =
						entity.getProductCertificateEntities().stream()
								.map(ProductCertificateEntity::getProductId)
								.collect(Collectors.toList());

				// 新たに利用する製品との紐付けを登録
				List<BigDecimal> newProductIds = certificate.getUseProductIds().stream()
						.filter(productId -> !registeredProductIds.contains(productId))
						.collect(Collectors.toList());

				// Only products not already linked get a new ProductCertificateEntity, so
				// re-importing an unchanged file adds no links.
				for (ProductEntity productEntity : productLogic.getByProductIds(newProductIds)) {
					ProductCertificateEntity productCertificateEntity = new ProductCertificateEntity();
					productCertificateEntity.setProductEntity(productEntity);
					productCertificateEntity.setCertificateEntity(entity);
					productCertificateLogic.save(productCertificateEntity);
				}
			}

		} catch (CsvValidationException | IOException e) {
			// Reader failures while reading rows are reported as FAILED_TO_READ_CSV.
			throw new ControllerException(ErrorCode.FAILED_TO_READ_CSV, e);
		}

		if (!deleteIds.isEmpty()) {
			certificateService.deletePersonalCertificates(deleteIds);
		}

		// This runs after every import that gets past the loop, including one with no data rows.
		dbCache.reloadCertificate();

	}

	/**
	 * Builds one export row. Status is written as 1 for valid and 0 for invalid, matching the
	 * import rule where only "1" means valid.
	 */
	private List<String> createRow(CertificateEntity entity, List<BigDecimal> productIds) {
		List<String> row = new ArrayList<>();
		row.add(entity.getUuid());
		row.add(entity.getCertificateName());
		row.add(entity.getFriendlyName());
		row.add(entity.getIsInvalid() ? "0" : "1");
		row.add(DATE_FORMATTER.format(entity.getExpireTimestamp().toLocalDateTime()));

		List<BigDecimal> accessibleProductIds = productCertificateLogic
				.getAccessibleProductsByCertificateId(entity.getCertificateId()).stream()
				.map(ProductEntity::getProductId).collect(Collectors.toList());

		// Adds one cell per product in productIds order: "1" if the certificate can access that
		// product, otherwise empty.
		productIds.forEach(
				productId -> row.add(accessibleProductIds.contains(productId) ? "1" : ""));

		row.add(entity.getRemarks());
		return row;
	}

	/**
	 * Consumes the columns strictly left to right and throws CSVParseException with the line
	 * number at the first bad field.
	 */
	private Certificate parse(String[] line, int lineNumber, List<BigDecimal> productIds) {

		LinkedList<String> columns = Lists.newLinkedList(Arrays.asList(line));

		// A row needs five fixed columns, one per product, and remarks. For example, with 3
		// products a row needs at least 9 columns, and a 10th is read as the delete flag.
		if (columns.size() < productIds.size() + 6) {
			throw new CSVParseException(ErrorCode.CSV_COLUMNS_NOT_ENOUGH, lineNumber);
		}

		Certificate certificate = new Certificate();

		// 個人証明書ID
		String uuid = columns.pop();
		// A non-empty ID must belong to an existing certificate, otherwise the row fails with
		// CERTIFICATE_ID_NOT_FOUND.
		if (!Strings.isNullOrEmpty(uuid)) {
			try {
				if (certificateLogic.getByUuid(uuid) == null) {
					throw new CSVParseException(ErrorCode.CERTIFICATE_ID_NOT_FOUND, lineNumber);
				}
				certificate.setUuid(uuid);
			} catch (NumberFormatException e) {
				throw new CSVParseException(ErrorCode.INVALID_CERTIFICATE_ID, lineNumber);
			}
		}

		// 個人証明書名
		String certificateName = columns.pop();
		// The name is required and may be at most 1000 characters.
		if (Strings.isNullOrEmpty(certificateName) || certificateName.length() > 1000) {
			throw new CSVParseException(ErrorCode.INVALID_CERTIFICATE_NAME, lineNumber);
		}
		certificate.setCertificateName(certificateName);

		// フレンドリ名・ステータス・有効期限
		String friendlyName = columns.pop();
		// Any status other than exactly "1", including an empty one, marks the certificate
		// invalid.
		String status = columns.pop();
		String expiredAtStr = columns.pop();

		// uuidがある＝編集モードの場合、フレンドリ名は無視
		if (certificate.getUuid() == null) {
			// In edit mode the friendly name column is read but ignored. For new rows an empty
			// value leaves it null, which doImport turns into "".
			if (!Strings.isNullOrEmpty(friendlyName)) {
				if (!FRIENDLY_NAME_PATTERN.matcher(friendlyName).matches()) {
					throw new CSVParseException(ErrorCode.INVALID_FRIENDLY_NAME, lineNumber);
				}
				certificate.setFriendlyName(friendlyName);
			}
		}

		// 証明書ステータス
		certificate.setInvalid(!"1".equals(status));

		// 有効期限
		try {
			// For example, "2024/3/5" passes the pattern, becomes "2024-3-5" and parses to March
			// 5. "2024-13-01" passes the pattern but fails the parse, and both kinds of failure
			// report INVALID_EXPIRE_DATE.
			if (!DATE_PATTERN.matcher(expiredAtStr).find()) {
				throw new CSVParseException(ErrorCode.INVALID_EXPIRE_DATE, lineNumber);
			}
			certificate.setExpiredAt(
					LocalDate.parse(expiredAtStr.replace("/", "-"), IMPORT_DATE_FORMATTER));
		} catch (DateTimeParseException e) {
			throw new CSVParseException(ErrorCode.INVALID_EXPIRE_DATE, lineNumber);
		}

		// アクセス可能製品
		List<BigDecimal> useProductIds = new ArrayList<>();
		// Only an exact "1" grants access to the product; an empty cell or any other value does
		// not.
		for (BigDecimal productId : productIds) {
			if ("1".equals(columns.pop())) {
				useProductIds.add(productId);
			}
		}
		certificate.setUseProductIds(useProductIds);

		// 備考
		String remarks = columns.pop();
		// Remarks may be empty but not longer than 1000 characters.
		if (remarks.length() > 1000) {
			throw new CSVParseException(ErrorCode.INVALID_REMARKS, lineNumber);
		}
		certificate.setRemarks(remarks);

		// 削除フラグ
		if (!columns.isEmpty() && "1".equalsIgnoreCase(columns.pop())) {
			// The flag is set only when an extra column after remarks holds "1"; any columns
			// beyond that are ignored.
			certificate.setHasDeleteFlag(true);
		}

		return certificate;
	}

	/**
	 * ResourceBundleContainerからメッセージを取得する
	 *
	 * @param key    メッセージのキー
	 * @param locale 言語
	 * @return 指定したキーに対応するメッセージ
	 */
	private String getMessage(String key, Locale locale) {
		// Converts the application's Locale constant to the standard locale used for the bundle
		// lookup.
		return resourceBundleContainer.getMessage(key, locale.getStandardLocale());
	}

	/**
	 * Holds one validated import row; a null uuid means the row creates a new certificate.
	 */
	static class Certificate {

		private String uuid;
		private String certificateName;
		private String friendlyName;
		private boolean isInvalid;
		private LocalDate expiredAt;
		private String remarks;
		private List<BigDecimal> useProductIds;
		private boolean hasDeleteFlag = false;

		public String getUuid() {
			return uuid;
		}

		public void setUuid(String uuid) {
			this.uuid = uuid;
		}

		public String getCertificateName() {
			return certificateName;
		}

		public void setCertificateName(String certificateName) {
			this.certificateName = certificateName;
		}

		public String getFriendlyName() {
			return friendlyName;
		}

		public void setFriendlyName(String friendlyName) {
			this.friendlyName = friendlyName;
		}

		public boolean isInvalid() {
			return isInvalid;
		}

		public void setInvalid(boolean invalid) {
			isInvalid = invalid;
		}

		public LocalDate getExpiredAt() {
			return expiredAt;
		}

		public void setExpiredAt(LocalDate expiredAt) {
			this.expiredAt = expiredAt;
		}

		public String getRemarks() {
			return remarks;
		}

		public void setRemarks(String remarks) {
			this.remarks = remarks;
		}

		public List<BigDecimal> getUseProductIds() {
			return useProductIds;
		}

		public void setUseProductIds(List<BigDecimal> useProductIds) {
			this.useProductIds = useProductIds;
		}

		public boolean hasDeleteFlag() {
			return hasDeleteFlag;
		}

		public void setHasDeleteFlag(boolean hasDeleteFlag) {
			this.hasDeleteFlag = hasDeleteFlag;
		}
	}
}
