/*
 * Imports and exports mobile SIM records as CSV text. doImport reads each row as telephone number,
 * mail address, remarks and delete flag, and parse validates the row into a Sim. The row then
 * inserts, updates or deletes a MobileSimEntity through MobileSimLogic, checked against a list of
 * known numbers that is loaded once per import. Only an import that finishes without an exception
 * reaches the DB cache reload. export writes every SIM, with an optional localized header, mail
 * and remarks as empty cells when null, and the first device user's name.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.ResourceBundleContainer;
import com.cybozu.remote.client.db.entity.MobileSimEntity;
import com.cybozu.remote.client.db.logic.MobileSimLogic;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.exception.CSVParseException;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.service.MobileCsvService;
import com.cybozu.remote.client.util.ListUtil;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MobileCsvServiceImpl implements MobileCsvService {
    /**
     * 電話番号の正規表現 (英数字のみOK)
     */
    private static final Pattern TEL_PATTERN = Pattern.compile("^[0-9a-zA-Z]{1,1000}$");

    @Autowired
    private MobileSimLogic mobileSimLogic;
    @Autowired
    private DBCache dbCache;
    @Autowired
    private ResourceBundleContainer resourceBundleContainer;

    /**
     * CSVをインポート
     *
     * @param csv           csvデータ
     * @param skipHeaderRow 1行目をスキップするか
     */
    @Override
    public void doImport(String csv, boolean skipHeaderRow) {
        int lineNumber = 0;
        // This snapshot is taken once and kept in step with each row's effect: numbers are added
        // after an insert and removed after a delete. A later row in the same file therefore sees
        // earlier rows, so a row "A" followed by "A,,,1" inserts and then deletes A.
        List<String> tels = mobileSimLogic.getAll().stream().map(MobileSimEntity::getTel).collect(Collectors.toList());
        try (CSVReader csvReader = new CSVReader(new StringReader(csv))) {
            // The skipped header still counts as record 1, so the numbers in CSVParseException
            // match the rows of the file.
            if (skipHeaderRow) {
                // 1行目はskip
                csvReader.readNext();
                lineNumber++;
            }
            String[] line;
            while ((line = csvReader.readNext()) != null) {
                lineNumber++;
                Sim sim = parse(line, lineNumber);

                // For a number that is not yet known, a row carrying the delete flag does nothing.
                if (!tels.contains(sim.getTel())) {
                    // 未登録のSIM
                    if (sim.hasDeleteFlag()) {
                        // 削除だけどレコードすらないので空振り
                        continue;
                    }

                    MobileSimEntity entity = new MobileSimEntity();
                    entity.setTel(sim.getTel());
                    entity.setMail(sim.getMailAddress());
                    entity.setRemarks(sim.getRemarks());
                    mobileSimLogic.insert(entity);
                    tels.add(sim.getTel());
                } else {
                    MobileSimEntity entity = mobileSimLogic.getByTel(sim.getTel());
                    if (sim.hasDeleteFlag()) {
                        // A SIM that still has device users cannot be deleted, and the exception
                        // stops the import at this row. Rows before it have already been written
                        // through MobileSimLogic, and the cache reload below is not reached.
                        if (!ListUtil.isNullOrEmpty(entity.getMobileDeviceUserEntities())) {
                            // 使用中のSIMは削除できない
                            throw new CSVParseException(ErrorCode.CANNOT_DELETE_SIM_IN_USE_CSV, lineNumber);
                        }
                        mobileSimLogic.delete(entity.getMobileSimId());
                        tels.remove(sim.getTel());
                    } else {
                        // Both fields are overwritten from the row. If the row has only a
                        // telephone column, parse leaves them null, so null is stored.
                        entity.setMail(sim.getMailAddress());
                        entity.setRemarks(sim.getRemarks());
                        // 登録済のSIMは情報更新
                        mobileSimLogic.update(entity);
                    }
                }
            }
        } catch (CsvValidationException | IOException e) {
            // Read and validation errors from the CSV reader are rethrown as ControllerException
            // with FAILED_TO_READ_CSV.
            throw new ControllerException(ErrorCode.FAILED_TO_READ_CSV, e);
        }

        // DBのデータをロードしなおす
        dbCache.reloadCertificate();
    }

    @Override
    public String export(Locale locale, boolean useHeaderRow) {
        StringWriter stringWriter = new StringWriter();

        // The header cells follow the same order as each data row: tel, mail, remarks, user name.
        try (CSVWriter writer = new CSVWriter(stringWriter)) {
            if (useHeaderRow) {
                List<String> header = new ArrayList<>();
                header.add(resourceBundleContainer.getMessage("mobileDeviceExport.tel", locale));
                header.add(resourceBundleContainer.getMessage("mobileDeviceExport.email", locale));
                header.add(resourceBundleContainer.getMessage("mobileDeviceExport.comment", locale));
                header.add(resourceBundleContainer.getMessage("mobileDeviceExport.user_name", locale));
                writer.writeNext(header.toArray(new String[0]));
            }

            for (MobileSimEntity entity : mobileSimLogic.getAll()) {
                List<String> row = new ArrayList<>();
                row.add(entity.getTel());
                row.add(Strings.nullToEmpty(entity.getMail()));
                row.add(Strings.nullToEmpty(entity.getRemarks()));
                // Only the first linked device user's name is exported, and a SIM without users
                // gets an empty cell.
                if (!ListUtil.isNullOrEmpty(entity.getMobileDeviceUserEntities())) {
                    row.add(entity.getMobileDeviceUserEntities().get(0).getMobileUserEntity().getUserName());
                } else {
                    row.add("");
                }
                writer.writeNext(row.toArray(new String[0]));
            }
        } catch (IOException ignored) {
        }
        return stringWriter.toString();
    }

    /**
     * 1行(=line)をパース
     *
     * @param line        1行、カラムの配列
     * @param lineNumber  行番号
     * @return Sim
     */
    private Sim parse(String[] line, int lineNumber) {
        // The columns are copied into a LinkedList so that pop() takes them from left to right.
        // Any columns after the fourth are ignored.
        LinkedList<String> columns = Lists.newLinkedList(Arrays.asList(line));
        Sim sim = new Sim();

        // 電話番号カラム
        String tel = columns.pop();
        // Null and empty values are both rejected before the pattern check, so each check reports
        // its own error code.
        if (Strings.isNullOrEmpty(tel)) {
            // 電話番号必須
            throw new CSVParseException(ErrorCode.TEL_REQUIRED, lineNumber);
        }

        if (!TEL_PATTERN.matcher(tel).find()) {
            // 正規表現に一致しない電話番号
            throw new CSVParseException(ErrorCode.INVALID_TEL, lineNumber);
        }
        sim.setTel(tel);

        // Trailing columns are optional. A row of just "0901234" returns with mail and remarks
        // null and the delete flag false.
        if (columns.isEmpty()) {
            return sim;
        }

        // メールカラム
        String mailAddress = Strings.nullToEmpty(columns.pop());
        // Null is turned into "" before the check, so a null cell is stored as an empty string.
        // The limit is 1000 characters, and 1001 is rejected.
        if (mailAddress.length() > 1000) {
            throw new CSVParseException(ErrorCode.MAIL_ADDRESS_LENGTH_OVER, lineNumber);
        }
        sim.setMailAddress(mailAddress);

        if (columns.isEmpty()) {
            return sim;
        }

        // remarks
        String remarks = Strings.nullToEmpty(columns.pop());
        if (remarks.length() > 1000) {
            throw new CSVParseException(ErrorCode.REMARKS_LENGTH_OVER, lineNumber);
        }
        sim.setRemarks(remarks);

        if (columns.isEmpty()) {
            return sim;
        }

        // 削除情報
        String deleteFlagStr = Strings.nullToEmpty(columns.pop());
        // Only the exact text "1" marks the row for deletion. Values such as "true", " 1" or "01"
        // leave the flag false.
        if ("1".equals(deleteFlagStr)) {
            sim.setDeleteFlag(true);
        }

        return sim;
    }

    /**
     * CSVの1行を表現したDTOオブジェクト
     */
    static class Sim {
        private String tel;

        private String mailAddress;

        private String remarks;

        /**
         * This flag is false unless parse sees "1" in the fourth column.
         */
        private boolean deleteFlag = false;

        public String getTel() {
            return tel;
        }

        public void setTel(String tel) {
            this.tel = tel;
        }

        public String getMailAddress() {
            return mailAddress;
        }

        public void setMailAddress(String mailAddress) {
            this.mailAddress = mailAddress;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        public boolean hasDeleteFlag() {
            return deleteFlag;
        }

        public void setDeleteFlag(boolean deleteFlag) {
            this.deleteFlag = deleteFlag;
        }
    }
}
