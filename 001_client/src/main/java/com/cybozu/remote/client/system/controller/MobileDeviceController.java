/*
 * Provides the mobile device admin API: search with paging, view, edit, delete, wipe, and
 * per-device SIM check settings. Search builds a condition DTO from the query parameters and gets
 * every matching device from MobileDeviceService. It then asks PaginationCreator for the page
 * bounds and slices that list in memory. Path IDs arrive as long and are converted to BigDecimal
 * for the service. convert turns service DTOs into output beans for both the list and
 * single-device responses.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.mobile.engine.PlatformCode;
import com.cybozu.remote.client.system.bean.DurationBean;
import com.cybozu.remote.client.system.bean.MobileDeviceDeleteInputBean;
import com.cybozu.remote.client.system.bean.MobileDeviceOutputBean;
import com.cybozu.remote.client.system.bean.MobileDeviceSimCheckInputBean;
import com.cybozu.remote.client.system.bean.MobileDeviceUpdateInputBean;
import com.cybozu.remote.client.system.bean.MobileDevicesOutputBean;
import com.cybozu.remote.client.system.bean.PaginationOutputBean;
import com.cybozu.remote.client.system.constant.MobileDeviceSortOrder;
import com.cybozu.remote.client.system.constant.SimCheckType;
import com.cybozu.remote.client.system.controller.annotation.MobileAPI;
import com.cybozu.remote.client.system.dto.MobileDeviceDto;
import com.cybozu.remote.client.system.dto.MobileDeviceSearchConditionDto;
import com.cybozu.remote.client.system.dto.SimCheckSettingDto;
import com.cybozu.remote.client.system.exception.BadRequestException;
import com.cybozu.remote.client.system.service.MobileDeviceService;
import com.google.common.base.Strings;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mobile/devices")
@MobileAPI
@Transactional
public class MobileDeviceController {

    /**
     * Start and end strings for SIM checks must match this pattern exactly, with year, month, day,
     * then 24-hour time to the second. Otherwise parse throws DateTimeParseException.
     */
    private static final DateTimeFormatter DATETIME_FORMATTER =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");

    @Autowired
    private MobileDeviceService mobileDeviceService;

    @Autowired
    private PaginationCreator paginationCreator;

    @GetMapping
    public MobileDevicesOutputBean searchDevices(
            @RequestParam("desc") @Nullable Boolean desc,
            @RequestParam("page") @Nullable Integer page,
            @RequestParam("platform") @Nullable String platformStr,
            @RequestParam("order") @Nullable String orderStr,
            @RequestParam("q") @Nullable String q) {

        final MobileDeviceSearchConditionDto searchConditionDto = new MobileDeviceSearchConditionDto();

        // desc and sort order are set only when given, so the condition DTO's own defaults apply
        // otherwise.
        if (desc != null) {
            searchConditionDto.setDesc(desc);
        }

        // The raw platform string is passed to findByValue even when it is null or empty.
        searchConditionDto.setPlatform(PlatformCode.findByValue(platformStr));

        // A missing or empty order keeps the default. A non-empty name that find does not
        // recognise gives 400.
        if (!Strings.isNullOrEmpty(orderStr)) {
            final MobileDeviceSortOrder order = MobileDeviceSortOrder.find(orderStr);
            if (order == null) {
                throw new BadRequestException();
            }
            searchConditionDto.setSortOrder(order);
        }

        searchConditionDto.setQuery(Arrays.stream(Strings.nullToEmpty(q).replace('\u3000', ' ').split(" "))
                .filter(value -> !value.isEmpty())
                .collect(Collectors.toList()));

        final List<MobileDeviceDto> devices = mobileDeviceService.search(searchConditionDto);
        // The page number defaults to 1 when absent. Pagination is based on the full match count,
        // since the service does no paging.
        final PaginationOutputBean paginationOutputBean = paginationCreator.createPaginationOutputBean(
                devices.size(),
                page != null ? page : 1);

        final MobileDevicesOutputBean bean = new MobileDevicesOutputBean();
        bean.setMeta(paginationOutputBean);
        // start and end are 1-based and inclusive, so start 21 and end 40 give subList(20, 40),
        // which holds items 21 to 40. subList throws if end is greater than devices.size().
        if (paginationOutputBean.getStart() > 0 &&
                paginationOutputBean.getStart() <= paginationOutputBean.getEnd()) {
            final List<MobileDeviceDto> viewDevices = devices.subList(
                    paginationOutputBean.getStart() - 1,
                    paginationOutputBean.getEnd()
            );
            bean.setDevices(
                    viewDevices.stream()
                            .map(this::convert).collect(Collectors.toList()));
        } else {
            // ページ番号が総ページ数より大きい場合やデバイスが登録されていない場合
            bean.setDevices(Collections.emptyList());
        }

        return bean;
    }

    @DeleteMapping
    public void deleteDevices(@RequestBody @Valid MobileDeviceDeleteInputBean bean) {
        // Each submitted ID is converted to BigDecimal, the key type the service uses. The wipe
        // endpoint below does the same.
        mobileDeviceService.delete(
                bean.getIds().stream().map(BigDecimal::new).collect(Collectors.toList()));
    }

    @PutMapping("/wipe")
    public void wipeDevices(@RequestBody @Valid MobileDeviceDeleteInputBean bean) {
        mobileDeviceService.wipe(
                bean.getIds().stream().map(BigDecimal::new).collect(Collectors.toList()));
    }

    @GetMapping("/{deviceId}")
    public MobileDeviceOutputBean getDevice(
            @PathVariable("deviceId") long deviceId) {
        // The single-device response goes through the same convert as the list, so both share one
        // format.
        return convert(mobileDeviceService.getDevice(new BigDecimal(deviceId)));
    }

    @PutMapping("/{deviceId}")
    public void updateDevice(
            @PathVariable("deviceId") long deviceId,
            @RequestBody @Valid MobileDeviceUpdateInputBean bean) {
        mobileDeviceService.update(
                new BigDecimal(deviceId), bean.getMailAddress(), bean.getRemarks());
    }

    @DeleteMapping("/{deviceId}")
    public void deleteDevice(
            @PathVariable("deviceId") long deviceId) {
        mobileDeviceService.delete(new BigDecimal(deviceId));
    }

    @PutMapping("/{deviceId}/wipe")
    public void wipeDevice(
            @PathVariable("deviceId") long deviceId) {
        mobileDeviceService.wipe(new BigDecimal(deviceId));
    }

    @PutMapping("/{deviceId}/simCheck")
    public void updateSimCheckSetting(
            @PathVariable("deviceId") long deviceId,
            @RequestBody @Valid MobileDeviceSimCheckInputBean bean) {
        // allowUnknown is always set. The duration and each of its ends are optional, and any end
        // that is absent is left unset on the DTO.
        SimCheckSettingDto dto = new SimCheckSettingDto();
        dto.setDeviceId(new BigDecimal(deviceId));
        dto.setAllowUnknown(bean.isAllowUnknown());
        if (bean.getDuration() != null) {
            if (bean.getDuration().getStart() != null) {
                dto.setStart(LocalDateTime
                        .parse(bean.getDuration().getStart(), DATETIME_FORMATTER));
            }

            if (bean.getDuration().getEnd() != null) {
                dto.setEnd(LocalDateTime
                        .parse(bean.getDuration().getEnd(), DATETIME_FORMATTER));
            }
        }

        mobileDeviceService.updateSimCheckSetting(dto);
    }

    /**
     * Copies DTO fields into the output bean. A duration is attached only when the check type is
     * DURATION, and its start and end only if present. For any other type the duration stays
     * unset.
     */
    private MobileDeviceOutputBean convert(MobileDeviceDto dto) {
        MobileDeviceOutputBean bean = new MobileDeviceOutputBean();

        // The BigDecimal ID is turned back into a long, the reverse of the conversion applied to
        // path IDs.
        bean.setId(dto.getId().longValue());
        bean.setTel(dto.getTel());
        bean.setPlatform(dto.getPlatform());
        bean.setModelName(dto.getModelName());
        bean.setMailAddress(dto.getMailAddress());
        bean.setRemarks(dto.getRemarks());
        bean.setVersion(dto.getVersion());
        bean.setWaitWipe(dto.isWaitWipe());
        bean.setCheckSim(dto.getSimCheckType());
        if (bean.getCheckSim() == SimCheckType.DURATION) {
            DurationBean durationBean = new DurationBean();
            if (dto.getStart() != null) {
                durationBean.setStart(dto.getStart());
            }
            if (dto.getEnd() != null) {
                durationBean.setEnd(dto.getEnd());
            }
            bean.setDuration(durationBean);
        }
        bean.setLastSyncAt(dto.getLastSyncAt());
        bean.setCreatedAt(dto.getCreatedAt());
        bean.setUserName(dto.getUserName());

        return bean;
    }

}
