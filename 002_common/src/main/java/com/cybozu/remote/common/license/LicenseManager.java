/*
 * Holds a process-wide cache of licenses in a static synchronized map, keyed by internal remote id
 * plus license type. initialize must run before put, putAll or either lookup, because the map
 * starts as null and those calls dereference it. put derives the key from the license itself,
 * mapping its type id through LicenseType.find. The lookups first convert an external remote id
 * string with RemoteIdUtil.toInternal and then build the same kind of key. A later put with the
 * same remote id and type replaces the earlier entry.
 */
package com.cybozu.remote.common.license;

import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.util.RemoteIdUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * ライセンス管理マネージャー:
 */
public class LicenseManager {

    /**
     * Value-style map key. equals compares the remote id and the type with ==, and hashCode
     * combines exactly those two fields. Any field added to one of them must be added to the
     * other, or equal keys would land in different buckets.
     */
    private static class LicenseKey {
        private int remoteId;
        private LicenseType licenseType;

        public LicenseKey(int remoteId, LicenseType licenseType) {
            this.remoteId = remoteId;
            this.licenseType = licenseType;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            if (obj instanceof LicenseKey target) {
                return this.remoteId == target.remoteId
                        && this.licenseType == target.licenseType;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(this.remoteId).append(this.licenseType).toHashCode();
        }
    }

    private static Map<LicenseKey, ILicense> licenseCache;

    static {
        licenseCache = null;
    }

    /**
     * キャッシュを初期化.
     *
     * @param size サイズ
     */
    public static void initialize(int size) {
        // Each call swaps in a fresh map, so all licenses cached before are dropped. size is only
        // the initial capacity and does not cap the number of entries.
        licenseCache = Collections.synchronizedMap(new HashMap<LicenseKey, ILicense>(size));
    }

    /**
     * 引数で渡された複数のライセンスをキャッシュにセットします.
     *
     * @param licenses ライセンスコレクション
     */
    public static void putAll(Collection<? extends ILicense> licenses) {
        // A null collection throws here. Null elements are skipped inside put.
        for (ILicense license : licenses) {
            put(license);
        }
    }

    /**
     * 単一のライセンスをキャッシュにセットします.
     *
     * @param license ライセンス
     */
    public static void put(ILicense license) {
        if (license == null) {
            return;
        }

        licenseCache.put(createKey(license.getRemoteId(),
                                   LicenseType.find(license.getLicenseTypeId())),
                         license);
    }

    /**
     * リモートIDとライセンスタイプから抽出します.
     *
     * @param remoteId リモートID
     * @param licenseType ライセンスタイプ
     * @return キャッシュに登録された ILicense オブジェクト. 見つからなかった場合は null
     */
    public static ILicense lookup(String remoteId, LicenseType licenseType) {
        int internalRemoteId = RemoteIdUtil.toInternal(remoteId);
        return licenseCache.get(createKey(internalRemoteId, licenseType));
    }

    /**
     * リモートIDから抽出します.
     *
     * @param remoteId リモートID
     * @return キャッシュに登録された ILicense オブジェクトのセット. 見つからなかった場合は空のセット
     */
    public static Set<ILicense> lookup(String remoteId) {
        int internalRemoteId = RemoteIdUtil.toInternal(remoteId);
        // LicenseType の定義順で処理
        Set<ILicense> result = new LinkedHashSet<>();
        // One get is made per license type, so the set holds at most one license per type, in the
        // order LicenseType declares them.
        for (LicenseType licenseType : LicenseType.values()) {
            ILicense license = licenseCache.get(createKey(internalRemoteId, licenseType));
            if (license != null) {
                result.add(license);
            }
        }
        return result;
    }

    private static LicenseKey createKey(int internalRemoteId, LicenseType licenseType) {
        return new LicenseKey(internalRemoteId, licenseType);
    }
}
