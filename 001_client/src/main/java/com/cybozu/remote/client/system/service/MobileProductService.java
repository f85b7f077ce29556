/*
 * Declares reading, adding, updating and deleting the mobile product; only update also takes the
 * admin session along with the URL.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.ProductDto;
import com.cybozu.remote.client.system.session.AdminSession;

public interface MobileProductService {

    ProductDto getMobileProduct();

    void add(String url);

    void update(String url, AdminSession adminSession);

    void delete();

}
