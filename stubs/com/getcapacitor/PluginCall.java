/*
 * Stand-in for Capacitor's PluginCall: the JSON data of one call from the web side, and what the
 * plugin resolved or rejected, kept for the caller to read.
 */
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    private boolean concluida;
    private JSObject result;
    private String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object valor = data.opt(name);
        return valor instanceof String ? (String) valor : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        if (concluida) return;
        concluida = true;
        result = data;
    }

    public void reject(String msg) {
        if (concluida) return;
        concluida = true;
        errorMessage = msg;
    }

    public boolean isResolved() {
        return result != null;
    }

    public boolean isRejected() {
        return concluida && result == null;
    }

    public JSObject getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
