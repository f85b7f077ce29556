/*
 * Holds the filters for a mobile device search: a free-text word with the fields it targets, a
 * status, an application version, a SIM check type, a platform code and a search range. Callers
 * fill it through setters, initialize() sets the broad default state, and isEmpty() reports
 * whether any filter narrows the search. Each nested enum pairs its constants with string ids, and
 * its find() turns an id back into a constant or null.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.mobile.engine.PlatformCode;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class MobileDeviceSearchCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	private String word;

	private Set<SearchTargetItem> searchTargetItemSet;

	private SearchStatus searchStatus;

	private String applicationVersion;

	private SimCheckType simCheckType;

	private PlatformCode platformCode;

	private SearchRange searchRange;

	/**
	 * Only the target set is created here; searchRange stays null until initialize() or
	 * setSearchRange() runs, and isEmpty() dereferences it.
	 */
	public MobileDeviceSearchCondition() {
		// LinkedHashSet keeps insertion order, so after initialize() iteration runs TEL, MAIL,
		// REMARKS, USER.
		searchTargetItemSet = new LinkedHashSet<SearchTargetItem>();
	}

	/**
	 * Resets to the widest search: every scalar filter becomes null, the range becomes
	 * ALL_PLATFORM and every SearchTargetItem is selected, so isEmpty() is true right afterwards.
	 */
	public void initialize() {
		word = null;
		applicationVersion = null;
		searchStatus = null;
		simCheckType = null;
		platformCode = null;

		searchRange = SearchRange.getDefaultSearchRange();

		// Clears and refills the existing set rather than replacing it, so a set handed in earlier
		// through setSearchTargetItemSet is emptied and refilled as well.
		searchTargetItemSet.clear();
		for (SearchTargetItem searchTargetItem : SearchTargetItem.values()) {
			this.searchTargetItemSet.add(searchTargetItem);
		}
	}

	/**
	 * True only when no filter narrows the results: blank word and version, null status, platform
	 * and SIM type, and range ALL_PLATFORM; the target item set is not checked. For example, word
	 * "" with range UNSYNC gives false.
	 */
	public boolean isEmpty() {
		return
		// word is empty or null
				Strings.isNullOrEmpty(this.word)
				// searchStatus is empty
				&& this.searchStatus == null
				// platformCode is empty
				&& this.platformCode == null
				// simCheckType is empty
				&& this.simCheckType == null
				// is All platform
				&& searchRange.isAllPlatform()
				// applicationVersion is empty
				&& Strings.isNullOrEmpty(applicationVersion);
	}

	public SearchRange getSearchRange() {
		return searchRange;
	}

	public void setSearchRange(SearchRange searchRange) {
		this.searchRange = searchRange;
	}

	public SearchStatus getSearchStatus() {
		return searchStatus;
	}

	public Set<SearchTargetItem> getSearchTargetItemSet() {
		return searchTargetItemSet;
	}

	public String getWord() {
		return word;
	}

	public void setSearchStatus(SearchStatus searchStatus) {
		this.searchStatus = searchStatus;
	}

	public void setSearchTargetItemSet(Set<SearchTargetItem> searchTargetItemSet) {
		// Keeps the caller's set object itself, so later changes made on either side are shared.
		this.searchTargetItemSet = searchTargetItemSet;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public SimCheckType getSimCheckType() {
		return simCheckType;
	}

	public void setSimCheckType(SimCheckType simCheckType) {
		this.simCheckType = simCheckType;
	}

	public PlatformCode getPlatformCode() {
		return platformCode;
	}

	public void setPlatformCode(PlatformCode platformCode) {
		this.platformCode = platformCode;
	}

	/**
	 * 検索対象項目
	 */
	public static enum SearchTargetItem {
		/** 電話番号 */
		TEL("0", "tel"),
		/** メールアドレス */
		MAIL("1", "mail"),
		/** メモ */
		REMARKS("2", "remarks"),
		/** ユーザ名 */
		USER("3", "user");

		;
		String id;

		String name;

		private SearchTargetItem(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/**
		 * 指定したIDのオブジェクトを取得します。
		 * 
		 * @param id
		 * @return 該当する項目が存在しなければnull
		 */
		public static SearchTargetItem find(String id) {
			// Linear scan in declaration order: find("2") returns REMARKS, and null or an unknown
			// id returns null because equals is called on the constant's id, not on the argument.
			for (SearchTargetItem searchTargetItem : values()) {
				if (searchTargetItem.getId().equals(id)) {
					return searchTargetItem;
				}
			}
			return null;
		}
	}

	public static enum SearchRange {

		/** 検索範囲指定なし */
		ALL_PLATFORM("0"),
		/**
		 * ANDROID and IPHONE take their ids from PlatformCode, so these range ids follow the
		 * platform ids; find() returns the first constant in declaration order whose id matches.
		 */
		ANDROID(PlatformCode.ANDROID.getId()),
		IPHONE(PlatformCode.IOS.getId()),
		UNSYNC("-1");
		;

		String id;

		private SearchRange(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		/**
		 * 指定したIDのオブジェクトを取得します。
		 * 
		 * @param id
		 * @return 該当する項目が存在しなければnull
		 */
		public static SearchRange find(String id) {
			for (SearchRange searchRange : values()) {
				if (searchRange.getId().equals(id)) {
					return searchRange;
				}
			}
			return null;
		}

		/**
		 * initialize() uses this as the reset value.
		 */
		public static SearchRange getDefaultSearchRange() {
			return ALL_PLATFORM;
		}

		public boolean isAllPlatform() {
			return this == ALL_PLATFORM;
		}

		public boolean isAndroid() {
			return this == ANDROID;
		}

		public boolean isIphone() {
			return this == IPHONE;
		}

		public boolean isUnsync() {
			return this == UNSYNC;
		}
	}

	/**
	 * 検索ステータス
	 */
	public static enum SearchStatus {
		/** リモートワイプ待機中 */
		WAITING_REMOTE_WIPE("0", "waiting_remote_wipe");

		;
		String id;

		String name;

		private SearchStatus(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/**
		 * 指定したIDのオブジェクトを取得します。
		 * 
		 * @param id
		 * @return 該当する項目が存在しなければnull
		 */
		public static SearchStatus find(String id) {
			// Only one status exists, so find("0") returns WAITING_REMOTE_WIPE and any other id
			// returns null.
			for (SearchStatus searchStatus : values()) {
				if (searchStatus.getId().equals(id)) {
					return searchStatus;
				}
			}
			return null;
		}
	}

	public static enum SimCheckType {
		/** ON */
		ON("0", "on"),
		OFF("1", "off"),
		CHECK_DURATION("2", "check_duration");

		;
		String id;

		String name;

		private SimCheckType(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/**
		 * 指定したIDのオブジェクトを取得します。
		 * 
		 * @param id
		 * @return 該当する項目が存在しなければnull
		 */
		public static SimCheckType find(String id) {
			// Ids "0", "1" and "2" map to ON, OFF and CHECK_DURATION; any other id gives null.
			for (SimCheckType simCheckType : values()) {
				if (simCheckType.getId().equals(id)) {
					return simCheckType;
				}
			}
			return null;
		}

		public boolean isSimCheckOn() {
			return this == ON;
		}

		public boolean isSimCheckOff() {
			return this == OFF;
		}

		public boolean isCheckDuration() {
			return this == CHECK_DURATION;
		}
	}
}
