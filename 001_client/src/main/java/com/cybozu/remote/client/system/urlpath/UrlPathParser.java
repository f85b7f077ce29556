/*
 * Collects the same-host directory paths linked from an HTML page's text. parseFromHtmlDocStream
 * parses the markup with Swing's HTMLEditorKit, visits every element, and hands each src, href and
 * anchor href value to addToPathListIfValid. That method resolves the link against the page host,
 * filters it with isValid and normalizes it with reshapeUrlPath into a sorted set without
 * duplicates. isValid looks up a Spring bean, so a Spring context must be available whenever paths
 * are checked.
 */
package com.cybozu.remote.client.system.urlpath;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Strings;
import com.google.common.io.CharSource;

import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlPathParser {
    private static final String PATH_DELIMITER = "/";
    private static Logger logger = LoggerFactory.getLogger(UrlPathParser.class);

    public static Set<String> parseFromHtmlDocStream(String source, String url) throws Exception {
        HTMLEditorKit kit = new HTMLEditorKit();
        HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
        // The input is already a decoded String, so a meta charset tag must not make the parser
        // switch encodings and abort the read.
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        Reader htmlReader = CharSource.wrap(source).openBufferedStream();
        // If the URL has no host, this is null and addToPathListIfValid then drops every link.
        String host = new URI(url).getHost();
        kit.read(htmlReader, doc, 0);

        ElementIterator it = new ElementIterator(doc);
        // The TreeSet removes duplicate paths and returns them in sorted order.
        Set<String> pathList = new TreeSet<>();
        Element elem;
        while ((elem = it.next()) != null) {
            AttributeSet attr = elem.getAttributes();
            String link = (String) attr.getAttribute(HTML.Attribute.SRC);
            if (link != null) {
                addToPathListIfValid(pathList, host, link);
            }
            link = (String) attr.getAttribute(HTML.Attribute.HREF);
            if (link != null) {
                addToPathListIfValid(pathList, host, link);
            }

            // Swing keeps an <a> tag as a nested attribute set on the text it wraps, so an
            // anchor's href is only found under this key.
            SimpleAttributeSet anchorAttr = (SimpleAttributeSet) attr.getAttribute(HTML.Tag.A);
            if (anchorAttr != null) {
                link = (String) anchorAttr.getAttribute(HTML.Attribute.HREF);
                if (link != null) {
                    addToPathListIfValid(pathList, host, link);
                }
            }
        }
        return pathList;
    }


    private static void addToPathListIfValid(Set<String> pathList, String host, String path) {
        if (pathList == null || Strings.isNullOrEmpty(host) || Strings.isNullOrEmpty(path)) {
            return;
        }

        URI uri;
        try {
            uri = new URI(path);
        } catch (URISyntaxException e) {
            logger.warn("UrlPathParser failed to parse " + path, e);
            return;
        }

        // Links naming another host are dropped; the host comparison ignores case.
        if (uri.getHost() != null) {
            if (!host.equalsIgnoreCase(uri.getHost())) {
                return;
            } else {
                path = uri.getPath();
            }
        } else if (uri.getScheme() == null) {
            // Relative links keep their percent-encoded raw path. A link with a scheme but no
            // host, such as "mailto:x", stays unchanged and is then rejected because it lacks a
            // leading slash.
            path = uri.getRawPath();
        }

        // Document-relative links such as "img/a.png" or "../x" fail here, since only
        // root-relative paths are accepted.
        if (!isValid(path)) return;

        pathList.add(reshapeUrlPath(path));
    }

    public static boolean isValid(String path) {
        if (path.startsWith(".")) {
            return false;
        }
        if (!path.startsWith(PATH_DELIMITER)) {
            return false;
        }
        if (path.equals(PATH_DELIMITER)) {
            return false;
        }
        // Any path starting with the configured login URL is excluded.
        String reservedLoginPath = SpringUtil.getBean(RelayClientProperties.class).LOGIN_URL;
        if (path.startsWith(reservedLoginPath)) {
            return false;
        }
        //faviconを無視
        if (path.startsWith("/favicon.ico")) {
            return false;
        }
        return true;
    }

    /**
     * URLのパスを、末尾がスラッシュの形に整形するメソッド
     * - 末尾がファイル名の場合はファイル名を取り除く
     * - 階層が1つのパスはそのまま返す
     * - 先頭がスラッシュでない場合は null を返す
     *
     * @param path 整形前パス
     */
    public static String reshapeUrlPath(String path) {
        if (!path.startsWith(PATH_DELIMITER)) {
            return null;
        }
        if (path.endsWith(PATH_DELIMITER)) {
            return path;
        }

        // For example, "/a" has depth 1 and is returned as-is, and so is "/a.css".
        if (pathDepth(path) == 1) {
            return path;
        }
        // For example, "/a/b" becomes "/a/b/", and "/a/b/c.html" becomes "/a/b/".
        if (!isEndsWithFilename(path)) {
            return path + PATH_DELIMITER;
        } else {
            return removeLastFileName(path);
        }
    }

    private static int pathDepth(String path) {
        if (path.startsWith(PATH_DELIMITER)) {
            // The leading slash is dropped first so that "/a/b" splits into 2 segments rather than
            // 3.
            return path.substring(1).split(PATH_DELIMITER).length;
        }
        return path.split(PATH_DELIMITER).length;
    }

    private static boolean isEndsWithFilename(String path) {
        if (path.endsWith(PATH_DELIMITER)) {
            return false;
        }
        String lastPathElement = path.substring(path.lastIndexOf(PATH_DELIMITER) + 1);
        // Any dot in the last segment counts as a file name, so "/a/v1.2" is treated as a file
        // path.
        if (lastPathElement.contains(".")) {
            return true;
        }
        return false;
    }

    private static String removeLastFileName(String path) {
        if (!isEndsWithFilename(path)) {
            return path;
        }
        // The trailing slash is kept, so "/a/b/c.js" gives "/a/b/".
        return path.substring(0, path.lastIndexOf(PATH_DELIMITER) + 1);
    }
}
