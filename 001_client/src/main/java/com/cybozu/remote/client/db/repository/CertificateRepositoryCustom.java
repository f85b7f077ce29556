/*
 * Declares one custom search query over certificate entities, marked as a Spring repository
 * component.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.CertificateEntity;
import com.cybozu.remote.client.system.dto.CertificateSearchConditionDto;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface CertificateRepositoryCustom {

     /**
      * Takes a remote ID plus a search-condition object and returns the matching certificate
      * entities as a list.
      */
     List<CertificateEntity> search(String remoteId,
                                    CertificateSearchConditionDto condition);

}
