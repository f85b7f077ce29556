/*
 * Decodes a Base64 CSV upload using the charset given in the request, and returns up to the first
 * five data rows, each as a list of cell strings. Read and parse failures become
 * ControllerException with FAILED_TO_READ_CSV. Any IllegalArgumentException raised while decoding
 * or reading becomes BadRequestException.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.CsvImportInputBean;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.exception.BadRequestException;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.common.util.StringUtil;
import com.google.common.annotations.VisibleForTesting;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CsvPreviewer {
    @VisibleForTesting
    static final int PREVIEW_MAX_LINES = 5;

    public List<List<String>> getPreview(CsvImportInputBean bean) {
        try (CSVReader reader = new CSVReader(
                new StringReader(StringUtil.base64decode(bean.getCsv(), bean.getCharset().getValue())))) {
            List<List<String>> preview = new ArrayList<>();

            // When the header is skipped, the preview rows start after it. A CSV with only a
            // header yields an empty list.
            if (bean.isSkipHeaderRow()) {
                // ヘッダ行を読み飛ばす
                reader.readNext();
            }

            int lineNumber = 0;
            String[] line;
            // readNext runs before the counter is tested, and the loop stops once the counter
            // passes 5. At most five rows are added, one per iteration.
            while ((line = reader.readNext()) != null && ++lineNumber <= PREVIEW_MAX_LINES) {
                preview.add(Arrays.asList(line));
            }

            return preview;
        } catch (IOException | CsvValidationException e) {
            throw new ControllerException(ErrorCode.FAILED_TO_READ_CSV, e);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e);
        }
    }
}
