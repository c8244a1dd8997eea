/*
 * Puts the house's brand mark on a screen's footer.
 */
package br.com.drateza.eco.aparelho;

import android.widget.TextView;

import br.com.drateza.eco.comum.MarcaDrateZa;

final class FaixaDeAviso {

    private FaixaDeAviso() {
    }

    static void aplicarMarca(TextView rodape) {
        rodape.setText(MarcaDrateZa.assinatura());
    }
}
