/*
 * Maps a layout resource id plus the tag on a view's root to the binding class to create, for the
 * data binding library. LAYOUT_IDS turns the layout id into a local case number; ids not in the
 * table give 0, and getDataBinder then returns null. For a known layout, the root tag picks the
 * binding. A missing tag raises RuntimeException, and an unmatched tag raises
 * IllegalArgumentException. collectDependencies adds the base adapters mapper so its bindings can
 * be resolved as well.
 */
package de.brileno.smarthome;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.slv.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import app.databinding.RoomConfigurationListBinding;
import app.databinding.NavigationActivityBinding;
import app.databinding.RecyclerViewBinding;
import app.databinding.NavigationActivityContentBinding;
import app.databinding.DeviceConfigurationListBinding;
import app.databinding.AlarmActionDetailItemBinding;
import app.databinding.AlarmInputBinding;
import app.databinding.ActionListItemBinding;
import app.databinding.AlarmActionListBindingImpl;
import app.databinding.DeviceItemBindingImpl;
import app.databinding.RecyclerItemBindingImpl;
import app.databinding.FragmentAlarmDeviceListBindingImpl;
import app.databinding.FragmentAlarmGatewayListBindingImpl;
import app.databinding.FragmentConfigurationBaseListBindingImpl;
import app.databinding.RecyclerListBindingImpl;
import app.databinding.RecyclerContainerBindingImpl;
import app.databinding.FragmentConfigurationScenesSelectionListBindingImpl;
import app.databinding.FragmentGatewayListBindingImpl;

import app.databinding.ScheduleNumberPickersBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
  // Maps layout resource ids to the local case numbers used below
  public static final SparseIntArray LAYOUT_IDS = new SparseIntArray(18);

  static {
    // The numbers are only the switch labels used in getDataBinder and have no other meaning; they
    // must stay unique and above 0.
    LAYOUT_IDS.put(R.layout.activity_main, 1);
    LAYOUT_IDS.put(R.layout.dialog_configure_picker, 2);
    LAYOUT_IDS.put(R.layout.dialog_configure_title, 3);
    LAYOUT_IDS.put(R.layout.fragment_alarm_configuration_action_list, 4);
    LAYOUT_IDS.put(R.layout.fragment_alarm_configuration_device_detail_list, 5);
    LAYOUT_IDS.put(R.layout.fragment_alarm_configuration_device_list, 6);
    LAYOUT_IDS.put(R.layout.fragment_alarm_configuration_gateway_list, 7);
    LAYOUT_IDS.put(R.layout.fragment_configuration_base_list, 8);
    LAYOUT_IDS.put(R.layout.fragment_configuration_basic_configuration_list, 9);
    LAYOUT_IDS.put(R.layout.fragment_configuration_main_list, 10);
    LAYOUT_IDS.put(R.layout.fragment_configuration_scenes_selection_list, 11);
    LAYOUT_IDS.put(R.layout.fragment_gateway_list, 12);
    LAYOUT_IDS.put(R.layout.fragment_room_configuration_list, 13);
    LAYOUT_IDS.put(R.layout.fragment_room_device_add_configuration_list, 14);
    LAYOUT_IDS.put(R.layout.fragment_room_device_configuration_list, 15);
    LAYOUT_IDS.put(R.layout.list_item_icon_double_row_indicator, 16);
    LAYOUT_IDS.put(R.layout.list_item_icon_single_row_indicator, 17);
    LAYOUT_IDS.put(R.layout.list_item_icon_single_row_indicator_icon, 18);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Sized for the one dependency mapper added below.
    ArrayList<DataBinderMapper> result = new ArrayList<>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // An unknown layout id gives 0, so the whole lookup is skipped and null is returned. Example:
    // fragment_gateway_list's id gives 12 and reaches case 12.
    int localizedLayoutId = LAYOUT_IDS.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // The root tag is what tells layout variants apart, so an untagged view is rejected outright
      // instead of yielding null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // activity_main has two variants. The sw600dp folder tag gives
          // NavigationActivityContentBinding, the default folder tag gives
          // NavigationActivityBinding, and any other tag throws.
          if ("layout-sw600dp/activity_main_0".equals(tag)) {
            return new NavigationActivityContentBinding(bindingComponent, view);
          }
          if ("layout/activity_main_0".equals(tag)) {
            return new NavigationActivityBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        // Each remaining case accepts exactly one tag: the layout folder and layout name with a _0
        // suffix. Any other tag throws IllegalArgumentException naming the layout and the tag
        // received.
        case  2: {
          if ("layout/dialog_configure_picker_0".equals(tag)) {
            return new ScheduleNumberPickersBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_configure_picker is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/dialog_configure_title_0".equals(tag)) {
            return new AlarmInputBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_configure_title is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/fragment_alarm_configuration_action_list_0".equals(tag)) {
            return new AlarmActionListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_alarm_configuration_action_list is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/fragment_alarm_configuration_device_detail_list_0".equals(tag)) {
            // The binding class does not share the layout's name here; the switch itself is the
            // only record of which class serves which layout.
            return new RecyclerItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_alarm_configuration_device_detail_list is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/fragment_alarm_configuration_device_list_0".equals(tag)) {
            return new FragmentAlarmDeviceListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_alarm_configuration_device_list is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/fragment_alarm_configuration_gateway_list_0".equals(tag)) {
            return new FragmentAlarmGatewayListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_alarm_configuration_gateway_list is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/fragment_configuration_base_list_0".equals(tag)) {
            return new FragmentConfigurationBaseListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_configuration_base_list is invalid. Received: " + tag);
        }
        case  9: {
          if ("layout/fragment_configuration_basic_configuration_list_0".equals(tag)) {
            return new RecyclerListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_configuration_basic_configuration_list is invalid. Received: " + tag);
        }
        case  10: {
          if ("layout/fragment_configuration_main_list_0".equals(tag)) {
            return new RecyclerContainerBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_configuration_main_list is invalid. Received: " + tag);
        }
        case  11: {
          if ("layout/fragment_configuration_scenes_selection_list_0".equals(tag)) {
            return new FragmentConfigurationScenesSelectionListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_configuration_scenes_selection_list is invalid. Received: " + tag);
        }
        case  12: {
          if ("layout/fragment_gateway_list_0".equals(tag)) {
            return new FragmentGatewayListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_gateway_list is invalid. Received: " + tag);
        }
        case  13: {
          if ("layout/fragment_room_configuration_list_0".equals(tag)) {
            return new RoomConfigurationListBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_room_configuration_list is invalid. Received: " + tag);
        }
        case  14: {
          if ("layout/fragment_room_device_add_configuration_list_0".equals(tag)) {
            return new RecyclerViewBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_room_device_add_configuration_list is invalid. Received: " + tag);
        }
        case  15: {
          if ("layout/fragment_room_device_configuration_list_0".equals(tag)) {
            return new DeviceConfigurationListBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_room_device_configuration_list is invalid. Received: " + tag);
        }
        case  16: {
          if ("layout/list_item_icon_double_row_indicator_0".equals(tag)) {
            return new AlarmActionDetailItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for list_item_icon_double_row_indicator is invalid. Received: " + tag);
        }
        case  17: {
          if ("layout/list_item_icon_single_row_indicator_0".equals(tag)) {
            return new ActionListItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for list_item_icon_single_row_indicator is invalid. Received: " + tag);
        }
        case  18: {
          if ("layout/list_item_icon_single_row_indicator_icon_0".equals(tag)) {
            return new DeviceItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for list_item_icon_single_row_indicator_icon is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids missing from LAYOUT_IDS, since every case from 1 to 18 either
    // returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent,
      View[] views, int layoutId) {
    // A null or empty array gives null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = LAYOUT_IDS.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked, and only when the layout id is known; a missing tag
      // throws.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    // After the tag check, this overload returns null whether or not the layout id is known.
    return null;
  }
}
