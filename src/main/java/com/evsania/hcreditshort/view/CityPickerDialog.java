/*
 * Shows a two-column popup of provinces and their cities and reports the chosen pair to an
 * OnCityPickedListener. The window and both pickers come from AreaPickerDialog's helpers. Turning
 * the province column calls selectProvince, which refills the cities list for the new province and
 * rebuilds the city column. The ok button reads each column's value as an index into these two
 * lists, so the list contents and the picker items must stay in step.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.dao.AreaRecord;

import java.util.List;

/**
 * 省、市两级选择。换省时在传入的市列表里就地重新载入
 */
public class CityPickerDialog extends PopupWindow {

    public interface OnCityPickedListener {
        void onCityPicked(String provinceCode, String provinceName, String cityCode, String cityName);
    }

    private List<AreaRecord> provinces;
    /**
     * This is the same list object the caller passed in; selectProvince clears and refills it, so
     * the caller sees the reloaded cities too.
     */
    private List<AreaRecord> cities;
    private NumberPicker provincePicker;
    private NumberPicker cityPicker;
    private TextView titleView;
    private OnCityPickedListener listener;

    public CityPickerDialog(Context context, List<AreaRecord> provinces, List<AreaRecord> cities) {
        this.provinces = provinces;
        this.cities = cities;
        View root = AreaPickerDialog.setUp(this, context);
        titleView = (TextView) root.findViewById(R.id.view_picker_title);
        provincePicker = (NumberPicker) root.findViewById(R.id.view_picker_1);
        cityPicker = (NumberPicker) root.findViewById(R.id.view_picker_2);
        cityPicker.setVisibility(View.VISIBLE);
        AreaPickerDialog.setItems(provincePicker, AreaPickerDialog.names(provinces), 0);
        AreaPickerDialog.setItems(cityPicker, AreaPickerDialog.names(cities), 0);
        provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectProvince(newVal);
            }
        });
        root.findViewById(R.id.view_picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty province list this index check fails, so no callback fires, but
                // the popup still closes.
                if (listener != null && provincePicker.getValue() < CityPickerDialog.this.provinces.size()) {
                    AreaRecord province = CityPickerDialog.this.provinces.get(provincePicker.getValue());
                    // After switching to a province with no cities the list is empty, and both
                    // city fields are sent as empty strings.
                    boolean hasCity = cityPicker.getValue() < CityPickerDialog.this.cities.size();
                    AreaRecord city = hasCity ? CityPickerDialog.this.cities.get(cityPicker.getValue()) : null;
                    listener.onCityPicked(province.areacode, province.areaname,
                            city == null ? "" : city.areacode, city == null ? "" : city.areaname);
                }
                dismiss();
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setOnCityPickedListener(OnCityPickedListener listener) {
        this.listener = listener;
    }

    /**
     * 编码为空或找不到时选中第一项
     */
    public void setSelectedArea(String provinceCode, String cityCode) {
        // The province is set first because selectProvince reloads the cities. cityCode is then
        // looked up in the new list: if it is that province's third city, the city column moves to
        // index 2.
        selectProvince(indexOf(provinces, provinceCode));
        cityPicker.setValue(indexOf(cities, cityCode));
    }

    private void selectProvince(int index) {
        provincePicker.setValue(index);
        cities.clear();
        if (index < provinces.size()) {
            // Loads the records at datalevel 2 whose parentcode is the chosen province's areacode.
            cities.addAll(AreaRecord.find(AreaRecord.class, "datalevel = ? and parentcode = ?",
                    "2", provinces.get(index).areacode));
        }
        AreaPickerDialog.setItems(cityPicker, AreaPickerDialog.names(cities), 0);
    }

    /**
     * Linear scan by areacode. A null code, an unknown code or an empty list all give 0, which is
     * the first item.
     */
    private static int indexOf(List<AreaRecord> list, String code) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).areacode.equals(code)) {
                return i;
            }
        }
        return 0;
    }
}
