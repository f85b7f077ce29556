/*
 * Parses HTML for an access point and a list of paths into a set of strings; one overload also
 * takes the source.
 */
package com.cybozu.remote.client.system.service;

import java.util.List;
import java.util.Set;

public interface HTMLSourceParseService {

    Set<String> parse(String accessPoint, List<String> paths);

    Set<String> parse(String accessPoint, List<String> paths, String source);
}
