/*
 * Starts the Capacitor bridge activity with the coverage plugin registered.
 */
package br.com.drateza.eco;

import android.os.Bundle;

import br.com.drateza.eco.aparelho.EcoCoveragePlugin;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Registration comes before super.onCreate, where the bridge is built and loads its
        // plugins.
        registerPlugin(EcoCoveragePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
