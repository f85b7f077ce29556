/*
 * Manages the remote portal settings under /api/portal: whether the portal is on, its message,
 * which products it lists with their aliases, and its logo. The on/off switch, message and logo
 * URL are stored through RelayClientConfig. Product selection, aliases and the logo file go
 * through RemotePortalService. getStatus combines both sources into one status bean and fills in
 * the contents only when the portal is enabled.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.bean.RemotePortalAliasesInputBean;
import com.cybozu.remote.client.system.bean.RemotePortalContentsOutputBean;
import com.cybozu.remote.client.system.bean.RemotePortalEnabledInputBean;
import com.cybozu.remote.client.system.bean.RemotePortalLogoInputBean;
import com.cybozu.remote.client.system.bean.RemotePortalLogoOutputBean;
import com.cybozu.remote.client.system.bean.RemotePortalMessageInputBean;
import com.cybozu.remote.client.system.bean.RemotePortalProductOutputBean;
import com.cybozu.remote.client.system.bean.RemotePortalProductsUpdateInputBean;
import com.cybozu.remote.client.system.bean.RemotePortalStatusOutputBean;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.dto.RemotePortalAliasDto;
import com.cybozu.remote.client.system.dto.RemotePortalLogoDto;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.service.RemotePortalService;
import com.cybozu.remote.client.util.StringUtil;
import com.google.common.base.Strings;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/portal")
@Transactional
public class RemotePortalController {

    @Autowired
    private RelayClientConfig relayClientConfig;

    @Autowired
    private RelayClientProperties relayClientProperties;

    @Autowired
    private RemotePortalService remotePortalService;

    @GetMapping
    public RemotePortalStatusOutputBean getStatus() {
        RemotePortalStatusOutputBean bean = new RemotePortalStatusOutputBean();
        bean.setEnabled(relayClientConfig.usePortal());
        // When the portal is off, the reply carries only the flag, with the URL and contents left
        // unset.
        if (bean.isEnabled()) {
            // The public URL is the configured remote access host prefixed with the https scheme.
            bean.setUrl("https://" + relayClientProperties.REMOTE_ACCESS_HOST);
            RemotePortalContentsOutputBean contentsOutputBean = new RemotePortalContentsOutputBean();
            contentsOutputBean.setMessage(relayClientConfig.getMessage());
            contentsOutputBean.setProducts(remotePortalService.getProducts().stream().map(dto -> {
                RemotePortalProductOutputBean productOutputBean = new RemotePortalProductOutputBean();
                // Product ids are sent as long values. The label joins name and version with a
                // space, so name "Mail" and version "2.1" give "Mail 2.1".
                productOutputBean.setId(dto.getProductId().longValue());
                productOutputBean.setName(dto.getName() + " " + dto.getVersion());
                productOutputBean.setAlias(dto.getAlias());
                return productOutputBean;
            }).collect(Collectors.toList()));
            contentsOutputBean.setLogo(convert(remotePortalService.getLogo()));
            bean.setContents(contentsOutputBean);
        }
        return bean;
    }

    @PutMapping
    public void updateStatus(@RequestBody @Valid RemotePortalEnabledInputBean bean) {
        relayClientConfig.updateUsingPortal(bean.isEnabled());
    }

    @PutMapping("/message")
    public void updateMessage(@RequestBody @Valid RemotePortalMessageInputBean remotePortalMessageInputBean) {
        // A null message becomes empty text before trimming, so the trim never receives null.
        relayClientConfig.updateMessage(StringUtil.trim(Strings.nullToEmpty(remotePortalMessageInputBean.getMessage())));
    }

    @PutMapping("/products")
    public void updateProducts(@RequestBody @Valid RemotePortalProductsUpdateInputBean bean) {
        // Ids are converted to BigDecimal in request order and passed to the service in one call.
        remotePortalService.updateProducts(bean.getIds().stream().map(BigDecimal::new).collect(Collectors.toList()));
    }

    @PutMapping("/products/aliases")
    public void updateProductAliases(@RequestBody @Valid RemotePortalAliasesInputBean bean) {
        // A null or empty product list is a no-op, and the service is not called.
        if (bean.getProducts() == null || bean.getProducts().isEmpty()) {
            return;
        }
        remotePortalService.updateProductAliases(bean.getProducts().stream().map(remotePortalAliasInputBean -> {
            RemotePortalAliasDto dto = new RemotePortalAliasDto();
            // Each id is read as a long before it becomes a BigDecimal and is paired with its
            // alias, one DTO per entry.
            dto.setProductId(new BigDecimal(remotePortalAliasInputBean.getId().longValue()));
            dto.setAlias(remotePortalAliasInputBean.getAlias());
            return dto;
        }).collect(Collectors.toList()));
    }

    @PutMapping("/logo")
    public void updateLogo(@RequestBody @Valid RemotePortalLogoInputBean bean) throws IOException {
        // Deleting takes precedence: when the delete flag is set, any file uploaded in the same
        // request is ignored.
        if (bean.getDeleteFile()) {
            remotePortalService.deleteLogoFile();
        } else if (bean.getFile() != null && !Strings.isNullOrEmpty(bean.getFile().getName()) &&
                !Strings.isNullOrEmpty(bean.getFile().getBody())) {
            try {
                // An upload is attempted only when the file, its name and its body are all present
                // and non-empty. FilenameUtils.getName drops any directory part, so
                // "images/logo.png" is stored as "logo.png".
                remotePortalService.updateLogoFile(FilenameUtils.getName(bean.getFile().getName()), bean.getFile().getBody());
            } catch (IOException e) {
                // A failed write is rethrown as a ControllerException carrying the logo-upload
                // error code.
                throw new ControllerException(ErrorCode.FAILED_TO_UPLOAD_LOGO_FILE, e);
            }
        }
        // The logo URL is written on every call, after any file change, and an empty or missing
        // URL is stored as null.
        relayClientConfig.updateLogoUrl(Strings.isNullOrEmpty(bean.getUrl()) ? null : bean.getUrl());
    }

    /**
     * Copies the file name, URL and preview URL from the service's logo DTO into the output bean.
     */
    private RemotePortalLogoOutputBean convert(RemotePortalLogoDto dto) {
        RemotePortalLogoOutputBean bean = new RemotePortalLogoOutputBean();
        bean.setFileName(dto.getFileName());
        bean.setUrl(dto.getUrl());
        bean.setPreviewUrl(dto.getPreviewUrl());
        return bean;
    }
}
