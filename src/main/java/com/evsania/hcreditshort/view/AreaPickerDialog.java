/*
 * Shows three linked wheels for province, city and district in a bottom popup, and reports the
 * chosen codes and names to a listener on OK. The record lists belong to the caller and are
 * cleared and refilled in place whenever a higher level changes, so those lists always mirror what
 * the wheels show. setUp, setItems and names are package-wide helpers that the bank pickers reuse
 * with the same popup layout.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.dao.AreaRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 省、市、区三级选择。换省或换市时,在传入的市、区列表里就地重新载入下级
 */
public class AreaPickerDialog extends PopupWindow implements NumberPicker.OnValueChangeListener {

    /**
     * Receives empty strings for city or district when that wheel has no data, and is never called
     * without a province.
     */
    public interface AreaSelectListener {
        void onAreaSelected(String provinceCode, String provinceName, String cityCode, String cityName,
                            String districtCode, String districtName);
    }

    private List<AreaRecord> provinces;
    private List<AreaRecord> cities;
    private List<AreaRecord> districts;
    private NumberPicker provincePicker;
    private NumberPicker cityPicker;
    private NumberPicker districtPicker;
    private TextView titleView;
    private AreaSelectListener listener;

    public AreaPickerDialog(Context context, List<AreaRecord> provinces, List<AreaRecord> cities,
                            List<AreaRecord> districts) {
        this.provinces = provinces;
        this.cities = cities;
        this.districts = districts;
        View root = setUp(this, context);
        titleView = (TextView) root.findViewById(R.id.view_picker_title);
        provincePicker = (NumberPicker) root.findViewById(R.id.view_picker_1);
        cityPicker = (NumberPicker) root.findViewById(R.id.view_picker_2);
        districtPicker = (NumberPicker) root.findViewById(R.id.view_picker_3);
        cityPicker.setVisibility(View.VISIBLE);
        districtPicker.setVisibility(View.VISIBLE);
        provincePicker.setOnValueChangedListener(this);
        cityPicker.setOnValueChangedListener(this);
        // Nothing is reloaded here, so the wheels show the lists exactly as passed until a
        // selection changes.
        setItems(provincePicker, names(provinces), 0);
        setItems(cityPicker, names(cities), 0);
        setItems(districtPicker, names(districts), 0);
        root.findViewById(R.id.view_picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AreaRecord province = get(AreaPickerDialog.this.provinces, provincePicker);
                AreaRecord city = get(AreaPickerDialog.this.cities, cityPicker);
                AreaRecord district = get(AreaPickerDialog.this.districts, districtPicker);
                // A null province means the province list was empty and the blank item was chosen;
                // nothing is reported then, but the popup still closes.
                if (listener != null && province != null) {
                    listener.onAreaSelected(province.areacode, province.areaname,
                            city == null ? "" : city.areacode, city == null ? "" : city.areaname,
                            district == null ? "" : district.areacode, district == null ? "" : district.areaname);
                }
                dismiss();
            }
        });
    }

    public void setOnAreaSelectListener(AreaSelectListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * code 可以是省、市或区的编码;为空或找不到时选中第一项
     */
    public void setSelectedCode(String code) {
        List<String> chain = new ArrayList<>();
        // Walks up at most three levels, and an unknown code stops the walk while keeping the
        // codes found so far.
        while (code != null && code.length() > 0 && chain.size() < 3) {
            List<AreaRecord> found = AreaRecord.find(AreaRecord.class, "areacode = ?", code);
            if (found.isEmpty()) {
                break;
            }
            // Prepending keeps the order province, city, district: a district D under city C under
            // province P gives [P, C, D], while a city code gives [P, C] and leaves the district
            // wheel on its first item.
            chain.add(0, code);
            code = found.get(0).parentcode;
        }
        // Order matters: selecting the province reloads the city list before the city index is
        // looked up, and selecting the city reloads the districts before the last lookup.
        selectProvince(indexOf(provinces, chain.size() > 0 ? chain.get(0) : null));
        selectCity(indexOf(cities, chain.size() > 1 ? chain.get(1) : null));
        districtPicker.setValue(indexOf(districts, chain.size() > 2 ? chain.get(2) : null));
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Only the province and city wheels have this listener, so anything else is the city
        // wheel; district changes need no reload.
        if (picker == provincePicker) {
            selectProvince(newVal);
            // A new province resets the city to its first entry, which in turn reloads that city's
            // districts.
            selectCity(0);
        } else {
            selectCity(newVal);
        }
    }

    private void selectProvince(int index) {
        provincePicker.setValue(index);
        AreaRecord province = get(provinces, provincePicker);
        load(cities, 2, province == null ? "" : province.areacode);
        setItems(cityPicker, names(cities), 0);
    }

    private void selectCity(int index) {
        cityPicker.setValue(index);
        AreaRecord city = get(cities, cityPicker);
        load(districts, 3, city == null ? "" : city.areacode);
        setItems(districtPicker, names(districts), 0);
    }

    /**
     * Clears and then refills the given list, so every holder of the same reference sees the new
     * rows.
     */
    private static void load(List<AreaRecord> list, int level, String parentCode) {
        list.clear();
        list.addAll(AreaRecord.find(AreaRecord.class, "datalevel = ? and parentcode = ?",
                String.valueOf(level), parentCode));
    }

    private static AreaRecord get(List<AreaRecord> list, NumberPicker picker) {
        // A value past the end occurs only when the wheel shows the blank placeholder for an empty
        // list.
        return picker.getValue() < list.size() ? list.get(picker.getValue()) : null;
    }

    private static int indexOf(List<AreaRecord> list, String code) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).areacode.equals(code)) {
                return i;
            }
        }
        return 0;
    }

    static String[] names(List<AreaRecord> list) {
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).areaname;
        }
        return names;
    }

    /**
     * 各选择弹窗共用:底部弹出的 view_picker_popup 布局,点外面或"取消"关闭
     */
    static View setUp(final PopupWindow popup, Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.view_picker_popup, null);
        popup.setContentView(root);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus together with a background drawable lets the back key and outside touches dismiss
        // the popup.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        root.findViewById(R.id.view_picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        return root;
    }

    /**
     * 空列表显示一个空白项,此时选中位置不对应任何数据
     */
    static void setItems(NumberPicker picker, String[] items, int selected) {
        if (items.length == 0) {
            items = new String[]{""};
        }
        // Displayed values are cleared before the range changes, because NumberPicker indexes into
        // the old array while min and max are set, and that array may be shorter than the new
        // range.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(items.length - 1);
        picker.setDisplayedValues(items);
        // Set after setMaxValue because changing the range recomputes wrapping.
        picker.setWrapSelectorWheel(false);
        picker.setValue(selected);
    }
}
