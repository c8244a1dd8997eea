package br.com.drateza.eco.aparelho;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Reads what a screen shows: the text of every TextView in its view tree, one per line. */
final class Telas {

    private Telas() {
    }

    static String textos(Activity tela) {
        StringBuilder saida = new StringBuilder();
        juntar(tela.getWindow().getDecorView(), saida);
        return saida.toString();
    }

    private static void juntar(View vista, StringBuilder saida) {
        if (vista instanceof TextView) {
            saida.append(((TextView) vista).getText()).append('\n');
        }
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                juntar(grupo.getChildAt(i), saida);
            }
        }
    }
}
