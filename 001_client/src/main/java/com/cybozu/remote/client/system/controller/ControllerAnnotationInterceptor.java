/*
 * Guards annotated controller endpoints before they run, and stops a request by returning false
 * after setting an error status. preHandle looks for marker annotations on the handler method or
 * its class and applies the checks in a fixed order: initialization not yet done, then mobile
 * license present and unexpired, then Cybozu product existing and fully logged in, then mobile
 * product existing and logged in, then certificate license present and unexpired. License failures
 * answer 403 with a JSON error code, missing items answer 404, and pending logins answer 401.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.logic.LicenseLogic;
import com.cybozu.remote.client.db.logic.MobileProductLogic;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.system.bean.ErrorOutputBean;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.constant.ProductLoginType;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.client.system.controller.annotation.InitAPI;
import com.cybozu.remote.client.system.controller.annotation.MobileAPI;
import com.cybozu.remote.client.system.controller.annotation.MobileProductLoginRequired;
import com.cybozu.remote.client.system.controller.annotation.PersonalCertificateAPI;
import com.cybozu.remote.client.system.controller.annotation.ProductLoginRequired;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.client.util.BigDecimalUtil;
import com.cybozu.remote.client.util.CertificateUtil;
import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.license.LicenseUtil;
import com.cybozu.remote.common.util.SpringUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;

@Component
public class ControllerAnnotationInterceptor implements HandlerInterceptor {

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private ProductLogic productLogic;

    @Autowired
    private MobileProductLogic mobileProductLogic;

    @Autowired
    private LicenseLogic licenseLogic;

    /**
     * The unchecked cast is for the URI template variable map that Spring MVC stores on the
     * request. Returns true only when every applicable check passes; the first failing check
     * writes the status and ends the request.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws IOException {

        // Handlers that are not controller methods carry no annotations to inspect, so they are
        // answered with 404.
        if (!(handler instanceof HandlerMethod)) {
            response.setStatus(HttpStatus.NOT_FOUND.value());
            return false;
        }
        HandlerMethod hm = (HandlerMethod) handler;

        if (hasAnnotation(hm, InitAPI.class)) {
            // Once a master certificate exists, initialization endpoints are refused with
            // ALREADY_INITIALIZED, so setup cannot run a second time.
            if (CertificateUtil.existsMasterCertificate()) {
                setForbiddenResponse(ErrorCode.ALREADY_INITIALIZED, response);
                return false;
            }
        }

        // MobileProductLoginRequired also requires the mobile license, so for those endpoints a
        // missing license gives 403 before the checks below can give 404 or 401.
        if (hasAnnotation(hm, MobileAPI.class) || hasAnnotation(hm, MobileProductLoginRequired.class)) {
            LicenseEntity mobileLicense = licenseLogic.getByLicenseType(LicenseType.MOBILE);
            if (mobileLicense == null) {
                setForbiddenResponse(ErrorCode.NO_MOBILE_LICENSE, response);
                return false;
            }
            // An expired license blocks only POST; GET and other methods still pass.
            if ("post".equalsIgnoreCase(request.getMethod()) && LicenseUtil.isExpired(mobileLicense)) {
                setForbiddenResponse(ErrorCode.MOBILE_LICENSE_EXPIRED, response);
                return false;
            }
        }

        if (hasAnnotation(hm, ProductLoginRequired.class)) {
            Map<String, String> pathVariables =
                    (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
            // If the URI template has no productId variable, the product checks are skipped and
            // the request passes this block.
            if (pathVariables.containsKey("productId")) {
                BigDecimal productId = BigDecimalUtil.createBigDecimal(pathVariables.get("productId"));
                // A productId for which createBigDecimal returns null is answered like an unknown
                // product, with 404.
                if (productId == null) {
                    response.setStatus(HttpStatus.NOT_FOUND.value());
                    return false;
                }

                // Only products of type CYBOZU_PRODUCT qualify, so an id that belongs to another
                // product type also gives 404.
                ProductEntity entity = productLogic.getByProductIdAndProductType(productId, ProductType.CYBOZU_PRODUCT);
                if (entity == null) {
                    response.setStatus(HttpStatus.NOT_FOUND.value());
                    return false;
                }

                AdminSession session = SpringUtil.getBean(AdminSession.class);

                // The session lists the login types still required for this product. Any remaining
                // entry gives 401, and only an empty list lets the request continue.
                List<ProductLoginType> loginTypes = session.getRequiredLoginTypes(productId);
                if (!loginTypes.isEmpty()) {
                    response.setStatus(HttpStatus.UNAUTHORIZED.value());
                    return false;
                }
            }
        }

        if (hasAnnotation(hm, MobileProductLoginRequired.class)) {
            // If no mobile product is registered, the request gets 404 before the session is read.
            if (mobileProductLogic.getMobileProduct() == null) {
                response.setStatus(HttpStatus.NOT_FOUND.value());
                return false;
            }

            AdminSession session = SpringUtil.getBean(AdminSession.class);

            // Same rule as for products: any login type still required for the mobile product
            // gives 401.
            List<ProductLoginType> loginTypes = session.getMobileProduct().getRequiredLoginTypes();
            if (!loginTypes.isEmpty()) {
                response.setStatus(HttpStatus.UNAUTHORIZED.value());
                return false;
            }
        }
        if (hasAnnotation(hm, PersonalCertificateAPI.class)) {
            LicenseEntity certificateLicense = licenseLogic.getByLicenseType(LicenseType.CERTIFICATE);
            if (certificateLicense == null) {
                setForbiddenResponse(ErrorCode.NO_CERTIFICATE_LICENSE, response);
                return false;
            }
            if ("post".equalsIgnoreCase(request.getMethod()) && LicenseUtil.isExpired(certificateLicense)) {
                setForbiddenResponse(ErrorCode.CERTIFICATE_LICENSE_EXPIRED, response);
                return false;
            }
        }

        return true;
    }

    /**
     * The method is checked through Spring's AnnotationUtils, which also finds meta-annotations.
     * The class is checked with plain reflection, so an annotation on the controller class covers
     * all of its methods.
     */
    private <A extends Annotation> boolean hasAnnotation(HandlerMethod handlerMethod, Class<A> annotationClass) {
        Method method = handlerMethod.getMethod();
        A annotation = AnnotationUtils.findAnnotation(method, annotationClass);
        if (annotation != null) {
            return true;
        }
        return handlerMethod.getBeanType().getAnnotation(annotationClass) != null;
    }

    /**
     * Writes a 403 JSON body that holds only the error code. Callers must still return false so
     * the controller is not invoked.
     */
    private void setForbiddenResponse(ErrorCode errorCode, HttpServletResponse response) throws IOException {
        ErrorOutputBean errorOutputBean = new ErrorOutputBean();
        errorOutputBean.setCode(errorCode);
        response.setStatus(HttpStatus.FORBIDDEN.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().println(objectMapper.writeValueAsString(errorOutputBean));
    }
}
