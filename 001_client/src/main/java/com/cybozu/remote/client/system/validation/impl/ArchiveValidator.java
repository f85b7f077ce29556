/*
 * Validates a string as a Base64-encoded certificate archive by decoding it into a temporary file
 * and passing that file to the injected archive service. Null or empty values pass, so emptiness
 * must be enforced elsewhere.
 */
package com.cybozu.remote.client.system.validation.impl;

import com.cybozu.remote.client.system.service.CertificateArchiveService;
import com.cybozu.remote.client.system.validation.Base64EncodedCertificateArchive;
import com.cybozu.remote.client.util.TempFile;
import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.io.IOException;
import java.nio.file.Files;

import org.springframework.beans.factory.annotation.Autowired;

public class ArchiveValidator implements ConstraintValidator<Base64EncodedCertificateArchive, Object> {
    @Autowired
    private CertificateArchiveService certificateArchiveService;

    @Override
    public boolean isValid(Object o, ConstraintValidatorContext constraintValidatorContext) {
        if (Strings.isNullOrEmpty((String) o)) {
            return true;
        }

        // The temporary file is closed by try-with-resources once the service check returns or
        // throws.
        try (TempFile archiveFile = new TempFile()) {
            Files.write(archiveFile.toPath(), BaseEncoding.base64().decode((String) o));
            return this.certificateArchiveService.isValid(archiveFile);
        } catch (ClassCastException | IllegalArgumentException e) {
            return false;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
