/*
 * Builds the set of URL path prefixes for an access point. The two-argument parse fetches the
 * access point's HTML through an HTTP client bean looked up by name, then hands the body to the
 * three-argument parse. That method merges paths found by UrlPathParser with the caller's paths
 * and reduces them with extractTargetPaths to the shortest distinct prefixes. Fetch failures and
 * extraction failures surface as ControllerException with different error codes.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.service.HTMLSourceParseService;
import com.cybozu.remote.client.system.urlpath.UrlPathParser;
import com.cybozu.remote.common.http.HttpClient;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class HTMLSourceParseServiceImpl implements HTMLSourceParseService {

    /**
     * アクセスポイントのHTMLからURLパスを抽出し、渡されたパスと合わせて返す。
     *
     * @param accessPoint アクセスポイント
     * @param paths       追加で取り込むURLパスのリスト
     * @return URLパス
     */
    @Override
    public Set<String> parse(String accessPoint, List<String> paths) {
        HttpClient httpClient = (HttpClient) SpringUtil.getBean("httpClientForProductAccess");

        try {
            return parse(accessPoint, paths, httpClient.execute(accessPoint).getResponseBodyAsString());
        } catch (ControllerException ce) {
            // Rethrown unchanged so an extraction failure from the inner parse keeps
            // URL_PATH_AUTO_EXTRACT_FAILED instead of being relabelled as an access error by the
            // catch below.
            throw ce;
        } catch (Exception e) {
            // アクセスポイントにアクセスできない場合のエラー
            throw new ControllerException(ErrorCode.CANNOT_ACCESS_REGISTERING_PRODUCT, e);
        }
    }

    /**
     * 渡されたHTMLからURLパスを集める。
     *
     * @param accessPoint アクセスポイント
     * @param paths       追加で取り込むURLパスのリスト
     * @param source      解析対象のHTML
     * @return URLパス
     */
    @Override
    public Set<String> parse(String accessPoint, List<String> paths, String source) {
        try {
            // Collecting into a Set drops exact duplicates between parsed and supplied paths
            // before pruning; a null paths list fails here and is reported as an extraction
            // failure.
            return extractTargetPaths(Stream.concat(
                    UrlPathParser.parseFromHtmlDocStream(source, accessPoint).stream(),
                    paths.stream()
            ).collect(Collectors.toSet()));
        } catch (Exception e) {
            throw new ControllerException(ErrorCode.URL_PATH_AUTO_EXTRACT_FAILED, e);
        }
    }

    /**
     * 短いパスから順に残し、それを接頭辞に持つ長いパスを取り除く
     *
     * @param paths 収集された生のURLパス
     */
    private Set<String> extractTargetPaths(Collection<String> paths) {
        List<String> sortedPathList = new ArrayList<>(paths);
        // Sorting by length puts every candidate prefix ahead of any longer path that could start
        // with it.
        sortedPathList.sort(Comparator.comparingInt(String::length));

        // TreeSet keeps the kept prefixes in natural string order, and ImmutableSet.copyOf
        // preserves that order.
        Collection<String> result = new TreeSet<>();

        // Example: {"/a/b", "/", "/a", "/c/d"} sorts to ["/", "/a", "/a/b", "/c/d"]; "/" is
        // dropped, "/a" is kept and removes "/a/b", then "/c/d" is kept, giving {"/a", "/c/d"}.
        while (!sortedPathList.isEmpty()) {
            Iterator<String> pathIterator = sortedPathList.iterator();
            String currentShortestPath = pathIterator.next();
            // Root, empty and null entries are discarded without being kept, so they never act as
            // a prefix that would remove other paths.
            if ("/".equals(currentShortestPath) || Strings.isNullOrEmpty(currentShortestPath)) {
                pathIterator.remove();
                continue;
            }

            result.add(currentShortestPath);
            pathIterator.remove();

            while (pathIterator.hasNext()) {
                String longerPath = pathIterator.next();
                // The test is a plain string prefix, so "/ab" is removed under "/a" just as "/a/b"
                // is.
                if (longerPath.startsWith(currentShortestPath)) {
                    pathIterator.remove();
                }
            }
        }
        return ImmutableSet.copyOf(result);
    }
}
