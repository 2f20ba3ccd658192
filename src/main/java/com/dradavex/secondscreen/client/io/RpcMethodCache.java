/*
 * Collects the RpcMethod-annotated methods of a target class, once, grouped by name. Calls can
 * then be resolved by name and argument count without further reflection.
 */
package com.dradavex.secondscreen.client.io;

import com.dradavex.secondscreen.client.RpcMethod;
import com.dradavex.secondscreen.client.RpcTarget;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RpcMethodCache {

    public static class Entry {
        public final Method method;
        /**
         * Cached because getParameterTypes returns a new array on each call.
         */
        public final Class<?>[] parameterTypes;

        public Entry(Method m) {
            this.method = m;
            this.parameterTypes = m.getParameterTypes();
        }

    }

    private final Map<String, List<Entry>> mCache = new HashMap<String, List<Entry>>();

    public RpcMethodCache(Class<? extends RpcTarget> clazz) {

        // getDeclaredMethods covers only the methods declared by this class, not inherited ones.
        for (Method m : clazz.getDeclaredMethods()) {

            if (!m.isAnnotationPresent(RpcMethod.class)) {
                continue;
            }

            final String name = m.getName();
            List<Entry> methods = mCache.get(name);

            if (methods == null) {
                methods = new ArrayList<Entry>(1);
                mCache.put(m.getName(), methods);
            }

            // Lets a public method of a non-public target class be invoked from this package.
            m.setAccessible(true);
            methods.add(new Entry(m));
        }

        // A class with no annotated methods is rejected here, so a built cache always holds at
        // least one entry.
        if (mCache.isEmpty()) {
            throw new IllegalArgumentException("No Rpc methods found on " + clazz.getName() + ", make sure methods are public and have the @RpcMethod Annotation.");
        }
    }

    public Entry getMethod(String methodName, int numParams) {

        final List<Entry> methods = mCache.get(methodName);

        if (methods == null) {
            return null;
        }

        // Overloads that share a name are told apart only by parameter count, and the first
        // matching entry in the list wins. Null means that neither the name nor the count matched.
        for (Entry m : methods) {

            if (m.parameterTypes.length != numParams) {
                continue;
            }

            return m;
        }

        return null;
    }
}
