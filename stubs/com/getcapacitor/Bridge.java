/*
 * Stand-in for Capacitor's Bridge: creates each registered plugin with the activity, names it by
 * its @CapacitorPlugin annotation, and invokes a @PluginMethod by name with JSON data in
 * place of the web side. An unknown plugin or method, or a method that throws, is rejected.
 */
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        for (Class<? extends Plugin> classe : classes) {
            CapacitorPlugin anotacao = classe.getAnnotation(CapacitorPlugin.class);
            String nome = anotacao != null ? anotacao.name() : classe.getSimpleName();
            try {
                Plugin plugin = classe.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(nome, plugin);
            } catch (ReflectiveOperationException erro) {
                throw new IllegalStateException("plugin " + nome + " could not be created", erro);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Set<String> getPluginNames() {
        return plugins.keySet();
    }

    /** Calls methodName on the named plugin, as the web side would, and returns the finished call. */
    public PluginCall callPluginMethod(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data == null ? new JSObject() : data);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("plugin " + pluginName + " is not registered");
            return call;
        }
        Method metodo;
        try {
            metodo = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException erro) {
            metodo = null;
        }
        if (metodo == null || !metodo.isAnnotationPresent(PluginMethod.class)) {
            call.reject(methodName + " is not a method of " + pluginName);
            return call;
        }
        try {
            metodo.invoke(plugin, call);
        } catch (InvocationTargetException erro) {
            call.reject(String.valueOf(erro.getCause().getMessage()));
        } catch (IllegalAccessException erro) {
            call.reject(erro.getMessage());
        }
        return call;
    }
}
