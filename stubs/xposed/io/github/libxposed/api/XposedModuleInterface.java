// Stand-in for the Xposed framework's module API (libxposed, API 102): the callbacks the framework
// makes into a module and their parameters.
package io.github.libxposed.api;

import java.util.List;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }

    interface HotReloadingParam {
        void setSavedInstanceState(Object state);
    }

    interface HotReloadedParam extends ModuleLoadedParam {
        Object getSavedInstanceState();

        List<XposedInterface.HookHandle> getOldHookHandles();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {}

    default void onPackageReady(PackageReadyParam param) {}

    /** Returns whether the module agrees to be replaced by a new instance. */
    default boolean onHotReloading(HotReloadingParam param) {
        return false;
    }

    default void onHotReloaded(HotReloadedParam param) {}
}
