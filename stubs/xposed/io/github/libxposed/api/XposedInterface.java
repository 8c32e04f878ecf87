// Stand-in for the Xposed framework's module API (libxposed, API 102): only the members this
// module calls. On a device the framework supplies the real one; this copy is compile-only.
package io.github.libxposed.api;

import java.util.List;

public interface XposedInterface {
    /** How a throw from an interceptor is handled. */
    enum ExceptionMode {
        /** The throw is logged and the call goes on as if the interceptor were absent. */
        PROTECTIVE
    }

    /** One call of a hooked executable, as one interceptor sees it. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        /** Runs the next interceptor, or the original, with the arguments of this call. */
        Object proceed() throws Throwable;

        /** Runs the next interceptor, or the original, with the given arguments. */
        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookHandle {
        /** Removes the interceptor; a second call does nothing. */
        void unhook();
    }

    interface HookBuilder {
        HookBuilder setPriority(int priority);

        HookBuilder setExceptionMode(ExceptionMode mode);

        HookHandle intercept(Hooker hooker);
    }
}
