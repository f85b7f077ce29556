/*
 * Moves a product's registered users to and from CSV text, using the product's user-information
 * APIs reached through the admin session. Export reads the stored users ordered by last access.
 * When the user-list API answers, export fills login id, name and group from it; otherwise it uses
 * the stored entity. Import first parses every record into a User, resolving login ids one by one
 * when asked. It then looks all user ids up in one list call before it deletes, inserts or updates
 * stored users, and finally reloads the product cache.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.ResourceBundleContainer;
import com.cybozu.remote.client.api.CybozuAPI;
import com.cybozu.remote.client.api.client.APIClient;
import com.cybozu.remote.client.api.impl.UserInfo;
import com.cybozu.remote.client.api.impl.UserInfoList;
import com.cybozu.remote.client.db.entity.AbstractUserEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.entity.ProductUserEntity;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.db.logic.ProductUserLogic;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.client.system.constant.UserIdentifierType;
import com.cybozu.remote.client.system.dto.CsvExportDto;
import com.cybozu.remote.client.system.dto.CsvImportDto;
import com.cybozu.remote.client.system.exception.APIException;
import com.cybozu.remote.client.system.exception.CSVParseException;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.service.UserCsvService;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.client.util.ListUtil;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Strings;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserCsvServiceImpl implements UserCsvService {

    /**
     * Zero-based column indexes: the first column holds the user id or login id, and the optional
     * second column holds the delete flag.
     */
    private static final int USER_IDENTIFIER_COLUMN = 0;
    private static final int DELETED_FLAG_COLUMN = 1;

    @Autowired
    private ProductLogic productLogic;

    @Autowired
    private ProductUserLogic productUserLogic;

    @Autowired
    private RelayClientConfig relayClientConfig;

    @Autowired
    private ResourceBundleContainer resourceBundleContainer;

    @Autowired
    private DBCache dbCache;

    @Override
    public String export(CsvExportDto dto, AdminSession session) {
        List<ProductUserEntity> productUserEntities = productUserLogic.getListByProductIdOrderByLastAccess(dto.getProductId(), false);
        // Probing costs one list API call, and the lookup below makes a second call with the real
        // ids.
        boolean userListApiAvailable = userInfoListApiAvailable(dto.getProductId(), session);

        Locale locale = dto.getLocale().getStandardLocale();

        Map<String, Map<String, String>> userInfos = getUserInfoByUserIds(dto.getProductId(), session,
                productUserEntities.stream().map(AbstractUserEntity::getUserId).collect(Collectors.toList()));

        StringWriter stringWriter = new StringWriter();

        try (CSVWriter writer = new CSVWriter(stringWriter)) {
            // The login id column appears only when the list API is available, matching the row
            // layout below: four columns with the API, three without.
            if (dto.isUseHeaderRow()) {
                List<String> header = new ArrayList<>();
                header.add(resourceBundleContainer.getMessage("userExport.user_id", locale));
                if (userListApiAvailable) {
                    header.add(resourceBundleContainer.getMessage("userExport.login_id", locale));
                }
                header.add(resourceBundleContainer.getMessage("userExport.user_name", locale));
                header.add(resourceBundleContainer.getMessage("userExport.group_name", locale));
                writer.writeNext(header.toArray(new String[0]));
            }

            for (ProductUserEntity productUserEntity : productUserEntities) {
                List<String> row = new ArrayList<>();
                String userId = productUserEntity.getUserId();
                row.add(userId);
                Map<String, String> userInfo = userInfos.get(userId);

                if (userListApiAvailable) {
                    if (userInfo != null) {
                        // nullToEmpty turns fields missing from the API reply into empty cells.
                        row.add(Strings.nullToEmpty(userInfo.get("loginid")));
                        row.add(Strings.nullToEmpty(userInfo.get("username")));
                        row.add(Strings.nullToEmpty(userInfo.get("groupname")));
                    } else {
                        // A stored user that the API no longer returns gets an empty login id, its
                        // stored name, and a localized deleted-user label in the group column.
                        row.add("");
                        row.add(productUserEntity.getUserName());
                        row.add(resourceBundleContainer.getMessage("userExport.deleted_user", locale));
                    }
                } else {
                    // Without the list API, the info map is never consulted and rows use the
                    // stored name and group.
                    row.add(productUserEntity.getUserName());
                    row.add(productUserEntity.getGroupName());
                }
                writer.writeNext(row.toArray(new String[0]));
            }
        } catch (IOException e) {
        }
        return stringWriter.toString();
    }

    @Override
    public void doImport(CsvImportDto dto, AdminSession session) {
        ProductEntity entity = productLogic.getByProductId(dto.getProductId());
        // Only products of the one type checked here accept CSV import; a missing product or any
        // other type is reported as not found.
        if ((entity == null) || (ProductType.findById(entity.getProductType()) != ProductType.CYBOZU_PRODUCT)) {
            throw new NotFoundException();
        }

        List<User> users = new ArrayList<>();
        // Counts records read, including a skipped header, and is pre-incremented per record. The
        // first data record is therefore 1 without a header and 2 with one. opencsv reads a quoted
        // field that spans lines as one record, so such a record counts once.
        int lineNumber = 0;
        try (CSVReader reader = new CSVReader(new StringReader(dto.getCsv()))) {

            if (dto.isSkipHeaderRow()) {
                // ヘッダ行をスキップする場合最初の1行をスキップする
                reader.readNext();
                lineNumber++;
            }

            String[] line;
            while ((line = reader.readNext()) != null) {
                // Parsing stops at the first bad record with its number, before any stored user
                // changes.
                users.add(parseLine(line, dto.getUserIdentifierType(), dto.getProductId(), ++lineNumber, session));
            }
        } catch (IOException | CsvValidationException e) {
            throw new ControllerException(ErrorCode.FAILED_TO_READ_CSV, e);
        }

        // All ids go out in one list call. With no records the call is skipped and nothing is
        // stored, but the cache is still reloaded.
        List<Map<String, String>> response =
                executeUserInfoListApi(dto.getProductId(), users.stream().map(User::getUserId).collect(Collectors.toList()), session);

        // ユーザIDをキーにした情報にする
        Map<String, Map<String, String>> userInfoMap = new HashMap<>();
        // Results are keyed by the returned user id; if the reply repeats an id, the last entry
        // wins.
        response.forEach(userInfo -> userInfoMap.put(userInfo.get("userid"), userInfo));

        for (User user : users) {
            // Every user, including those flagged for deletion, must be known to the API. Users
            // are handled in record order, so an unknown user stops the loop at that user.
            if (!userInfoMap.containsKey(user.getUserId())) {
                throw new CSVParseException(ErrorCode.CSV_USER_NOT_FOUND, user.getLineNumber());
            }
            if (user.isDeleted()) {
                productUserLogic.deleteByProductIdAndUserId(dto.getProductId(), user.getUserId());
            } else {
                Map<String, String> userInfo = userInfoMap.get(user.getUserId());
                // Name and group come from the API reply, not from the CSV.
                saveUser(entity, user.getUserId(), userInfo.get("username"), userInfo.get("groupname"));
            }
        }
        dbCache.reloadProduct();
    }

    @Override
    public boolean isCsvFunctionAvailable(BigDecimal productId, AdminSession session) {
        return userInfoListApiAvailable(productId, session);
    }

    /**
     * ユーザー情報を登録する。
     *
     * @param productEntity 製品
     * @param userId        ユーザーID
     * @param userName      ユーザー名
     * @param groupName     グループ名
     */
    private void saveUser(ProductEntity productEntity, String userId, String userName, String groupName) {
        // Updates the stored user when one exists for this product and id, and otherwise creates
        // one. Re-importing a registered user therefore refreshes its name and group instead of
        // adding it again.
        ProductUserEntity entity = productUserLogic.getByProductIdAndUserId(productEntity.getProductId(), userId);
        if (entity == null) {
            entity = new ProductUserEntity();
        }
        entity.setProductEntity(productEntity);
        entity.setUserId(userId);
        entity.setUserName(userName);
        entity.setGroupName(groupName);
        productUserLogic.save(entity);
    }

    /**
     * 指定したログインIDに紐づくユーザー情報を取得するAPIを実行する。
     *
     * @param productId 製品ID
     * @param loginId   ログインID
     * @param session   セッション
     * @return APIの結果
     */
    private Map<String, Object> executeUserInfoApi(BigDecimal productId, String loginId, AdminSession session) {
        // Looks up one login id, passed as the lid parameter, on the product's API server from the
        // session. The API client is fetched from the Spring context on each call.
        CybozuAPI userInfo = new UserInfo(session.getAPIServer(productId));
        userInfo.putParameter("lid", loginId);
        return SpringUtil.getBean(APIClient.class).execute(userInfo);
    }

    /**
     * 複数のユーザIDからユーザ情報を取得するAPIを実行する。
     *
     * @param productId 製品ID
     * @param userIds   ユーザIDのリスト
     * @param session   セッション
     * @return APIの結果
     */
    private List<Map<String, String>> executeUserInfoListApi(BigDecimal productId, List<String> userIds, AdminSession session) {
        // A null or empty id list gives an empty result without any API call.
        if (ListUtil.isNullOrEmpty(userIds)) {
            return Collections.emptyList();
        }
        CybozuAPI userInfoList = new UserInfoList(session.getAPIServer(productId));
        userInfoList.putParameter("userids", UserInfoList.toExecutableParameter(userIds));
        // Users come from the user_list entry of the reply; a reply without it is treated as no
        // users found.
        List<Map<String, String>> apiResult = (List<Map<String, String>>) SpringUtil.getBean(APIClient.class).execute(userInfoList).get("user_list");
        if (apiResult == null) {
            return Collections.emptyList();
        }
        return apiResult;
    }

    /**
     * CSVの1行をパースします。
     *
     * @param line               1行
     * @param userIdentifierType ユーザー識別子の種類
     * @param productId          製品ID
     * @param lineNumber         行番号
     * @param session            セッション
     * @return 1行を元に生成されたユーザー
     */
    private User parseLine(String[] line, UserIdentifierType userIdentifierType, BigDecimal productId, int lineNumber, AdminSession session) {
        // A record with no columns or an empty first column is rejected with its record number.
        if ((line.length == 0) || Strings.isNullOrEmpty(line[USER_IDENTIFIER_COLUMN])) {
            throw new CSVParseException(ErrorCode.CSV_USER_REQUIRED, lineNumber);
        }
        User user = new User(lineNumber);

        // With login ids, each record costs one API call. A user-not-found API error and a reply
        // without a user id both become a not-found error for this record. Other API errors
        // propagate unchanged.
        if (userIdentifierType == UserIdentifierType.LOGIN_ID) {
            Map<String, Object> response;
            try {
                response = executeUserInfoApi(productId, line[USER_IDENTIFIER_COLUMN], session);
            } catch (APIException e) {
                if (e.isUserNotFoundError()) {
                    throw new CSVParseException(ErrorCode.CSV_USER_NOT_FOUND, lineNumber);
                } else {
                    throw e;
                }
            }
            String userId = (String) response.get("userid");
            if (Strings.isNullOrEmpty(userId)) {
                throw new CSVParseException(ErrorCode.CSV_USER_NOT_FOUND, lineNumber);
            }
            user.setUserId(userId);
        } else {
            // Otherwise the first column is taken as the user id as-is, and it is checked only
            // later by the list call in doImport.
            user.setUserId(line[USER_IDENTIFIER_COLUMN]);
        }
        // The delete flag is optional: only the value 1 marks a user for deletion. A shorter
        // record or any other value keeps the user.
        if (line.length > DELETED_FLAG_COLUMN && "1".equalsIgnoreCase(line[DELETED_FLAG_COLUMN])) {
            user.setDeleted(true);
        }
        return user;
    }

    /**
     * ユーザID一覧からユーザ情報を取得し、ユーザIDをキーにして返します。
     *
     * @param productId 製品ID
     * @param session   セッション
     * @param userIds   ユーザID一覧
     * @return ユーザID別ユーザ情報
     */
    private Map<String, Map<String, String>> getUserInfoByUserIds(BigDecimal productId, AdminSession session, List<String> userIds) {
        List<Map<String, String>> apiResult;
        try {
            apiResult = executeUserInfoListApi(productId, userIds, session);
        } catch (APIException e) {
            // A missing list API gives an empty map instead of an error; any other API error
            // propagates.
            if (e.isAPINotFoundError()) {
                return Collections.emptyMap();
            }
            throw e;
        }
        Map<String, Map<String, String>> userInfos = new HashMap<>();
        // Only login id, name and group are copied, keyed by user id; a later entry with the same
        // user id replaces the earlier one.
        for (Map<String, String> each : apiResult) {
            Map<String, String> userInfo = new HashMap<>();
            userInfo.put("loginid", each.get("loginid"));
            userInfo.put("username", each.get("username"));
            userInfo.put("groupname", each.get("groupname"));

            userInfos.put(each.get("userid"), userInfo);
        }
        return userInfos;
    }

    /**
     * ユーザー情報一覧を取得するAPIが使用できるかどうかを返します。
     *
     * @param productId 製品ID
     * @param session   セッション
     * @return APIが使用できる場合はtrue
     */
    private boolean userInfoListApiAvailable(BigDecimal productId, AdminSession session) {
        try {
            // Probes with the placeholder id 0. Only an API-not-found error means the API is
            // unavailable, any reply counts as available, and other API errors propagate to the
            // caller.
            executeUserInfoListApi(productId, ListUtil.asStringList("0"), session);
        } catch (APIException e) {
            if (e.isAPINotFoundError()) {
                return false;
            } else {
                throw e;
            }
        }
        return true;
    }

    /**
     * CSVから取り出したユーザーを表すクラスです。
     */
    private static class User {
        private String userId;
        /**
         * Stays false unless parseLine finds the delete flag set.
         */
        private boolean isDeleted = false;
        /**
         * CSVの行番号です。1始まりです。ヘッダーをスキップしている場合も行番号に含めます。
         */
        private int lineNumber;

        private User(int lineNumber) {
            this.lineNumber = lineNumber;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public boolean isDeleted() {
            return isDeleted;
        }

        public void setDeleted(boolean deleted) {
            isDeleted = deleted;
        }

        public int getLineNumber() {
            return lineNumber;
        }
    }
}
