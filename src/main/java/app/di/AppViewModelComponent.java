/*
 * The per-view-model component: hands the view model factory the providers of the app's view models,
 * keyed by view model class.
 */
package app.di;

import androidx.lifecycle.ViewModel;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;

import java.util.Map;

public abstract class AppViewModelComponent implements ViewModelComponent, dagger.hilt.internal.GeneratedComponent,
        HiltViewModelFactory.ViewModelFactoriesEntryPoint {

    public abstract Map<Class<?>, javax.inject.Provider<ViewModel>> getViewModelKeys();

    public abstract Map<Class<?>, Object> getExtraViewModels();

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
        return getViewModelKeys();
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
        return getExtraViewModels();
    }
}
