/*
 * Manages relay certificates. It builds the master certificate view from the relay configuration,
 * and it issues, lists, updates and deletes personal certificates along with their links to
 * products. Issuing calls the license API, decodes the returned base64 certificate into a .pfx
 * file under the certificate directory, and then stores a CertificateEntity; if that database step
 * fails, the file is removed again. Every public method that writes ends with
 * dbCache.reloadCertificate(), so the cache follows the rows just changed. Product access entries
 * join an access key and magic word into a token path, and whether each product's common API is
 * reachable is probed and then stored in CommonApiInfoCache for later calls.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.RemoteEnv;
import com.cybozu.remote.client.api.CybozuAPI;
import com.cybozu.remote.client.api.client.APIClient;
import com.cybozu.remote.client.api.impl.CommonApiInfo;
import com.cybozu.remote.client.db.entity.CertificateEntity;
import com.cybozu.remote.client.db.entity.ProductCertificateEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.entity.ProductUrlEntity;
import com.cybozu.remote.client.db.logic.CertificateLogic;
import com.cybozu.remote.client.db.logic.ProductCertificateLogic;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.db.logic.ProductUrlLogic;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.system.api.CommonApiInfoCache;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.client.system.dto.CertificateDto;
import com.cybozu.remote.client.system.dto.CertificateSearchConditionDto;
import com.cybozu.remote.client.system.dto.PersonalCertificateDto;
import com.cybozu.remote.client.system.dto.PersonalCertificateIssueDto;
import com.cybozu.remote.client.system.dto.PersonalCertificateResponseDto;
import com.cybozu.remote.client.system.dto.PersonalCertificateUpdateDto;
import com.cybozu.remote.client.system.dto.ProductAccessDto;
import com.cybozu.remote.client.system.exception.APIException;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.license.LicenseAPIClient;
import com.cybozu.remote.client.system.service.CertificateService;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;

import jakarta.transaction.Transactional;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CertificateServiceImpl implements CertificateService {

  private Logger logger = LoggerFactory.getLogger(CertificateServiceImpl.class);

  /**
   * Put in front of the remote id to form the master certificate's friendly name; for example,
   * remote id R1 gives "relay,R1".
   */
  private static final String MASTER_CERT_FRIENDLY_NAME_PREFIX = "relay,";

  @Autowired
  private RelayClientConfig relayClientConfig;
  @Autowired
  private RelayClientProperties relayClientProperties;

  @Autowired
  private ProductLogic productLogic;

  @Autowired
  private ProductUrlLogic productUrlLogic;

  @Autowired
  private CertificateLogic certificateLogic;

  @Autowired
  private ProductCertificateLogic productCertificateLogic;

  @Autowired
  private CommonApiInfoCache cache;

  @Autowired
  private LicenseAPIClient licenseAPIClient;

  /**
   * Reloaded after each write here, so its cached certificate data follows the changes made by
   * this service.
   */
  @Autowired
  private DBCache dbCache;

  @Override
  public CertificateDto getMasterCertificate() {
    // A null remote id means there is no master certificate, so the lookup is reported as not
    // found instead of building a name such as "relay,null".
    if (relayClientConfig.getRemoteId() == null) {
      throw new NotFoundException();
    }

    CertificateDto certificateDto = new CertificateDto();
    certificateDto.setInvalid(relayClientConfig.isMasterCertificateInvalid());
    certificateDto.setFriendlyName(MASTER_CERT_FRIENDLY_NAME_PREFIX + relayClientConfig.getRemoteId());
    certificateDto.setPassword(relayClientConfig.getCertificatePassword());
    // Every product, oldest first, gets an access entry whose token uses the relay's own remote id
    // and magic word instead of a personal key.
    certificateDto.setProductAccessDtos(productLogic
        .getAllOrderByCreateTimestamp()
        .stream()
        .map(productEntity -> createProductAccessDto(
            productEntity,
            relayClientConfig.getRemoteId(),
            relayClientConfig.getMagicWord()))
        .collect(Collectors.toList()));
    return certificateDto;
  }

  @Override
  public List<PersonalCertificateDto> getPersonalCertificates(CertificateSearchConditionDto conditionDto) {
    // Search results come back without product lists; only getPersonalCertificate attaches
    // products.
    return certificateLogic
        .search(conditionDto)
        .stream()
        .map(this::convertToPersonalCertificateDto)
        .collect(Collectors.toList());
  }

  @Override
  public List<PersonalCertificateDto> getAccessibleCertificates(BigDecimal productId) {
    // Only links that belong to both this product and the configured remote id are followed to
    // their certificates.
    return productCertificateLogic
        .getListByProductIdAndRemoteId(productId, relayClientConfig.getRemoteId())
        .stream()
        .map(ProductCertificateEntity::getCertificateEntity)
        .map(this::convertToPersonalCertificateDto)
        .collect(Collectors.toList());
  }

  @Override
  public List<PersonalCertificateDto> getAllCertificates() {
    return certificateLogic
        .getByCurrentRemoteIdOrderById()
        .stream()
        .map(this::convertToPersonalCertificateDto)
        .collect(Collectors.toList());
  }

  @Override
  public PersonalCertificateDto getPersonalCertificate(BigDecimal certificateId) {
    CertificateEntity entity = certificateLogic.getByCertificateId(certificateId);
    if (entity == null) {
      throw new NotFoundException();
    }
    PersonalCertificateDto dto = convertToPersonalCertificateDto(entity);
    // Only an issued certificate has an access key and magic word, so the product list with access
    // tokens is built only for issued ones; the others get an empty list.
    if (entity.isIssued()) {
      dto.setProducts(productCertificateLogic
          .getAccessibleProductsByCertificateId(certificateId)
          .stream()
          .map(productEntity -> createProductAccessDto(
              productEntity,
              entity.getCellularAccessKey(),
              entity.getCellularMagicWord()))
          .collect(Collectors.toList()));
    } else {
      dto.setProducts(Collections.emptyList());
    }
    return dto;
  }

  @Override
  @Transactional
  public BigDecimal issuePersonalCertificate(PersonalCertificateIssueDto dto) {
    // The API call and the file write happen before any database work; a failure there throws
    // ControllerException and nothing is saved.
    PersonalCertificateResponseDto response = issueCertificate(dto.getFriendlyName());
    try {
      CertificateEntity entity = save(dto, response);
      dbCache.reloadCertificate();
      return entity.getCertificateId();
    } catch (Exception e) {
      try {
        // Removes the .pfx that issueCertificate wrote, so a failed save leaves no stray file; a
        // delete error is ignored so that the original exception is the one rethrown.
        Files.deleteIfExists(getCertFilePath(response.getUuid()));
      } catch (IOException e1) {
        // 何もしない
      }
      // The try block throws only unchecked exceptions, so e can be rethrown unchanged, and as a
      // RuntimeException it marks the transaction for rollback of the rows written by save.
      throw e;
    }
  }

  @Override
  @Transactional
  public void deletePersonalCertificate(BigDecimal certificateId) throws IOException {
    CertificateEntity entity = certificateLogic.getByCertificateId(certificateId);
    if (entity == null) {
      // A missing id counts as already deleted and returns quietly, without a cache reload.
      return;
    }

    //まずDBから消す
    certificateLogic.delete(entity);
    // deleteIfExists does not fail if the file is already gone.
    Files.deleteIfExists(getCertFilePath(entity.getUuid()));

    dbCache.reloadCertificate();

  }

  @Override
  @Transactional
  public void deletePersonalCertificates(List<BigDecimal> certificateIds) throws IOException {
    // UUIDs are collected so that files are removed only after every row deletion has been issued;
    // ids with no entity are skipped.
    List<String> deletedUuids = new ArrayList<>();
    for (BigDecimal certificateId : certificateIds) {
      CertificateEntity entity = certificateLogic.getByCertificateId(certificateId);
      if (entity == null) {
        continue;
      }
      certificateLogic.delete(entity);
      deletedUuids.add(entity.getUuid());
    }
    for (String uuid : deletedUuids) {
      Files.deleteIfExists(getCertFilePath(uuid));
    }
    // One reload covers the whole batch.
    dbCache.reloadCertificate();
  }

  @Override
  @Transactional
  public void updateAccessibleCertificates(BigDecimal productId, List<BigDecimal> certificateIds) {
    ProductEntity productEntity = productLogic.getByProductId(productId);
    if (productEntity == null) {
      throw new NotFoundException();
    }
    // The current links for this product under the configured remote id; this one list drives both
    // the removal step and the add step below.
    List<ProductCertificateEntity> productCertificateEntities =
        productCertificateLogic.getListByProductIdAndRemoteId(productId, relayClientConfig.getRemoteId());
    //対象外になった証明書の紐付けを削除する
    productCertificateEntities.stream()
        .filter(entity -> {
          // Example: linked {1,2}, requested {2,3}; link 1 is removed here, 2 stays, and 3 is
          // added below.
          return !certificateIds.contains(entity.getCertificateId());
        })
        .forEach(entity -> productCertificateLogic.delete(entity));
    //登録済みの証明書一覧
    List<BigDecimal> registeredCertificateIds =
        productCertificateEntities.stream()
            .map(ProductCertificateEntity::getCertificateId)
            .collect(Collectors.toList());
    //新しく紐付ける証明書を登録する
    certificateLogic.getByIds(certificateIds)
        .stream()
        .filter(certificateEntity -> !registeredCertificateIds.contains(certificateEntity.getCertificateId()))
        .forEach(certificateEntity -> {
          // A link is created only for a certificate returned by getByIds that is not already
          // linked, so an id is never linked twice.
          ProductCertificateEntity productCertificateEntity = new ProductCertificateEntity();
          productCertificateEntity.setProductEntity(productEntity);
          productCertificateEntity.setCertificateEntity(certificateEntity);
          productCertificateLogic.save(productCertificateEntity);
        });

    dbCache.reloadCertificate();
  }

  @Override
  @Transactional
  public void updateStatus(BigDecimal certificateId, boolean isInvalid) {
    CertificateEntity entity = certificateLogic.getByCertificateId(certificateId);
    if (entity == null) {
      throw new NotFoundException();
    }
    // Only the invalid flag changes; the issued state and the product links stay as they are.
    entity.setIsInvalid(isInvalid);
    certificateLogic.save(entity);
    dbCache.reloadCertificate();
  }

  @Override
  @Transactional
  public void updatePersonalCertificate(PersonalCertificateUpdateDto dto) {
    CertificateEntity entity = certificateLogic.getByCertificateId(dto.getCertificateId());
    if (entity == null) {
      throw new NotFoundException();
    }
    //証明書情報更新
    entity.setCertificateName(dto.getName());
    entity.setRemarks(dto.getRemarks());
    // The expiry date becomes midnight at the start of that day in the JVM's current UTC offset;
    // at +09:00 that is 15:00 UTC on the previous day.
    entity.setExpireTimestamp(Timestamp.from(dto.getExpiredAt().atStartOfDay().toInstant(OffsetDateTime.now().getOffset())));
    certificateLogic.save(entity);
    //解除されている製品一覧取得
    List<ProductCertificateEntity> registered = productCertificateLogic.getListByCertificateId(dto.getCertificateId());
    //対象外になった製品の紐付けを削除
    registered.stream()
        .filter(productCertificateEntity -> !dto.getProductIds().contains(productCertificateEntity.getProductId()))
        .forEach(productCertificateEntity -> productCertificateLogic.delete(productCertificateEntity));
    // Ids are taken from the list read before the deletions, so a product that is kept is not
    // linked a second time.
    List<BigDecimal> registeredProductIds = registered.stream()
        .map(ProductCertificateEntity::getProductId)
        .collect(Collectors.toList());
    //新しく解除する製品を追加
    for (BigDecimal productId : dto.getProductIds()) {
      if (registeredProductIds.contains(productId)) {
        continue;
      }
      ProductEntity productEntity = productLogic.getByProductId(productId);
      if (productEntity == null) {
        //存在しない製品はスキップ
        continue;
      }
      ProductCertificateEntity productCertificateEntity = new ProductCertificateEntity();
      productCertificateEntity.setCertificateEntity(entity);
      productCertificateEntity.setProductEntity(productEntity);
      productCertificateLogic.save(productCertificateEntity);
    }

    dbCache.reloadCertificate();
  }

  @Override
  @Transactional
  public void issuePersonalCertificateIfNotExist(BigDecimal certificateId) {
    CertificateEntity entity = certificateLogic.getByCertificateId(certificateId);
    if (entity == null) {
      throw new NotFoundException();
    }
    //既に発行済みなら何もしない
    if (entity.isIssued()) {
      return;
    }
    // The stored friendly name is sent as it is, even if it is null or empty; below, a null or
    // empty name is replaced by the returned UUID.
    PersonalCertificateResponseDto response = issueCertificate(entity.getFriendlyName());
    entity.setUuid(response.getUuid());
    entity.setCellularAccessKey(response.getAccessKey());
    entity.setCellularMagicWord(response.getMagicWord());
    entity.setCertPassword(response.getCertificatePassword());
    // Here both null and empty fall back to the UUID, whereas save falls back only on null.
    if (Strings.isNullOrEmpty(entity.getFriendlyName())) {
      entity.setFriendlyName(response.getUuid());
    }
    entity.setIssued(true);

    try {
      certificateLogic.save(entity);
    } catch (Exception e) {
      try {
        // Same cleanup as in issuePersonalCertificate: the new .pfx is removed if the updated row
        // cannot be saved.
        Files.deleteIfExists(getCertFilePath(response.getUuid()));
      } catch (IOException e1) {
        // 何もしない
      }
      throw e;
    }

    dbCache.reloadCertificate();
  }

  /**
   * ライセンスAPIで個人証明書を発行し、証明書ファイルをローカルの所定のディレクトリに格納する.<br>
   *
   * @param friendlyName フレンドリ名
   * @return 発行APIのレスポンス
   */
  private PersonalCertificateResponseDto issueCertificate(String friendlyName) {

    Path certDir = Paths.get(RemoteEnv.getCertDir());
    PersonalCertificateResponseDto response;

    try {
      response = licenseAPIClient.issuePersonalCertificate(friendlyName);
      // createDirectory makes only the last path element, so the parent of the cert directory must
      // already exist; a failure here is reported with the same download error code as an API
      // failure.
      if (!Files.isDirectory(certDir)) {
        Files.createDirectory(certDir);
      }
    } catch (Exception e) {
      logger.error("error", e);
      throw new ControllerException(ErrorCode.FAILED_TO_DOWNLOAD_CERTIFICATE, e);
    }

    Path certFile = getCertFilePath(response.getUuid());
    try {
      // Files.write with no options creates the file or overwrites one with the same UUID;
      // malformed base64 makes Guava throw IllegalArgumentException, which this IOException
      // handler does not catch.
      Files.write(certFile, BaseEncoding.base64().decode(response.getBase64EncodedCertificate()));
    } catch (IOException e) {
      logger.error("error", e);
      throw new ControllerException(ErrorCode.FAILED_TO_WRITE_CERTIFICATE, e);
    }

    return response;
  }

  private CertificateEntity save(PersonalCertificateIssueDto dto, PersonalCertificateResponseDto response) {
    CertificateEntity entity = new CertificateEntity();
    // The owning remote id comes from the relay configuration, which the listing and linking
    // queries filter on.
    entity.setRemoteId(relayClientConfig.getRemoteId());
    entity.setUuid(response.getUuid());
    entity.setCellularAccessKey(response.getAccessKey());
    entity.setCellularMagicWord(response.getMagicWord());
    entity.setCertificateName(dto.getName());
    entity.setExpireTimestamp(Timestamp.from(dto.getExpiredAt().atStartOfDay().toInstant(OffsetDateTime.now().getOffset())));
    entity.setRemarks(dto.getRemarks());
    // Only a null friendly name falls back to the UUID; an empty string is stored as it is.
    entity.setFriendlyName(Optional.ofNullable(dto.getFriendlyName()).orElse(response.getUuid()));
    entity.setCertPassword(response.getCertificatePassword());
    entity.setIssued(true);
    entity.setIsInvalid(false);
    certificateLogic.save(entity);

    // Only products that getByProductIds returns are linked, and each link is saved after the
    // certificate row so it can refer to it.
    productLogic.getByProductIds(dto.getProductIds()).forEach(productEntity -> {
      ProductCertificateEntity productCertificateEntity = new ProductCertificateEntity();
      productCertificateEntity.setCertificateEntity(entity);
      productCertificateEntity.setProductEntity(productEntity);
      productCertificateLogic.save(productCertificateEntity);
    });
    return entity;
  }

  private PersonalCertificateDto convertToPersonalCertificateDto(CertificateEntity entity) {
    PersonalCertificateDto dto = new PersonalCertificateDto();
    dto.setCertificateId(entity.getCertificateId());
    dto.setName(entity.getCertificateName());
    dto.setInvalid(entity.getIsInvalid());
    // Timestamps are converted in the JVM default zone, the same zone whose offset was used to
    // store the expiry, so the stored day reads back as the same date while that offset is
    // unchanged. The expire, create and modify timestamps are read without null checks, so they
    // must be set.
    dto.setExpiredAt(entity.getExpireTimestamp().toLocalDateTime().toLocalDate());
    // Last access is empty until the certificate has been used, so it is the only timestamp that
    // may be null.
    if (entity.getLastAccessTimestamp() != null) {
      dto.setLastAccess(entity.getLastAccessTimestamp().toLocalDateTime());
    }
    dto.setCreatedAt(entity.getCreateTimestamp().toLocalDateTime());
    dto.setUpdatedAt(entity.getModifyTimestamp().toLocalDateTime());
    dto.setRemarks(entity.getRemarks());
    dto.setFriendlyName(entity.getFriendlyName());
    dto.setUuid(entity.getUuid());
    dto.setPassword(entity.getCertPassword());
    dto.setIssued(entity.isIssued());
    return dto;
  }

  private ProductAccessDto createProductAccessDto(ProductEntity productEntity, String accessKey, String magicWord) {
    // Example: key K and word W with top page /top give the access path /K/W/top; a null key or
    // word is joined as the text "null".
    String token = accessKey + "/" + magicWord;
    ProductAccessDto dto = new ProductAccessDto();
    dto.setId(productEntity.getProductId());
    dto.setName(productEntity.getProductName());
    dto.setVersion(productEntity.getProductVersion());
    // A product with no PC application URL gets a null access URL and never gets an access path.
    ProductUrlEntity pcApplication = productUrlLogic.getPCApplicationByProductId(productEntity.getProductId());
    dto.setAccessUrl(getAccessUrl(pcApplication));
    // Third-party products get only the plain URL, never the token path.
    if (ProductType.findById(productEntity.getProductType()).isThirdParty()) {
      // 第三者向け製品の場合
      return dto;
    }
    // The token path is added only when a PC application URL exists, the Kunai flag is on and the
    // product's common API answered; any one missing leaves the plain URL only.
    if (pcApplication == null || relayClientConfig.isKunaiValid() == false || hasProductCommonApi(productEntity) == false) {
      return dto;
    }
    dto.setKunaiAccessPath("/" + token + this.getAccessPath(pcApplication));
    return dto;
  }

  private String getAccessPath(ProductUrlEntity productUrlEntity) {

    if (productUrlEntity == null) {
      return null;
    }

    // Top ページ指定リンク URL なし
    if (Strings.isNullOrEmpty(productUrlEntity.getTopPageUrl())) {
      // A set top-page URL takes precedence; without one, the path of the linked URL entity is
      // used.
      return productUrlEntity.getUrlEntity().getPath();
    }

    return productUrlEntity.getTopPageUrl();
  }

  private String getAccessUrl(ProductUrlEntity productUrlEntity) {
    String path = getAccessPath(productUrlEntity);
    if (path == null) {
      return null;
    }
    return "https://" + relayClientProperties.REMOTE_ACCESS_HOST + path;
  }

  public boolean hasProductCommonApi(ProductEntity productEntity) {

    // thirdPartyProduct では常に false を返す
    if (ProductType.findById(productEntity.getProductType()).isThirdParty()) {
      return false;
    }

    BigDecimal productId = productEntity.getProductId();
    // A cached answer, true or false, is returned without calling the product again.
    if (cache.containsCommonApiInfo(productId)) {
      return cache.hasCommonApi(productId);
    }

    boolean isCommonApiExist = false;
    CybozuAPI api = new CommonApiInfo(productEntity.toApiServer());
    // APIClient is looked up from the Spring context on each probe instead of being injected.
    APIClient apiClient = SpringUtil.getBean(APIClient.class);
    try {
      // A call that completes marks the API as present; an APIException means it is absent and is
      // logged only at debug level, while any other exception propagates and leaves the cache
      // unchanged.
      apiClient.execute(api);
      isCommonApiExist = true;
    } catch (APIException e) {
      logger.debug("ProductListService", e);
    }

    // Negative results are cached too, so a product whose API is absent is not probed again for
    // the same product id.
    cache.setCommonApiInfo(productId, isCommonApiExist);

    return isCommonApiExist;
  }

  private Path getCertFilePath(String uuid) {
    // Example: UUID u1 resolves to <certDir>/u1.pfx. Writing and deleting both use this rule, so
    // they find the same file.
    return Paths.get(RemoteEnv.getCertDir()).resolve(uuid + ".pfx");
  }
}
