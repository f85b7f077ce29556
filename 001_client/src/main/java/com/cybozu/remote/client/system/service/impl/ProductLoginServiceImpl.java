/*
 * Resolves or creates a per-product session held in the caller's AdminSession, for either a
 * registered Cybozu product or the mobile product, and uses it to query login requirements and to
 * log in through the product's remote API. Each public method comes in a product/mobile pair: both
 * obtain a ProductSession and delegate to one shared private Impl method. Sessions are stored
 * under the product id, or under DUMMY_PRODUCT_ID when an access point is given. A new session is
 * built by fetching product details and the admin login type from the API. Login methods call the
 * auth API, record the login type on the session and merge the returned cookies into the session's
 * cookie set. Admin password login also resends the stored cookies.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.CybozuAPI;
import com.cybozu.remote.client.api.client.APIClient;
import com.cybozu.remote.client.api.client.Cookie;
import com.cybozu.remote.client.api.impl.AdminAuth;
import com.cybozu.remote.client.api.impl.AdminLoginType;
import com.cybozu.remote.client.api.impl.GroupList;
import com.cybozu.remote.client.api.impl.LoginType;
import com.cybozu.remote.client.api.impl.ProductInfo;
import com.cybozu.remote.client.api.impl.UserInfo;
import com.cybozu.remote.client.api.impl.UserList;
import com.cybozu.remote.client.db.entity.AbstractProductEntity;
import com.cybozu.remote.client.db.entity.MobileProductEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.logic.MobileProductLogic;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.system.api.APIServerCreator;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.constant.ProductLoginType;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.client.system.dto.GroupDto;
import com.cybozu.remote.client.system.dto.LoginTypeDto;
import com.cybozu.remote.client.system.dto.ProductLoginDto;
import com.cybozu.remote.client.system.dto.ProductLoginTypeDto;
import com.cybozu.remote.client.system.dto.UserDto;
import com.cybozu.remote.client.system.exception.APIException;
import com.cybozu.remote.client.system.exception.AuthenticationFailureException;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.service.ProductLoginService;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.client.system.session.ProductSession;
import com.cybozu.remote.common.util.SpringUtil;
import com.cybozu.remote.protocol.TerminalType;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-user state itself: all login state lives in the AdminSession passed to each call
 * and in the ProductSession objects stored there.
 */
@Service
public class ProductLoginServiceImpl implements ProductLoginService {

    /**
     * ログインに使う、ルートグループのID
     */
    private static final String ROOT_GROUP_ID = "root";

    /**
     * Session key used instead of the real product id whenever the caller supplies an access
     * point. Because it is one fixed key, an AdminSession holds at most one access-point session
     * per kind (regular or mobile), and a request with a different access point evicts it.
     */
    static final BigDecimal DUMMY_PRODUCT_ID = BigDecimal.valueOf(-1);

    @Autowired
    private ProductLogic productLogic;

    @Autowired
    private MobileProductLogic mobileProductLogic;

    /**
     * Builds an APIServer from a caller-supplied access point URL; used only on the access-point
     * path of createProductSession.
     */
    @Autowired
    private APIServerCreator apiServerCreator;

    /**
     * {@inheritDoc}
     */
    @Override
    public ProductLoginTypeDto getLoginType(BigDecimal productId, LoginTypeDto dto, AdminSession session) {
        // ログインに必要な情報を取得
        ProductSession productSession = createSessionIfNotExists(productId, dto.getAccessPoint(), session,
                dto.getLocale());

        // The locale only affects a session created by this call; a session already stored for the
        // key is returned unchanged.
        return getLoginTypeImpl(productSession, dto);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProductLoginTypeDto getMobileLoginType(LoginTypeDto dto, AdminSession session) {

        // ログインに必要な情報を取得
        ProductSession productSession = createMobileSessionIfNotExists(dto.getAccessPoint(), session,
                dto.getLocale());

        return getLoginTypeImpl(productSession, dto);
    }

    /**
     * Shared by the product and mobile variants. The result always carries product name, version
     * and required login types; users and groups are added only when USER_LOGIN is required and
     * the server reports login type "1" or "2". Up to three API calls: LoginType, then GroupList
     * and UserList.
     */
    private ProductLoginTypeDto getLoginTypeImpl(ProductSession productSession, LoginTypeDto dto) {

        ProductLoginTypeDto loginTypeDto = new ProductLoginTypeDto();

        // 資格情報に製品の情報を設定
        loginTypeDto.setProductName(productSession.getProductName());
        loginTypeDto.setProductVersion(productSession.getProductVersion());

        // ログインタイプを設定
        List<ProductLoginType> productLoginTypes = productSession.getRequiredLoginTypes();
        loginTypeDto.setProductLoginTypes(productLoginTypes);

        // 認証情報にユーザ名・パスワードのログインが含まれなければここで処理終了
        if (!productLoginTypes.contains(ProductLoginType.USER_LOGIN)) {
            return loginTypeDto;
        }

        // Points either at the caller's access point or at the server built from the DB entity,
        // depending on how the session was created.
        APIServer apiServer = productSession.getAPIServer();

        // 認証情報にユーザ名・パスワードのログインが含まれていたらユーザ情報を設定
        CybozuAPI loginTypeAPI = new LoginType(apiServer);
        // LoginTypeAPIのtypには必ずTerminalType.PCを指定する。
        loginTypeAPI.putParameter("typ", String.valueOf(TerminalType.PC.getId()));

        APIClient apiClient = SpringUtil.getBean(APIClient.class);
        Map<String, Object> response = apiClient.execute(loginTypeAPI);
        // Any logintype other than "1" or "2", null included, leaves users and groups unset in the
        // result.
        String apiLoginType = (String) response.get("logintype");

        // ログインタイプがすべてのユーザの場合(1)
        // アカウント一覧のAPIでgroupIdにはroot(ルートグループのId)を指定する。
        if ("1".equalsIgnoreCase(apiLoginType)) {
            // A null group id makes getUsersOf fall back to ROOT_GROUP_ID, so the users of the
            // root group are listed.
            List<UserDto> userDtoList = getUsersOf(apiServer, null);
            loginTypeDto.setUsers(userDtoList);
        }

        // ログインタイプが指定されたユーザの場合(2)
        // GroupIdを指定してユーザを取得してそのGroupもセットする
        else if ("2".equalsIgnoreCase(apiLoginType)) {
            // Groups are always listed from the root group, whatever group the caller selected.
            List<GroupDto> groupDtoList = getGroupsOf(apiServer);
            loginTypeDto.setGroups(groupDtoList);

            // 選択されているgroupIdがあれば設定する
            String selectedGroupId = dto.getGroupId();
            // A null or empty selection falls back to the root group; e.g. groupId "" lists the
            // users of "root".
            List<UserDto> userDtoList = getUsersOf(apiServer, selectedGroupId);
            loginTypeDto.setUsers(userDtoList);
        }

        return loginTypeDto;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loginByLoginId(BigDecimal productId, ProductLoginDto dto, String loginId, AdminSession session) {
        ProductSession productSession = createSessionIfNotExists(productId, dto.getAccessPoint(), session);
        this.loginByLoginIdImpl(dto, loginId, productSession);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mobileLoginByLoginId(ProductLoginDto dto, String loginId, AdminSession session) {
        ProductSession productSession = createMobileSessionIfNotExists(dto.getAccessPoint(), session);
        this.loginByLoginIdImpl(dto, loginId, productSession);
    }

    /**
     * Resolves a login id to a user id through the UserInfo API, then runs the same password check
     * as user id login. The dto is modified: its userId is overwritten with the resolved id.
     */
    private void loginByLoginIdImpl(ProductLoginDto dto, String loginId, ProductSession productSession) {

        APIServer apiServer = productSession.getAPIServer();
        String userId;

        APIClient apiClient = SpringUtil.getBean(APIClient.class);
        CybozuAPI api = new UserInfo(apiServer);
        api.putParameter("lid", loginId);

        try {
            final Map<String, Object> response = apiClient.execute(api);
            userId = (String) response.get("userid");
        } catch (APIException e) {
            // An unknown login id is reported with the same FAIL_ADMIN_USER_LOGIN code as a wrong
            // password; any other API error is rethrown unchanged.
            if (e.isUserNotFoundError()) {
                throw new AuthenticationFailureException(ErrorCode.FAIL_ADMIN_USER_LOGIN);
            } else {
                throw e;
            }
        }

        // If the response lacks "userid", null is set here and loginByUserIdImpl then rejects it
        // as an authentication failure.
        dto.setUserId(userId);
        this.loginByUserIdImpl(dto, productSession);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loginByUserId(BigDecimal productId, ProductLoginDto dto, AdminSession session) {
        ProductSession productSession = createSessionIfNotExists(productId, dto.getAccessPoint(), session);
        this.loginByUserIdImpl(dto, productSession);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mobileLoginByUserId(ProductLoginDto dto, AdminSession session) {
        ProductSession productSession = createMobileSessionIfNotExists(dto.getAccessPoint(), session);
        this.loginByUserIdImpl(dto, productSession);
    }

    /**
     * Checks user id and password through AdminAuth. On success it marks the session with
     * USER_LOGIN and merges the returned cookies. Unlike admin password login, it sends none of
     * the session's stored cookies.
     */
    private void loginByUserIdImpl(ProductLoginDto dto, ProductSession productSession) {
        // Checked before any API call, so a null or empty id never reaches the server.
        if (Strings.isNullOrEmpty(dto.getUserId())) {
            // ユーザIDが無い場合は認証エラーとする。
            throw new AuthenticationFailureException(ErrorCode.FAIL_ADMIN_USER_LOGIN);
        }

        // ユーザ・パスワードの認証を行う
        APIClient apiClient = SpringUtil.getBean(APIClient.class);
        APIServer apiServer = productSession.getAPIServer();

        // The same AdminAuth API serves both login kinds; here "uid" is set, while admin password
        // login sends only "pwd".
        CybozuAPI api = new AdminAuth(apiServer);
        api.putParameter("uid", dto.getUserId());
        api.putParameter("pwd", dto.getUserPassword());

        try {
            apiClient.execute(api);
        } catch (APIException e) {
            // Only the admin-user-login error becomes AuthenticationFailureException. Other errors
            // propagate before the session is marked or its cookies are changed.
            if (e.isAdminUserLoginError()) {
                throw new AuthenticationFailureException(ErrorCode.FAIL_ADMIN_USER_LOGIN);
            } else {
                throw e;
            }
        }

        // sessionにユーザ情報を格納
        productSession.setLoginSession(ProductLoginType.USER_LOGIN);

        // 取得したCookieをセッションにコピー
        final Set<Cookie> transactionCookies = apiClient.getTransactionCookies();
        // 同じ名前のCookieは新しい値で置き換える
        productSession.getResponseCookie().removeAll(transactionCookies);
        // Set.addAll keeps an existing equal element rather than replacing it, so the removeAll
        // above is what lets the new values win. The cookies must come from the same APIClient
        // instance that ran execute.
        productSession.getResponseCookie().addAll(transactionCookies);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loginByAdminPassword(BigDecimal productId, String password, String accessPoint,
            AdminSession session) {

        // ログインに必要な情報を取得
        ProductSession productSession = createSessionIfNotExists(productId, accessPoint, session);

        this.loginByAdminPasswordImpl(productSession, password);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mobileLoginByAdminPassword(String password, String accessPoint, AdminSession session) {
        ProductSession productSession = createMobileSessionIfNotExists(accessPoint, session);

        this.loginByAdminPasswordImpl(productSession, password);
    }

    /**
     * Checks the admin password. Cookies already stored in the session, such as those from an
     * earlier user login, are attached to the request first, so they accompany this
     * authentication.
     */
    private void loginByAdminPasswordImpl(ProductSession productSession, String password) {

        APIClient apiClient = SpringUtil.getBean(APIClient.class);
        APIServer apiServer = productSession.getAPIServer();

        CybozuAPI api = new AdminAuth(apiServer);
        api.putParameter("pwd", password);

        // セッションに保持しているCookieをリクエストに引き継ぐ
        final Set<Cookie> cookies = productSession.getResponseCookie();
        if (cookies != null) {
            // Each stored cookie is added to this client's transaction before execute, so it is
            // sent with the AdminAuth request.
            for (final Cookie cookie : cookies) {
                apiClient.addTransactionCookie(cookie);
            }
        }

        try {
            apiClient.execute(api);
        } catch (APIException e) {
            // Reported with FAIL_ADMIN_PASSWORD_LOGIN, a code distinct from the one used for user
            // login failures.
            if (e.isAdminLoginError()) {
                throw new AuthenticationFailureException(ErrorCode.FAIL_ADMIN_PASSWORD_LOGIN);
            } else {
                throw e;
            }
        }

        // 取得したCookieを元々のセッションにコピー
        productSession.setLoginSession(ProductLoginType.ADMIN_PASSWORD);
        // The session's own set is updated in place, with the same remove-then-add replacement
        // used for user login.
        final Set<Cookie> copiedCookies = productSession.getResponseCookie();
        copiedCookies.removeAll(apiClient.getTransactionCookies());
        copiedCookies.addAll(apiClient.getTransactionCookies());
    }

    /**
     * アクセス情報が存在しなければ作成する
     *
     * @param productId プロダクトID
     * @param accessPoint アクセスポイント
     * @param session admin用セッション
     * @return プロダクト用セッション
     */
    private ProductSession createSessionIfNotExists(BigDecimal productId, String accessPoint, AdminSession session) {
        // Passes a null locale, so a newly created session keeps the APIServer's own locale.
        return this.createSessionIfNotExists(productId, accessPoint, session, null);
    }

    /**
     * アクセス情報が存在しなければ作成する
     *
     * @param productId プロダクトID
     * @param accessPoint アクセスポイント
     * @param session admin用セッション
     * @param locale ロケール
     * @return プロダクト用セッション
     */
    private ProductSession createSessionIfNotExists(BigDecimal productId, String accessPoint, AdminSession session,
            String locale) {

        // プロダクトを取得
        ProductEntity product = productLogic.getByProductIdAndProductType(productId, ProductType.CYBOZU_PRODUCT);
        // The product must be registered as CYBOZU_PRODUCT even when an access point is given.
        // Otherwise NotFoundException is thrown before the AdminSession is touched.
        if (product == null) {
            throw new NotFoundException();
        }

        // accessPointがわたってきた場合
        if (!Strings.isNullOrEmpty(accessPoint)) {
            // From here on the key is DUMMY_PRODUCT_ID, not the real id; e.g. product 5 with an
            // access point is stored and looked up under -1.
            productId = DUMMY_PRODUCT_ID;

            // 違うAccessPointが登録されている場合は削除する。
            if (session.existsProductSession(DUMMY_PRODUCT_ID)) {
                String registeredAccessPoint = session.getAccessPoint(DUMMY_PRODUCT_ID);
                // The same access point reuses the stored session. A different one removes it, so
                // the code below builds a new session against the new URL.
                if (!accessPoint.equals(registeredAccessPoint)) {
                    session.removeSession(DUMMY_PRODUCT_ID);
                }
            }
        }

        // すでに作成済みであれば、取得して終わる
        if (session.existsProductSession(productId)) {
            // Returned even if the requested locale differs from the one used when it was created.
            return session.getProduct(productId);
        }

        // 製品のセッションを作成
        ProductSession productSession = createProductSession(product, accessPoint, locale);
        // Stored before returning so later calls for the same key reuse this session and its
        // cookies.
        session.createSession(productId, productSession);

        return productSession;
    }

    /**
     * アクセス情報が存在しなければ作成する(mobile用)<br/>
     * mobile用のProductIdは取得するので、引数はaccessPointのみである
     *
     * @param accessPoint アクセスポイント
     * @param session admin用セッション
     * @return プロダクト用セッション
     */
    private ProductSession createMobileSessionIfNotExists(String accessPoint, AdminSession session) {
        // Mobile counterpart of the locale-less overload; passes a null locale.
        return this.createMobileSessionIfNotExists(accessPoint, session, null);
    }

    /**
     * アクセス情報が存在しなければ作成する(mobile用)<br/>
     * mobile用のProductIdは取得するので、引数はaccessPointのみである
     *
     * @param accessPoint アクセスポイント
     * @param session admin用セッション
     * @param locale ロケール
     * @return プロダクト用セッション
     */
    private ProductSession createMobileSessionIfNotExists(String accessPoint, AdminSession session, String locale) {
        // MobileProductを取得
        MobileProductEntity mobileProduct = mobileProductLogic.getMobileProduct();
        // The single mobile product comes from the DB; without one there is nothing to log in to.
        if (mobileProduct == null) {
            throw new NotFoundException();
        }

        BigDecimal mobileProductId = mobileProduct.getMobileProductId();

        if (!Strings.isNullOrEmpty(accessPoint)) {
            // accessPointがわたってきた場合は、セッションキーを固定値のDUMMY_PRODUCT_IDにする
            mobileProductId = DUMMY_PRODUCT_ID;

            // 違うAccessPointが登録されている場合は削除する。
            if (session.existsMobileProductSession(DUMMY_PRODUCT_ID)) {
                // Mirrors the product variant but uses the mobile session store, so product and
                // mobile sessions both keyed by -1 stay separate.
                String registeredAccessPoint = session.getMobileAccessPoint(DUMMY_PRODUCT_ID);
                if (!accessPoint.equals(registeredAccessPoint)) {
                    session.removeMobileSession(DUMMY_PRODUCT_ID);
                }
            }
        }

        // すでに作成済みであれば、取得して終わる
        if (session.existsMobileProductSession(mobileProductId)) {
            // As with the product variant, an existing session is returned without applying the
            // locale.
            return session.getMobileProduct(mobileProductId, null);
        }

        // 製品のセッションを作成
        ProductSession productSession = createProductSession(mobileProduct, accessPoint, locale);
        // Registered only after createProductSession succeeds, so a failed API call leaves no
        // half-built session behind.
        session.createMobileSession(mobileProductId, productSession);

        return productSession;
    }

    /**
     * 製品セッションを作成する
     *
     * @param abstractProductEntity プロダクトエンティティ
     * @param accessPoint アクセスポイント
     * @param locale ロケール
     * @return ProductSession
     */
    private ProductSession createProductSession(AbstractProductEntity abstractProductEntity, String accessPoint,
            String locale) {
        // Filled from the remote server when an access point is given, otherwise from the DB
        // entity.
        String productName;
        String productVersion = null;
        APIServer apiServer;

        APIClient apiClient = SpringUtil.getBean(APIClient.class);

        // With an access point, the entity is used only to reach this method. Server, name and
        // version come from the URL and the ProductInfo API.
        if (!Strings.isNullOrEmpty(accessPoint)) {
            // 3rd partyの場合はアクセスポイントの変更はさせない。
            if (ProductType.findByUrl(accessPoint).isThirdParty()) {
                // A URL whose product type is third party is rejected, and no session is created
                // for it.
                throw new NotFoundException();
            }

            // アクセスポイントが変更されている場合、APIにアクセスして情報取得
            apiServer = apiServerCreator.create(accessPoint);

            CybozuAPI api = new ProductInfo(apiServer);
            // Any failure of execute propagates, so the caller never stores a session for an
            // unreachable access point.
            Map<String, Object> productInfo = apiClient.execute(api);

            productName = (String) productInfo.get("productname");
            productVersion = (String) productInfo.get("productver");
        } else {
            // それ以外は、DBの情報を元にapiServerを作成
            apiServer = abstractProductEntity.toApiServer();
            productName = abstractProductEntity.getProductName();
            productVersion = abstractProductEntity.getProductVersion();
        }

        // ロケールが変更されている場合は、APIServerのロケールを変更
        if (locale != null) {
            // Set before the AdminLoginType call below, so that request already uses the requested
            // locale.
            apiServer.setLocale(locale);
        }

        // ロケール変更後に管理者ログインタイプをAPIで取得
        CybozuAPI api = new AdminLoginType(apiServer);
        // Queried on both paths, so creating a session always costs at least this one API call.
        // The raw logintype string is handed to ProductSession, whose getRequiredLoginTypes is
        // read later.
        Map<String, Object> adminInfo = apiClient.execute(api);
        String loginType = (String) adminInfo.get("logintype");

        // The access point is kept in the session; the create methods later compare it with the
        // incoming one to decide on reuse or eviction.
        return new ProductSession(apiServer, productName, productVersion, loginType, accessPoint);
    }

    /**
     * 指定されたgroupIdのユーザ一覧を取得する
     * groupIdが空ならルートグループのユーザ一覧を返す
     *
     * @param apiServer APIサーバー
     * @param groupId グループID
     * @return groupIdが空ならルートグループのユーザ一覧、それ以外は指定されたgroupIdのユーザ情報
     */
    private List<UserDto> getUsersOf(APIServer apiServer, String groupId) {
        // Null and empty are treated alike: both select the root group.
        if (Strings.isNullOrEmpty(groupId)) {
            groupId = ROOT_GROUP_ID;
        }

        CybozuAPI api = new UserList(apiServer);
        api.putParameter("gid", groupId);

        APIClient apiClient = SpringUtil.getBean(APIClient.class);
        Map<String, Object> response = apiClient.execute(api);

        // An absent "user_list" is not treated as an error: the method returns an empty list.
        List<Map<String, String>> userList = (List<Map<String, String>>) response.get("user_list");
        if (userList == null) {
            // user_listが返ってこない場合は例外にせず空の一覧を返す
            return Collections.emptyList();
        }

        // Each entry becomes a UserDto in response order. A missing "username" or "userid" key
        // leaves that field null.
        return userList.stream()
                .map(user -> {
                    String userName = user.get("username");
                    String userId = user.get("userid");

                    UserDto userDto = new UserDto();
                    userDto.setUserName(userName);
                    userDto.setUserId(userId);

                    return userDto;
                })
                .collect(Collectors.toList());
    }

    /**
     * グループ一覧を取得
     *
     * @param apiServer APIサーバー
     * @return グループ一覧
     */
    private List<GroupDto> getGroupsOf(APIServer apiServer) {
        APIClient apiClient = SpringUtil.getBean(APIClient.class);

        CybozuAPI api = new GroupList(apiServer);
        // The group list is always requested from the root group.
        api.putParameter("gid", ROOT_GROUP_ID);

        Map<String, Object> response = apiClient.execute(api);
        List<Map<String, String>> groupList = (List<Map<String, String>>) response.get("group_list");

        if (groupList == null) {
            // group_listが返ってこない場合は例外にせず空の一覧を返す
            return Collections.emptyList();
        }

        // Same mapping as for users: response order is kept, and missing keys give null fields.
        return groupList.stream()
                .map(group -> {
                    String groupName = group.get("groupname");
                    String groupId = group.get("groupid");

                    GroupDto groupDto = new GroupDto();
                    groupDto.setGroupName(groupName);
                    groupDto.setGroupId(groupId);

                    return groupDto;
                })
                .collect(Collectors.toList());
    }

}
