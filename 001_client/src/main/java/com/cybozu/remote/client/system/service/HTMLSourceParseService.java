package com.cybozu.remote.client.system.service;

import java.util.List;
import java.util.Set;

public interface HTMLSourceParseService {

    Set<String> parse(String htmlSource, List<String> acceptTagList);

    Set<String> parse(String htmlSource, List<String> acceptTagList, String src);
}
