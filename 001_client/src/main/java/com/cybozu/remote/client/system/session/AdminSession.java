/*
 * Keeps one ProductSession per product id for each HTTP session, in two separate maps for ordinary
 * and mobile products. Lookups are lazy: the first request for an id loads the product entity,
 * sends an admin login request to the product's API, and caches the resulting ProductSession.
 * Later calls return the cached session until removeSession or removeMobileSession drops it. Most
 * convenience getters go through getProduct, so any of them may trigger that load and its
 * NotFoundException.
 */
package com.cybozu.remote.client.system.session;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.client.APIClient;
import com.cybozu.remote.client.api.impl.AdminLoginType;
import com.cybozu.remote.client.db.entity.AbstractProductEntity;
import com.cybozu.remote.client.db.entity.MobileProductEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.logic.MobileProductLogic;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.system.constant.ProductLoginType;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.client.system.dto.GroupUserDto;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.tree.GroupTreeNode;
import com.cybozu.remote.common.util.SpringUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Component
@Scope(value = WebApplicationContext.SCOPE_SESSION)
public class AdminSession implements Serializable {

    /**
     * Keyed by product id; filled lazily by getProduct or directly by createSession.
     */
    private Map<BigDecimal, ProductSession> productMap = new HashMap<>();
    /**
     * Keyed by the id passed to getMobileProduct or createMobileSession.
     */
    private Map<BigDecimal, ProductSession> mobileProductMap = new HashMap<>();

    /**
     * Checks only the cache; unlike getProduct it never loads a product or throws.
     */
    public boolean existsProductSession(BigDecimal productId) {
        return productMap.containsKey(productId);
    }

    public boolean existsMobileProductSession(BigDecimal productId) {
        return mobileProductMap.containsKey(productId);
    }

    public ProductSession getProduct(BigDecimal productId) {
        return getProduct(productId, null);
    }

    /**
     * The locale only affects a newly built session; on a cache hit the stored session is returned
     * with whatever locale it was built with.
     */
    public ProductSession getProduct(BigDecimal productId, String locale) {
        if (productMap.containsKey(productId)) {
            return productMap.get(productId);
        }
        ProductEntity productEntity = SpringUtil.getBean(ProductLogic.class).getByProductId(productId);
        // Unknown ids and third-party products are both reported as NotFoundException, so no
        // session is ever cached for them.
        if (productEntity == null || ProductType.findById(productEntity.getProductType()) == ProductType.THIRD_PARTY_PRODUCT) {
            throw new NotFoundException();
        }
        productMap.put(productId, createProductSession(productEntity, locale));
        return productMap.get(productId);
    }

    /**
     * Resolves the id of the mobile product stored in the database and delegates, so the cache key
     * is that product's own id.
     */
    public ProductSession getMobileProduct() {
        MobileProductEntity entity = SpringUtil.getBean(MobileProductLogic.class).getMobileProduct();
        if (entity == null) {
            throw new NotFoundException();
        }
        return getMobileProduct(entity.getMobileProductId(), null);
    }

    /**
     * On a miss the session is built from the mobile product the logic returns, whatever id was
     * passed, and it is stored under the passed id.
     */
    public ProductSession getMobileProduct(BigDecimal productId, String locale) {
        if (mobileProductMap.containsKey(productId)) {
            return mobileProductMap.get(productId);
        }
        MobileProductEntity mobileProductEntity = SpringUtil.getBean(MobileProductLogic.class).getMobileProduct();
        if (mobileProductEntity == null) {
            throw new NotFoundException();
        }
        mobileProductMap.put(productId, createProductSession(mobileProductEntity, locale));
        return mobileProductMap.get(productId);
    }

    /**
     * Sends the admin login request to the product's API server and builds the session from the
     * product's name and version plus the logintype value in the parsed response; the access point
     * is left null.
     */
    private ProductSession createProductSession(AbstractProductEntity entity, String locale) {
        APIServer server = entity.toApiServer();
        // Without a locale the server keeps whatever locale toApiServer gave it.
        if (locale != null) {
            server.setLocale(locale);
        }
        APIClient apiClient = SpringUtil.getBean(APIClient.class);
        Map<String, Object> parsedResponse = apiClient.execute(new AdminLoginType(server));
        // The logintype string must match an id of ProductSession's AdminLoginType, otherwise the
        // ProductSession constructor throws ControllerException.
        return new ProductSession(server,
            entity.getProductName(),
            entity.getProductVersion(),
            (String) parsedResponse.get("logintype"),
            null
        );
    }

    /**
     * Stores a session built by the caller, replacing any cached one, so later getProduct calls
     * skip the login request.
     */
    public void createSession(BigDecimal productId, ProductSession productSession) {
        productMap.put(productId, productSession);
    }

    public void createMobileSession(BigDecimal productId, ProductSession productSession) {
        mobileProductMap.put(productId, productSession);
    }

    /**
     * Dropping the entry makes the next getProduct call log in again and build a fresh session.
     */
    public void removeSession(BigDecimal productId) {
        productMap.remove(productId);
    }

    public void removeMobileSession(BigDecimal productId) {
        mobileProductMap.remove(productId);
    }

    public List<ProductLoginType> getRequiredLoginTypes(BigDecimal productId) {
        return getRequiredLoginTypes(productId, null);
    }

    public List<ProductLoginType> getRequiredLoginTypes(BigDecimal productId, String locale) {
        return getProduct(productId, locale).getRequiredLoginTypes();
    }

    public APIServer getAPIServer(BigDecimal productId) {
        return getProduct(productId).getAPIServer();
    }

    public APIServer getAPIServer(BigDecimal productId, String locale) {
        return getProduct(productId, locale).getAPIServer();
    }

    public GroupUserDto getProductUser(BigDecimal productId, String id) {
        return getProduct(productId).getUser(id);
    }

    /**
     * Returns null until setSearchableCache has been called for this product's session.
     */
    public Boolean isSearchable(BigDecimal productId) {
        return getProduct(productId).isSearchable();
    }

    public void setSearchableCache(BigDecimal productId, boolean isSearchable) {
        getProduct(productId).setIsSearchable(isSearchable);
    }

    public Map<String,GroupTreeNode> getGroupTreeCache(BigDecimal productId) {
        return getProduct(productId).getGroupTreeCache();
    }

    /**
     * Sessions built by getProduct carry a null access point, so a non-null value comes only from
     * a session passed to createSession.
     */
    public String getAccessPoint(BigDecimal productId) {
        return getProduct(productId).getAccessPoint();
    }

    /**
     * Passes no locale, so a first call builds the mobile session with the locale set by
     * toApiServer.
     */
    public String getMobileAccessPoint(BigDecimal mobileProductId) {
        return getMobileProduct(mobileProductId, null).getAccessPoint();
    }

    public List<ProductLoginType> getMobileRequiredLoginTypes(BigDecimal mobileProductId) {
        return getMobileProduct(mobileProductId, null).getRequiredLoginTypes();
    }
}
