/*
 * REST endpoints under /api/certificates that read and change the master certificate and personal
 * certificates. Each handler turns path, query or body input into DTOs for CertificateService,
 * then maps the results back through CertificateBeanConverter or ProductBeanConverter. Because the
 * class is transactional, the service calls inside one request share a transaction. Issuing and
 * updating re-read the certificate after writing, so the response shows the stored state. The
 * master certificate's invalid flag is written through RelayClientConfig, while its other data is
 * read from the service.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.bean.CertificateStatusUpdateInputBean;
import com.cybozu.remote.client.system.bean.MasterCertificateOutputBean;
import com.cybozu.remote.client.system.bean.PaginationOutputBean;
import com.cybozu.remote.client.system.bean.PersonalCertificateIssueInputBean;
import com.cybozu.remote.client.system.bean.PersonalCertificateOutputBean;
import com.cybozu.remote.client.system.bean.PersonalCertificateUpdateInputBean;
import com.cybozu.remote.client.system.bean.PersonalCertificatesDeleteInputBean;
import com.cybozu.remote.client.system.bean.PersonalCertificatesOutputBean;
import com.cybozu.remote.client.system.constant.CertificatesSortOrder;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.controller.annotation.PersonalCertificateAPI;
import com.cybozu.remote.client.system.dto.CertificateDto;
import com.cybozu.remote.client.system.dto.CertificateSearchConditionDto;
import com.cybozu.remote.client.system.dto.PersonalCertificateDto;
import com.cybozu.remote.client.system.dto.PersonalCertificateIssueDto;
import com.cybozu.remote.client.system.dto.PersonalCertificateUpdateDto;
import com.cybozu.remote.client.system.exception.BadRequestException;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.service.CertificateService;
import com.google.common.base.Strings;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 証明書
 */
@RestController
@RequestMapping(path = "/api/certificates")
@Transactional
public class CertificateController {

    /**
     * 日付フォーマッタ
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd");

    /**
     * リモートクライアントの設定値
     */
    @Autowired
    private RelayClientConfig relayClientConfig;

    /**
     * ページネーションのOutputBean生成クラス
     */
    @Autowired
    private PaginationCreator paginationCreator;

    /**
     * 証明書サービス
     */
    @Autowired
    private CertificateService certificateService;

    /**
     * 商品のBean変換
     */
    @Autowired
    private ProductBeanConverter productBeanConverter;

    /**
     *  証明書のBean変換
     */
    @Autowired
    private CertificateBeanConverter certificateBeanConverter;

    /**
     * マスタ証明書情報取得
     *
     * @return マスタ証明書情報
     */
    @GetMapping(value = "/master")
    public MasterCertificateOutputBean getMasterCertificate() {
        // Certificate data comes from the service, but the remote ID is read from the relay client
        // configuration instead.
        CertificateDto dto = certificateService.getMasterCertificate();

        MasterCertificateOutputBean bean = new MasterCertificateOutputBean();
        bean.setRemoteId(relayClientConfig.getRemoteId());
        bean.setIsInvalid(dto.isInvalid());
        bean.setFriendlyName(dto.getFriendlyName());
        bean.setPassword(dto.getPassword());
        // Product access entries go through the same converter that personal certificates use, so
        // both endpoints return products in one format.
        bean.setProducts(dto.getProductAccessDtos().stream()
                .map(productBeanConverter::convertProductAccess)
                .collect(Collectors.toList()));

        return bean;
    }

    /**
     * マスタ証明書のステータス更新
     *
     * @param bean 更新情報
     */
    @PutMapping("/master/status")
    public void updateMasterCertificateStatus(@RequestBody @Valid CertificateStatusUpdateInputBean bean) {
        // The master invalid flag is stored in the relay client configuration, not written through
        // CertificateService.
        relayClientConfig.updateMasterCertificateInvalid(bean.isInvalid());
    }

    /**
     * 証明書情報一覧を取得
     *
     * @param q 検索キーワード
     * @param orderStr 取得順
     * @param desc 取得順の昇順/降順
     * @param page 表示ページ番号
     * @return 証明書情報一覧
     */
    @GetMapping
    @PersonalCertificateAPI
    public PersonalCertificatesOutputBean getCertificates(@RequestParam("q") @Nullable String q,
                                                          @RequestParam("order") @Nullable String orderStr,
                                                          @RequestParam("desc") @Nullable Boolean desc,
                                                          @RequestParam("page") @Nullable Integer page) {

        CertificateSearchConditionDto condition = new CertificateSearchConditionDto();
        condition.setQuery(Arrays.stream(Strings.nullToEmpty(q)
                // 全角スペース文字を半角スペースに置換
                .replace("\u3000", " ")
                .split(" "))
                .filter(value -> !value.isEmpty())
                .collect(Collectors.toList()));
        // If no order is given, the sort falls back to CREATED_AT. A name that
        // CertificatesSortOrder.find cannot resolve returns null and is rejected with
        // BadRequestException.
        if (Strings.isNullOrEmpty(orderStr)) {
            condition.setSortOrder(CertificatesSortOrder.CREATED_AT);
        } else {
            CertificatesSortOrder order = CertificatesSortOrder.find(orderStr);
            if (order == null) {
                throw new BadRequestException();
            }
            condition.setSortOrder(order);
        }
        // If desc is omitted, the sort is descending.
        condition.setDesc(desc != null ? desc : true);

        // The service returns every match. Paging is done in memory below, using the full result
        // size.
        List<PersonalCertificateDto> certificates = certificateService.getPersonalCertificates(condition);

        // If no page number is given, page 1 is used.
        PaginationOutputBean pagination = paginationCreator.createPaginationOutputBean(certificates.size(),
                page != null ? page : 1);

        PersonalCertificatesOutputBean bean = new PersonalCertificatesOutputBean();
        bean.setMeta(pagination);
        // Start and end are read as 1-based inclusive bounds, and subList(start - 1, end) converts
        // them to a half-open 0-based range. For example, start 21 and end 40 gives subList(20,
        // 40), which is 20 items. A start of 0, or a start beyond the end (for example no results,
        // or a page past the last one), returns an empty list instead of calling subList.
        if (pagination.getStart() > 0 && pagination.getStart() <= pagination.getEnd()) {
            bean.setCertificates(certificates.subList(pagination.getStart() - 1, pagination.getEnd()).stream()
                    .map(certificateBeanConverter::convertPersonalCertificate)
                    .collect(Collectors.toList()));
        } else {
            bean.setCertificates(Collections.emptyList());
        }

        return bean;
    }

    /**
     * 個人証明書の発行
     *
     * @param bean 個人証明書情報
     * @return 個人証明書発行結果情報
     */
    @PostMapping
    @PersonalCertificateAPI
    public PersonalCertificateOutputBean issuePersonalCertificate(@RequestBody @Valid PersonalCertificateIssueInputBean bean) {
        // Issuing is refused with FAILED_TO_DOWNLOAD_CERTIFICATE when the remote ID is null or
        // empty.
        if (Strings.isNullOrEmpty(relayClientConfig.getRemoteId())) {
            // リモートIDが未設定の場合は個人証明書の発行は行えない
            throw new ControllerException(ErrorCode.FAILED_TO_DOWNLOAD_CERTIFICATE);
        }

        PersonalCertificateIssueDto dto = new PersonalCertificateIssueDto();
        dto.setName(bean.getName());
        dto.setFriendlyName(bean.getFriendlyName());
        // The expiry must match uuuu-MM-dd, for example "2030-01-31". Otherwise LocalDate.parse
        // throws DateTimeParseException before the service is called.
        dto.setExpiredAt(LocalDate.parse(bean.getExpiredAt(), DATE_FORMATTER));
        dto.setRemarks(bean.getRemarks());
        // Each product ID is converted to BigDecimal, the identifier type the service uses.
        dto.setProductIds(bean.getProductIds().stream().map(BigDecimal::new).collect(Collectors.toList()));

        // The service returns only the new certificate's ID. The full record is loaded again
        // afterwards so the response holds the stored values.
        BigDecimal certificateId = certificateService.issuePersonalCertificate(dto);

        PersonalCertificateDto personalCertificateDto = certificateService.getPersonalCertificate(certificateId);
        return certificateBeanConverter.convertPersonalCertificate(personalCertificateDto);
    }

    /**
     * すべての証明書情報を取得
     *
     * @return 証明書情報のリスト
     */
    @GetMapping("/all")
    @PersonalCertificateAPI
    public List<PersonalCertificateOutputBean> getAllCertificates() {
        // Every certificate is returned, without keyword filtering, sorting parameters or
        // pagination.
        return certificateService.getAllCertificates().stream()
                .map(certificateBeanConverter::convertPersonalCertificate)
                .collect(Collectors.toList());
    }

    /**
     * 証明書を取得する
     *
     * @param certificateId 証明書ID
     * @return 証明書情報を返す
     */
    @GetMapping("/{certificateId}")
    @PersonalCertificateAPI
    public PersonalCertificateOutputBean getCertificate(@PathVariable("certificateId") long certificateId) {
        // The long path variable is wrapped in BigDecimal to match the service's identifier type.
        PersonalCertificateDto certificateDto =
                certificateService.getPersonalCertificate(new BigDecimal(certificateId));

        return certificateBeanConverter.convertPersonalCertificate(certificateDto);
    }

    /**
     * 個人証明書のステータス更新
     *
     * @param certificateId 証明書ID
     * @param bean 更新情報
     */
    @PutMapping("/{certificateId}/status")
    @PersonalCertificateAPI
    public void updatePersonalCertificateStatus(@PathVariable("certificateId") long certificateId,
                                                @RequestBody @Valid CertificateStatusUpdateInputBean bean) {
        // Only the invalid flag is changed here. Name, expiry, remarks and products are left to
        // the update endpoint.
        certificateService.updateStatus(new BigDecimal(certificateId), bean.isInvalid());
    }

    /**
     * 個人証明書情報更新
     *
     * @param certificateId 証明書ID
     * @param bean 証明書情報
     * @return 証明書情報
     */
    @PutMapping("/{certificateId}")
    @PersonalCertificateAPI
    public PersonalCertificateOutputBean updateCertificate(@PathVariable("certificateId") long certificateId,
                                                           @RequestBody @Valid PersonalCertificateUpdateInputBean bean) {

        // The friendly name is not copied here, so this endpoint does not pass a change to it to
        // the service. The expiry uses the same uuuu-MM-dd format as issuing.
        PersonalCertificateUpdateDto dto = new PersonalCertificateUpdateDto();
        dto.setCertificateId(new BigDecimal(certificateId));
        dto.setName(bean.getName());
        dto.setExpiredAt(LocalDate.parse(bean.getExpiredAt(), DATE_FORMATTER));
        dto.setRemarks(bean.getRemarks());
        dto.setProductIds(bean.getProductIds().stream().map(BigDecimal::new).collect(Collectors.toList()));

        certificateService.updatePersonalCertificate(dto);

        // The certificate is read back after the update so the response reflects what was stored.
        PersonalCertificateDto personalCertificateDto = certificateService.getPersonalCertificate(dto.getCertificateId());
        return certificateBeanConverter.convertPersonalCertificate(personalCertificateDto);
    }

    /**
     * 存在しない個人証明書を発行する
     *
     * @param certificateId 証明書ID
     * @return 個人証明書情報
     */
    @PostMapping("/{certificateId}/issue")
    @PersonalCertificateAPI
    public PersonalCertificateOutputBean issuePersonalCertificateIfNotExist(
            @PathVariable("certificateId") long certificateId) {

        // The certificate is issued only if it does not yet exist. The result is then built by
        // calling getCertificate directly on this instance, inside the same request.
        certificateService.issuePersonalCertificateIfNotExist(new BigDecimal(certificateId));
        return getCertificate(certificateId);
    }

    /**
     * 個人証明書を削除
     *
     * @param certificateId 証明書ID
     * @throws IOException IO例外
     */
    @DeleteMapping("/{certificateId}")
    @PersonalCertificateAPI
    public void deletePersonalCertificate(@PathVariable("certificateId") long certificateId) throws IOException {
        certificateService.deletePersonalCertificate(new BigDecimal(certificateId));
    }

    /**
     * 個人証明書を複数削除
     *
     * @param bean 証明書ID一覧
     * @throws IOException IO例外
     */
    @DeleteMapping
    @PersonalCertificateAPI
    public void deletePersonalCertificates(@RequestBody @Valid PersonalCertificatesDeleteInputBean bean)
            throws IOException {
        // Every ID in the request is converted to BigDecimal, and the whole list is passed to the
        // service in one call.
        certificateService.deletePersonalCertificates(bean.getIds().stream()
                .map(BigDecimal::new)
                .collect(Collectors.toList()));
    }
}
