/*
 * Lists where a signal came from: BLE, Wi-Fi or manual entry.
 */
package br.com.drateza.eco.dominio;

/**
 * De onde veio o sinal.
 */
public enum Tecnologia {
    BLE,
    WIFI,
    MANUAL
}
