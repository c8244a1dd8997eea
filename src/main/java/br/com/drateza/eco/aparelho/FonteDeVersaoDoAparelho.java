/*
 * Reads the installed app's version from the PackageManager for the update-channel check.
 */
package br.com.drateza.eco.aparelho;

import android.content.Context;
import android.content.pm.PackageInfo;

import br.com.drateza.eco.atualizacao.VersaoDoApp;

final class FonteDeVersaoDoAparelho {

    private FonteDeVersaoDoAparelho() {
    }

    static VersaoDoApp ler(Context contexto) {
        return VersaoDoApp.ler(() -> {
            PackageInfo info = contexto.getPackageManager().getPackageInfo(contexto.getPackageName(), 0);
            return new VersaoDoApp.Bruto(info.versionCode, info.getLongVersionCode(), info.versionName);
        });
    }
}
