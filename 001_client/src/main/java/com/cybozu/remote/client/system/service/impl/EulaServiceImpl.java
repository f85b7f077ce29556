/*
 * Loads the trial end-user licence text for three locales from classpath text files and returns
 * them together in one EulaDto. The private reader builds each file path from the locale, then
 * getTrialEula calls it once per locale.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.system.constant.Locale;
import com.cybozu.remote.client.system.dto.EulaDto;
import com.cybozu.remote.client.system.service.EulaService;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

@Service
public class EulaServiceImpl implements EulaService {

    @Autowired
    private ResourceLoader resourceLoader;

    private String readTrialEula(Locale locale) throws IOException {
        // The path uses the lower-cased enum name, so Locale.JA resolves to
        // classpath:eula/LI_RMT_TRY_ja.txt.
        Resource resource = resourceLoader.getResource("classpath:eula/LI_RMT_TRY_" + locale.name().toLowerCase() + ".txt");
        // Try-with-resources closes the stream even when reading fails; the file is decoded as
        // UTF-8.
        try (InputStream in = resource.getInputStream()) {
            return CharStreams.toString(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    @Override
    public EulaDto getTrialEula() throws IOException {
        // The three reads run in order and any IOException propagates, so a caller never receives
        // a partly filled DTO.
        EulaDto eulaDto = new EulaDto();
        eulaDto.setJa(readTrialEula(Locale.JA));
        eulaDto.setEn(readTrialEula(Locale.EN));
        eulaDto.setZh(readTrialEula(Locale.ZH));
        return eulaDto;
    }

}
