/*
 * Declares the operations on the master certificate and on personal certificates, which are looked
 * up by BigDecimal id: search, read, issue, update, delete, and link to a product. Issuing returns
 * a BigDecimal id, and both delete operations may throw IOException.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.CertificateDto;
import com.cybozu.remote.client.system.dto.CertificateSearchConditionDto;
import com.cybozu.remote.client.system.dto.PersonalCertificateDto;
import com.cybozu.remote.client.system.dto.PersonalCertificateIssueDto;
import com.cybozu.remote.client.system.dto.PersonalCertificateUpdateDto;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

public interface CertificateService {

    CertificateDto getMasterCertificate();

    List<PersonalCertificateDto> getPersonalCertificates(CertificateSearchConditionDto condition);

    List<PersonalCertificateDto> getAccessibleCertificates(BigDecimal productId);

    List<PersonalCertificateDto> getAllCertificates();

    /**
     * Returns a BigDecimal, the id type the other personal-certificate methods take.
     */
    BigDecimal issuePersonalCertificate(PersonalCertificateIssueDto personalCertificate);

    PersonalCertificateDto getPersonalCertificate(BigDecimal personalCertificateId);

    void deletePersonalCertificate(BigDecimal personalCertificateId) throws IOException;

    void deletePersonalCertificates(List<BigDecimal> certificateIds) throws IOException;

    /**
     * Takes one product id together with a list of personal certificate ids in a single call.
     */
    void updateAccessibleCertificates(BigDecimal productId, List<BigDecimal> personalCertificateIds);

    /**
     * The boolean carries the new state; true stands for invalid.
     */
    void updateStatus(BigDecimal personalCertificateId, boolean isInvalid);

    void updatePersonalCertificate(PersonalCertificateUpdateDto personalCertificate);

    void issuePersonalCertificateIfNotExist(BigDecimal personalCertificateId);

}
