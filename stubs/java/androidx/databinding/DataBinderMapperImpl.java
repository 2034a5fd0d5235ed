// Stands in for the data-binding runtime (androidx.databinding:databinding-runtime is not served):
// the mapper that the data-binding compiler would generate for the app. It hands each layout on to
// the app's mapper (de.brileno.smarthome.DataBinderMapperImpl) and the mappers that one depends on,
// and returns the first binding one of them makes. The app's mapper is named, not referenced, as
// the runtime does for a feature module's mapper: it compiles only together with every binding
// class (see build/excluded-sources.txt), and is loaded when first needed.
package androidx.databinding;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataBinderMapperImpl extends DataBinderMapper {
    private final List<DataBinderMapper> mMappers = new ArrayList<>();
    private final Set<Class<? extends DataBinderMapper>> mExistingMappers = new HashSet<>();
    private final List<String> mFeatureBindingMappers = new ArrayList<>();

    DataBinderMapperImpl() {
        mFeatureBindingMappers.add("de.brileno.smarthome.DataBinderMapperImpl");
    }

    private void addMapper(DataBinderMapper mapper) {
        if (mExistingMappers.add(mapper.getClass())) {
            mMappers.add(mapper);
            for (DataBinderMapper dependency : mapper.collectDependencies()) {
                addMapper(dependency);
            }
        }
    }

    /** Loads the named mappers that are there now; true if one was added. */
    private boolean loadFeatures() {
        boolean found = false;
        for (String name : new ArrayList<>(mFeatureBindingMappers)) {
            try {
                Class<?> mapperClass = Class.forName(name);
                if (DataBinderMapper.class.isAssignableFrom(mapperClass)) {
                    addMapper((DataBinderMapper) mapperClass.getDeclaredConstructor().newInstance());
                    mFeatureBindingMappers.remove(name);
                    found = true;
                }
            } catch (ClassNotFoundException ignored) {
                // not there: its layouts have no binding
            } catch (ReflectiveOperationException e) {
                // A mapper class that is found but cannot be created stops the lookup here with an
                // IllegalStateException, while the library's merged mapper logs that failure and
                // goes on to the next name.
                throw new IllegalStateException("Cannot create the data binding mapper " + name, e);
            }
        }
        return found;
    }

    @Override
    public synchronized ViewDataBinding getDataBinder(DataBindingComponent bindingComponent,
            View view, int layoutId) {
        do {
            for (DataBinderMapper mapper : mMappers) {
                ViewDataBinding result = mapper.getDataBinder(bindingComponent, view, layoutId);
                if (result != null) {
                    return result;
                }
            }
        } while (loadFeatures());
        return null;
    }

    @Override
    public synchronized ViewDataBinding getDataBinder(DataBindingComponent bindingComponent,
            View[] views, int layoutId) {
        do {
            for (DataBinderMapper mapper : mMappers) {
                ViewDataBinding result = mapper.getDataBinder(bindingComponent, views, layoutId);
                if (result != null) {
                    return result;
                }
            }
        } while (loadFeatures());
        return null;
    }
}
