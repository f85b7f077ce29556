/*
 * Class-level check on a bean holding a file name and a Base64 body, both read through property
 * names given by the ValidImageFile annotation. If both are empty, the check passes. If only one
 * is present, it reports REQUIRED. Otherwise the extension must be in the accepted list and the
 * decoded bytes must be readable as an image, or it reports UNSUPPORTED_IMAGE_EXTENSION.
 */
package com.cybozu.remote.client.system.validation.impl;

import com.cybozu.remote.client.constant.RelayClientConstants;
import com.cybozu.remote.client.system.constant.ValidationErrorCode;
import com.cybozu.remote.client.system.validation.ValidImageFile;
import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.springframework.beans.BeanWrapperImpl;

public class ImageFileValidator implements ConstraintValidator<ValidImageFile, Object> {
    /**
     * Property names on the validated bean, not values; they are set once in initialize.
     */
    private String nameField;
    private String bodyField;

    @Override
    public void initialize(ValidImageFile constraintAnnotation) {
        this.nameField = constraintAnnotation.name();
        this.bodyField = constraintAnnotation.body();
    }

    @Override
    public boolean isValid(Object o, ConstraintValidatorContext constraintValidatorContext) {
        // Reading properties by name through BeanWrapperImpl lets the same validator serve any
        // bean type.
        var beanWrapper = new BeanWrapperImpl(o);
        var name = (String) beanWrapper.getPropertyValue(nameField);
        var body = (String) beanWrapper.getPropertyValue(bodyField);

        if (Strings.isNullOrEmpty(name) && Strings.isNullOrEmpty(body)) { return true; }

        if (Strings.isNullOrEmpty(name) || Strings.isNullOrEmpty(body)) {
            // The default message is suppressed so that only the error code template reaches the
            // caller.
            constraintValidatorContext.disableDefaultConstraintViolation();
            constraintValidatorContext
                    .buildConstraintViolationWithTemplate(ValidationErrorCode.REQUIRED.toString())
                    .addConstraintViolation();
            return false;
        }

        // The extension is lowercased before lookup, so "photo.PNG" gives "png"; a name with no
        // dot gives an empty extension.
        if (!RelayClientConstants.ACCEPT_IMAGE_EXTENSION.contains(Files.getFileExtension(name).toLowerCase())
                || !isValidFile(body)) {
            constraintValidatorContext.disableDefaultConstraintViolation();
            constraintValidatorContext
                    .buildConstraintViolationWithTemplate(ValidationErrorCode.UNSUPPORTED_IMAGE_EXTENSION.toString())
                    .addConstraintViolation();
            return false;
        }

        return true;
    }

    public boolean isValidFile(String body) {
        try (var is = new ByteArrayInputStream(BaseEncoding.base64().decode(body))) {
            // ImageIO.read returns null when no registered reader recognises the bytes, which
            // counts as not an image.
            return ImageIO.read(is) != null;
        } catch (IOException | IllegalArgumentException ignored) {
            return false;
        }
    }
}
