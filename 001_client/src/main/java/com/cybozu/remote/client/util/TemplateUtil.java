/*
 * Renders FreeMarker templates to strings. Each call looks up the Configuration bean from the
 * Spring context, loads the template by path and processes it with the given model.
 */
package com.cybozu.remote.client.util;

import com.cybozu.remote.common.util.SpringUtil;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;

import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

public class TemplateUtil {
    public static String merge(final String templatePath, final Object context) {
        return merge(loadTemplate(templatePath), context);
    }

    private static String merge(final Template template, final Object context) {
        try {
            // Any rendering failure, including template errors, is rethrown unchecked.
            return FreeMarkerTemplateUtils.processTemplateIntoString(template, context);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Template loadTemplate(final String templatePath) {
        try {
            return SpringUtil.getBean(Configuration.class).getTemplate(templatePath);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }
}
